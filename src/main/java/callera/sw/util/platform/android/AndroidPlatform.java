package callera.sw.util.platform.android;

import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.sw.prefs.runconfigs.LaunchConfig;
import callera.sw.util.Util;
import callera.sw.util.platform.haxe.OpenFL;

/**
 * Installs, starts and follows a built game on the Android device that adb reaches.
 */
public class AndroidPlatform
{
	private static final Logger log = Logger.getLogger(AndroidPlatform.class);
	
	private AndroidPlatform()
	{
	}
	
	private static String adb()
	{
		return AndroidToolchain.getSDKFile("platform-tools/" + Util.asExe("adb")).getAbsolutePath();
	}
	
	public static void installGame(LaunchConfig launchConfig)
	{
		log.info(Util.runCommand(true, adb(), "install", "-r", OpenFL.getExportBinaryPath(launchConfig.getBuildConfig())));
	}
	
	public static void launchGame(LaunchConfig launchConfig)
	{
		// The package GameAssets builds the APK with: the generic ID when the game sets none.
		String id = Game.getGame().getAndroidBundle().id;
		log.info(Util.runCommand(true, adb(), "shell", "monkey", "-p", id.isEmpty() ? "com.yourcompany.gamename" : id, "-c", "android.intent.category.LAUNCHER", "1"));
	}
	
	/**
	 * Logs the game's trace output as long as adb runs.
	 */
	public static void traceGame(LaunchConfig launchConfig)
	{
		new Util.CommandRunner(adb(), "logcat", "-s", "trace:I").runAsync();
	}
}
