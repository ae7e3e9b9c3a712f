package callera.sw.util.platform.haxe;

import java.io.File;

import callera.sw.util.Locations;
import callera.sw.util.Util;

/**
 * The Neko runtime that haxelib runs on. On macOS its library must be in /usr/local/lib, where the
 * bundled copy is installed with the user's permission.
 */
public class Neko
{
	private static final String LIB_FOLDER = "/usr/local/lib";
	private static final String LIB_NAME = "libneko.2.dylib";
	
	private Neko()
	{
	}
	
	public static boolean isInstalled()
	{
		return new File(LIB_FOLDER, LIB_NAME).exists();
	}
	
	public static boolean attemptInstall()
	{
		String lib = new File(Locations.PLAF_FOLDER + "neko", LIB_NAME).getAbsolutePath();
		Util.runCommand(true, "osascript", "-e",
			"do shell script \"mkdir -p " + LIB_FOLDER + " && cp '" + lib + "' " + LIB_FOLDER + "/\" with administrator privileges");
		return isInstalled();
	}
}
