package callera.sw.ext;

import callera.core.lib.Game;

/**
 * What the main class of a toolset extension jar extends. The ExtensionManager makes one instance
 * (public no-argument constructor) per enabled extension and calls the hooks below; an extension
 * overrides the ones it needs.
 */
public abstract class BaseExtension
{
	private ExtensionWrapper wrapper;

	void setWrapper(ExtensionWrapper wrapper)
	{
		this.wrapper = wrapper;
	}

	public ExtensionManifest getManifest()
	{
		return wrapper == null ? null : wrapper.getManifest();
	}

	public String getName()
	{
		return wrapper == null ? getClass().getSimpleName() : wrapper.getManifest().name;
	}

	/**
	 * After the extension is loaded.
	 */
	public void onStartup()
	{
	}

	/**
	 * When the program quits or the extension is unloaded.
	 */
	public void onDestroy()
	{
	}

	public void onGameOpened(Game game)
	{
	}

	public void onGameClosed(Game game)
	{
	}

	/**
	 * While a game's Haxe project is written, before it is compiled.
	 */
	public void onGameBuild(Game game)
	{
	}
}
