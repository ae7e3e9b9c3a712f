/*
 * Installs and starts the built iOS app on a connected device by running the bundled ios-deploy
 * with the Xcode environment, in the background with its output ignored.
 */
package callera.sw.util.platform;

import java.io.File;

import callera.core.lib.Game;
import callera.sw.prefs.runconfigs.LaunchConfig;
import callera.sw.util.Locations;
import callera.sw.util.StreamGobbler;
import callera.sw.util.Util;
import callera.sw.util.platform.haxe.OpenFL;

/**
 * Installs and starts an iOS build on the connected device with the bundled ios-deploy (macOS).
 */
public class IOSPlatform
{
	private IOSPlatform()
	{
	}
	
	public static void launchGame(LaunchConfig launchConfig)
	{
		// The app bundle is the game's iOS app name plus ".app", inside the build's export folder.
		String app = OpenFL.getExportPath(launchConfig.getBuildConfig()) + File.separator + Game.getGame().getIosBundle().appName + ".app";
		new Util.CommandRunner(new File(Locations.PLAF_FOLDER, "ios-deploy").getAbsolutePath(), "--justlaunch", "--bundle", app)
			.environment(XCode.getEnv())
			.scanner(StreamGobbler.IGNORE_STREAM)
			.runAsync();
	}
}
