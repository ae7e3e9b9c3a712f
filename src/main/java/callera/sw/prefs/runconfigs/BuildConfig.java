package callera.sw.prefs.runconfigs;

import callera.sw.app.Platform;
import callera.sw.app.tasks.buildgame.GameBuilder.BuildType;

/**
 * What to build: the platform, the kind of build, debug or release, and extra toolchain
 * arguments. overrideStartingScene (-1 = none) starts the next build at another scene.
 */
public class BuildConfig
{
	public final Platform platform;
	public final BuildType type;
	public final boolean debug;
	public final String[] extra;
	public int overrideStartingScene = -1;

	public BuildConfig(Platform platform, BuildType type, boolean debug, String... extra)
	{
		this.platform = platform;
		this.type = type;
		this.debug = debug;
		this.extra = extra == null ? new String[0] : extra;
	}

	public boolean isPublishing()
	{
		return type != BuildType.TESTING;
	}

	public boolean isPublishingToArcade()
	{
		return type == BuildType.ARCADE;
	}

	public boolean isSimulator()
	{
		for(String s : extra)
		{
			if(s.equals("-simulator"))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Flash plays MP3; the native targets play OGG (HTML5 gets both either way).
	 */
	public boolean usingOGG()
	{
		return platform != Platform.FLASH;
	}

	public String toJSON()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{\"platform\":\"").append(platform.getBuildString()).append("\",");
		sb.append("\"type\":\"").append(type.name().toLowerCase()).append("\",");
		sb.append("\"debug\":").append(debug).append(",");
		sb.append("\"simulator\":").append(isSimulator()).append("}");
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return platform + " " + type + (debug ? " debug" : "");
	}
}
