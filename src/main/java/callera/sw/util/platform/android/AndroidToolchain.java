/*
 * Resolves paths inside the Android SDK folder named in the settings and runs the checks made
 * before an Android build: the SDK is present, the signing keystore is set, a target version is
 * chosen and that version's platform is installed. The SDK and certificate checks show an error
 * dialog and return false when they fail, while the version checks collect issues in a list for
 * the caller to handle. It also starts the SDK's device monitor and lets the user choose the SDK
 * folder again, saving the choice to the settings at once.
 */
package callera.sw.util.platform.android;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.issues.Issue;
import callera.sw.app.issues.Severity;
import callera.sw.util.StreamGobbler;
import callera.sw.util.Util;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.platform.android.AndroidVersions.AndroidVersion;

/**
 * The Android SDK that Android builds use (the folder the settings name, ext.android.sdk) and the
 * checks made before a build.
 */
public class AndroidToolchain
{
	private AndroidToolchain()
	{
	}
	
	public static class AndroidToolchainIssue extends Issue
	{
		public AndroidToolchainIssue(Severity severity, String infoText)
		{
			super(severity, infoText);
		}
	}
	
	public static File getSDKFile(String relativePath)
	{
		return new File(Session.instance().getAndroidSDKPath(), relativePath);
	}
	
	public static boolean checkAndroidSDK()
	{
		// The SDK counts as present only when adb is found under platform-tools inside it.
		if(Session.instance().getAndroidSDKPath().isEmpty() || !getSDKFile("platform-tools/" + Util.asExe("adb")).exists())
		{
			MessageDialog.showErrorDialog("Android SDK Not Found", "Choose the folder of the Android SDK under <b>File > Advanced > Reinstall Android Tools</b>.");
			return false;
		}
		return true;
	}
	
	public static boolean checkAndroidCertificates()
	{
		Game game = Game.getGame();
		// The keystore file must exist, and both its password and the key alias must be non-empty.
		if(game.androidCert == null || !new File(game.androidCert).exists() || game.androidPassword == null || game.androidPassword.isEmpty()
			|| game.androidAlias == null || game.androidAlias.isEmpty())
		{
			MessageDialog.showErrorDialog("Certificate Missing", "Publishing for Android needs a keystore, its password and a key alias. Set them in the game's Android settings.");
			return false;
		}
		return true;
	}
	
	public static List<AndroidToolchainIssue> checkForAndroidTargetIssues(AndroidVersion version)
	{
		List<AndroidToolchainIssue> issues = checkForAndroidMinimumVersionIssues(version);
		// The platform folder is looked for only when the version check passed and an SDK path is
		// set; for example, API 28 requires platforms/android-28 to exist.
		if(issues.isEmpty() && !Session.instance().getAndroidSDKPath().isEmpty() && !getSDKFile("platforms/android-" + version.getAPI()).exists())
			issues.add(new AndroidToolchainIssue(Severity.ERROR, "The Android SDK has no platform for API " + version.getAPI() + ". Install it with the SDK manager."));
		return issues;
	}
	
	public static List<AndroidToolchainIssue> checkForAndroidMinimumVersionIssues(AndroidVersion version)
	{
		List<AndroidToolchainIssue> issues = new ArrayList<AndroidToolchainIssue>();
		// A null version, or one whose API is 0 or less, counts as no version chosen.
		if(version == null || version.getAPI() <= 0)
			issues.add(new AndroidToolchainIssue(Severity.ERROR, "No Android version is chosen."));
		return issues;
	}
	
	public static void launchAndroidDeviceMonitor()
	{
		// When the SDK check fails, it has already shown its dialog and nothing is started; the
		// monitor script is monitor.bat on Windows and monitor elsewhere.
		if(checkAndroidSDK())
			new Util.CommandRunner(getSDKFile("tools/" + (Util.isWindows() ? "monitor.bat" : "monitor")).getAbsolutePath()).scanner(StreamGobbler.IGNORE_STREAM).runAsync();
	}
	
	/**
	 * Lets the user choose the SDK folder again.
	 */
	public static void reinstallAndroidSDK()
	{
		JFileChooser chooser = new JFileChooser(Session.instance().getAndroidSDKPath());
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle("Choose the Android SDK folder");
		// A cancelled chooser leaves the stored SDK path unchanged.
		if(chooser.showOpenDialog(SW.get()) == JFileChooser.APPROVE_OPTION)
		{
			Session.instance().put(Session.ANDROID_SDK_PATH, chooser.getSelectedFile().getAbsolutePath());
			Session.instance().save();
		}
	}
}
