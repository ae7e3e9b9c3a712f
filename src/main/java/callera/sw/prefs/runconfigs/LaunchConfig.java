package callera.sw.prefs.runconfigs;

import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.editors.game.mobile.IOSSimulatorDevice;

/**
 * A named way to build and run the game. Its SAction (type menu.file) carries the config under
 * SACTION_LAUNCH_CONFIG_KEY, so firing it from a menu runs this config through App.
 */
public class LaunchConfig
{
	public static final String SACTION_LAUNCH_CONFIG_KEY = "launchconfig";

	private final String name;
	private final BuildConfig buildConfig;
	private String pathkey;
	private SAction action;

	public LaunchConfig(String name, BuildConfig buildConfig)
	{
		this.name = name;
		this.buildConfig = buildConfig;
	}

	/**
	 * The action is switched with the game as Actions switches Run (menu.file.preview) or, for a
	 * publishing config, Publish (menu.file.publish).
	 */
	public void registerAction()
	{
		action = new SAction("menu.file", name);
		action.putValue(SACTION_LAUNCH_CONFIG_KEY, this);
		SAction menu = Actions.getAction(buildConfig.isPublishing() ? "menu.file.publish" : "menu.file.preview");
		action.setEnabled(menu.isEnabled());
		menu.addPropertyChangeListener(e -> action.setEnabled(menu.isEnabled()));
	}

	public SAction getAction()
	{
		if(action == null)
		{
			registerAction();
		}

		return action;
	}

	public String getName()
	{
		return name;
	}

	public BuildConfig getBuildConfig()
	{
		return buildConfig;
	}

	public String getPathkey()
	{
		return pathkey;
	}

	public void setPathkey(String pathkey)
	{
		this.pathkey = pathkey;
	}

	/**
	 * Configs for targets this machine can't build are hidden.
	 */
	public boolean isVisible()
	{
		return buildConfig.platform.isAvailableOnHost();
	}

	/**
	 * The toolchain command: published builds and builds that a builder deploys itself (web,
	 * devices) are only built; desktop test builds are built and run.
	 */
	public String getBuildCommand()
	{
		if(buildConfig.isPublishing())
		{
			return "build";
		}

		return buildConfig.platform.isStandalone() ? "test" : "build";
	}

	@Override
	public String toString()
	{
		return name;
	}

	public static class FlashLaunchConfig extends LaunchConfig
	{
		private final boolean browser;

		public FlashLaunchConfig(String name, BuildConfig buildConfig, boolean browser)
		{
			super(name, buildConfig);
			this.browser = browser;
		}

		public boolean isBrowser()
		{
			return browser;
		}

		@Override
		public String getBuildCommand()
		{
			return browser || getBuildConfig().isPublishing() ? "build" : "test";
		}
	}

	public static class HTML5LaunchConfig extends LaunchConfig
	{
		public HTML5LaunchConfig(String name, BuildConfig buildConfig)
		{
			super(name, buildConfig);
		}
	}

	public static class IOSDeviceLaunchConfig extends LaunchConfig
	{
		public IOSDeviceLaunchConfig(String name, BuildConfig buildConfig)
		{
			super(name, buildConfig);
		}
	}

	/**
	 * Only writes the Xcode project, which is then opened in Xcode.
	 */
	public static class XCodeLaunchConfig extends LaunchConfig
	{
		public XCodeLaunchConfig(String name, BuildConfig buildConfig)
		{
			super(name, buildConfig);
		}

		@Override
		public String getBuildCommand()
		{
			return "update";
		}
	}

	public static class IOSSimLaunchConfig extends LaunchConfig
	{
		private final IOSSimulatorDevice device;

		public IOSSimLaunchConfig(String name, BuildConfig buildConfig, IOSSimulatorDevice device)
		{
			super(name, buildConfig);
			this.device = device;
		}

		@Override
		public String getBuildCommand()
		{
			return "test";
		}
	}
}
