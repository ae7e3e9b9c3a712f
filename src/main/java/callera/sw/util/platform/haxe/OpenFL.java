package callera.sw.util.platform.haxe;

import java.io.File;

import callera.core.lib.Game;
import callera.sw.prefs.runconfigs.BuildConfig;
import callera.sw.util.Locations;

/**
 * Where the toolchain puts a build: project.xml names {@code Export/<folder name>} as the output
 * folder (its OUTPUT_DIRECTORY is the folder name), and the toolchain writes each target to
 * {@code <target>/bin} in it.
 */
public class OpenFL
{
	private OpenFL()
	{
	}
	
	public static String getExportFolderName(BuildConfig bc)
	{
		return bc.debug ? "debug" : "release";
	}
	
	public static String getExportFolder(BuildConfig bc)
	{
		return new File(Locations.getHXProjectDir(Game.getGame()), "Export" + File.separator + getExportFolderName(bc)).getAbsolutePath();
	}
	
	/**
	 * The folder holding the built program: the web page, the .apk, the .app or the executable.
	 */
	public static String getExportPath(BuildConfig bc)
	{
		return getExportFolder(bc) + File.separator + bc.platform.getBuildString() + File.separator + "bin";
	}
	
	public static String getExportBinaryPath(BuildConfig bc)
	{
		Game game = Game.getGame();
		String path = getExportPath(bc) + File.separator;
		switch(bc.platform)
		{
			case HTML5: return path + game.getName() + ".js";
			case FLASH: return path + game.getName() + ".swf";
			case ANDROID: return path + game.getName() + (bc.debug ? "-debug" : "-release") + ".apk";
			case IOS: return path + game.getIosBundle().appName + ".app";
			case MAC: return path + game.getName() + ".app";
			case WINDOWS: return path + game.getName() + ".exe";
			case CPPIA: return path + game.getName() + ".cppia";
			default: return path + game.getName();
		}
	}
	
	/**
	 * The folder holding the files the game reads at run time (its assets and config).
	 */
	public static String getExportContentPath(BuildConfig bc)
	{
		if(bc.platform.isMac())
			return getExportBinaryPath(bc) + File.separator + "Contents" + File.separator + "Resources";
		return getExportPath(bc);
	}
}
