/*
 * Checks Android build prerequisites, watches the build tool's output while an APK is built, and
 * then either installs and launches the game or hands the APK to the export step when publishing.
 * buildRequirementsMet runs first and may stop the build. Each output line passes through parse,
 * which tracks progress, records every CPU architecture that gets compiled, and forwards the line
 * to processOutput. The recorded architectures end up in the build record, and done acts once the
 * process exits.
 */
package callera.sw.app.tasks.buildgame;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import callera.core.lib.Game;
import callera.sw.Session;
import callera.sw.app.issues.Issue;
import callera.sw.app.issues.IssuesWindow;
import callera.sw.editors.game.mobile.MobilePage;
import callera.sw.loc.LanguagePack;
import callera.sw.prefs.runconfigs.BuildConfig;
import callera.sw.prefs.runconfigs.LaunchConfig;
import callera.sw.util.StreamGobbler;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.platform.android.AndroidPlatform;
import callera.sw.util.platform.android.AndroidToolchain;
import callera.sw.util.platform.haxe.OpenFL;

public class AndroidGameBuilder extends GameBuilder
{
	private static final Logger log = Logger.getLogger(AndroidGameBuilder.class);
	private static final LanguagePack lang = LanguagePack.get();
	/**
	 * One entry is added per matching haxe command line, in build order, so it can hold
	 * duplicates; writeBuildRecord joins it.
	 */
	private ArrayList<String> builtArchitectures = new ArrayList<String>();

	public AndroidGameBuilder(Game game, LaunchConfig launchConfig, BuildConfig buildConfig)
	{
		super(game, launchConfig, buildConfig);
	}

	/**
	 * The checks run in order and the first failure returns false. The SDK comes first, then the
	 * target and minimum version issues, then certificates (publishing only), then the path
	 * length.
	 */
	@Override
	protected boolean buildRequirementsMet()
	{
		if(!AndroidToolchain.checkAndroidSDK())
		{
			return false;
		}

		// checkAndPromptForIssues returns true when a problem was found, so true means the build
		// must stop.
		boolean encounteredProblem = IssuesWindow.checkAndPromptForIssues(() ->
		{
			List<Issue> issues = new ArrayList<>();
			issues.addAll(AndroidToolchain.checkForAndroidTargetIssues(game.androidTargetVersion));
			issues.addAll(AndroidToolchain.checkForAndroidMinimumVersionIssues(game.androidMinVersion));

			return issues;
		});

		if(encounteredProblem)
		{
			return false;
		}

		if(buildConfig.isPublishing() && !AndroidToolchain.checkAndroidCertificates())
		{
			return false;
		}

		String buildPath = new File(Session.instance().getAndroidBuildPath(), Game.getGame().getName()).getAbsolutePath();
		// Any absolute path of the build folder plus the game name that is longer than 70
		// characters is rejected before the build starts.
		if(buildPath.length() > 70)
		{
			MessageDialog.showErrorDialog
			(
				"File path too long",
				"Your android build path and game name exceed the max length.<br/>" + buildPath +
				"<br/>Change the android build folder in <b>File > Preferences > Workspace</b>, or shorten the name of your game."
			);
			return false;
		}

		return true;
	}

	@Override
	protected StreamGobbler.StreamRunnable getLogMonitor()
	{
		log.info("Building APK for Android.");

		return new StreamGobbler.StreamRunnable()
		{
			@Override
			public void done(int resultCode)
			{
				// Install, launch and trace only run after a successful result and only for
				// non-publishing builds; a published APK goes through exportAndroid from parse
				// instead.
				if(checkResult(resultCode, "Running Android"))
				{
					if(!buildConfig.isPublishing())
					{
						AndroidPlatform.installGame(launchConfig);
						AndroidPlatform.launchGame(launchConfig);
						if(!Session.instance().fetchBool(Session.USE_GCI_LOGGING))
						{
							AndroidPlatform.traceGame(launchConfig);
						}
					}
				}
			}

			@Override
			public Level parse(String output)
			{
				// Once an error has been seen, progress tracking stops, but every line still
				// reaches processOutput below.
				if(!hasErrored)
				{
					if(output.contains("BUILD SUCCESSFUL"))
					{
						log.info("Finished: Building for Android");

						if(buildConfig.isPublishing())
						{
							taskManager.hideProgress();
							exportAndroid();
						}
						else
						{
							taskManager.showProgress("Sending to Device...");
						}
					}
					else if(output.startsWith("Starting: Intent"))
					{
						taskManager.hideProgress();
					}
					else if(output.contains(" - Running command: haxe") && output.contains("-D android"))
					{
						int start = 0;
						String buildingArch = null;
						// Scans each "-D HXCPP_" flag in turn. For "-D android -D HXCPP_M64 -D
						// HXCPP_ARM64", "M64" maps to null and the loop goes on, while "ARM64"
						// maps to "arm64" and ends the loop.
						while((start = output.indexOf("-D HXCPP_", start)) != -1)
						{
							start += "-D HXCPP_".length();
							int end = output.indexOf(" ", start);
							// The flag may be the last token, with no trailing space, so the
							// substring then runs to the end of the line.
							if(end == -1)
							{
								end = output.length();
							}

							buildingArch = output.substring(start, end);
							switch(buildingArch)
							{
								case "X86":
									buildingArch = "x86";
									break;
								case "ARMV7":
									buildingArch = "armv7";
									break;
								case "ARM64":
									buildingArch = "arm64";
									break;
								default:
									buildingArch = null;
									break;
							}

							if(buildingArch != null)
							{
								break;
							}
						}

						// A haxe android command with no recognised HXCPP flag is recorded as
						// "armv5".
						if(buildingArch == null)
						{
							buildingArch = "armv5";
						}

						builtArchitectures.add(buildingArch);
					}
				}
				return processOutput(output);
			}
		};
	}

	@Override
	protected void writeBuildRecord(Element root)
	{
		super.writeBuildRecord(root);

		// The architectures are comma-joined, for example "armv7,arm64", or an empty string if
		// none were seen.
		root.setAttribute("architectures", StringUtils.join(builtArchitectures, ","));
		root.setAttribute("min-sdk", String.valueOf(Game.getGame().androidMinVersion));
		root.setAttribute("target-sdk", String.valueOf(Game.getGame().androidTargetVersion));
	}

	private void exportAndroid()
	{
		String source = OpenFL.getExportBinaryPath(buildConfig);
		chooseLocation(source, ".apk");
	}

	/**
	 * The first matching message wins and returns true after showing its dialog; false means the
	 * line holds none of these errors.
	 */
	@Override
	protected boolean checkErrors(String output)
	{
		if(output.contains("Error in building thread"))
		{
			showError("Compilation Error", "There was an error compiling your game. Check your logs for details.");
			return true;
		}
		else if(output.contains("arm-linux-androideabi-g++: CreateProcess: No such file or directory"))
		{
			showGenericError("(" + lang.get("build.hx.error.mem") + ")");
			return true;
		}
		else if(output.contains("Keystore was tampered with"))
		{
			showError("Something is wrong with the keystore (\"Keystore was tampered with\").", "Delete and remake it from Mobile Settings. ");
			MobilePage.showCertsPage2();
			return true;
		}
		else if(output.contains("Invalid Keystore Format"))
		{
			showError("Something is wrong with the keystore (\"Invalid keystore format\").", "Delete and remake it from Mobile Settings.");
			MobilePage.showCertsPage2();
			return true;
		}
		else if(output.contains("nable to resolve project target 'android-"))
		{
			showError("Upgrade your Android SDK.", "In order to build for an Android target verion newer than API 16, you need to upgrade your Android SDK");
			return true;
		}
		if(output.contains("error: device not found"))
		{
			showError(lang.get("build.hx.error.device.android"), lang.get("build.hx.error.device.android.i"));
			return true;
		}
		else if(output.contains("BUILD FAILED"))
		{
			showGenericError();
			return true;
		}

		return false;
	}
}
