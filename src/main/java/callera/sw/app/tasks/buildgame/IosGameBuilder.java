/*
 * Runs the iOS side of a game build: it checks the Xcode setup before building, then reads the
 * build tool's output line by line and acts on it. The log monitor records each architecture it
 * sees into builtArchitectures, which writeBuildRecord later joins into the build record. When the
 * build succeeds, one of four things happens: an Xcode project folder is offered, the simulator is
 * brought forward, a device launch follows, or, when publishing, an IPA is packaged. For the IPA,
 * a bundled script runs in a background worker, but only after importIOSCertificates has checked
 * the signing files and copied them to the export folder.
 */
package callera.sw.app.tasks.buildgame;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.App;
import callera.sw.app.tasks.CalleraWorker;
import callera.sw.editors.game.mobile.MobilePage;
import callera.sw.loc.LanguagePack;
import callera.sw.prefs.runconfigs.BuildConfig;
import callera.sw.prefs.runconfigs.LaunchConfig;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.StreamGobbler;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.VerificationHelper;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.platform.IOSPlatform;
import callera.sw.util.platform.XCode;
import callera.sw.util.platform.haxe.OpenFL;

public class IosGameBuilder extends GameBuilder
{
	private static final Logger log = Logger.getLogger(IosGameBuilder.class);
	private static final LanguagePack lang = LanguagePack.get();
	/**
	 * Filled only by the log monitor, with one entry per "haxe Build.hxml" line whose architecture
	 * is recognized, so the same value can appear more than once.
	 */
	private ArrayList<String> builtArchitectures = new ArrayList<>();
	
	public IosGameBuilder(Game game, LaunchConfig config, BuildConfig buildConfig)
	{
		super(game, config, buildConfig);
	}
	
	@Override
	protected boolean buildRequirementsMet()
	{
		if (!XCode.checkXCode())
			return false;
		
		// Xcode older than 9.0 stops the build before anything runs, and the error text includes
		// the version that was found.
		if (XCode.getVersion() < 9.0)
		{
			showError(lang.get("build.hx.error.xcode9"),
				lang.get("build.hx.error.xcode9.i", String.valueOf(XCode.getVersion())));
			return false;
		}
		
		// A root SDK missing from the installed list shows an error and opens the settings page.
		// The build still goes on if the target SDK list contains that version.
		if(!XCode.getRootSDKVersions().contains(game.iosRootSDK))
		{
			showError(
				lang.get("build.hx.error.ios.missingplatform"),
				lang.get("build.hx.error.ios.missingplatform.i", game.iosRootSDK.toString())
			);
			
			SW.get().getApp().showGameSettings("Versions");

			if (!XCode.getTargetSDKVersions().contains(game.iosRootSDK))
				return false;
		}

		// The team ID must pass the alphanumeric check, otherwise the user is sent to the
		// certificates settings.
		if (!VerificationHelper.isAlphanumeric(game.iosTeamID))
		{
			showError(lang.get("build.hx.error.iosteamid"), lang.get("build.hx.error.iosteamid.i"));
			SW.get().getApp().showGameSettings("Certificates");
			
			return false;
		}

		return true;
	}

	@Override
	protected StreamGobbler.StreamRunnable getLogMonitor()
	{
		return new StreamGobbler.StreamRunnable()
		{
			@Override
			public void done(int resultCode)
			{
				// The game is launched on the device only after checkResult accepts the exit code
				// and the launch is not an Xcode export.
				if (checkResult(resultCode, "Running iOS"))
				{
					// run on a device
					if (!(launchConfig instanceof LaunchConfig.XCodeLaunchConfig))
					{
						IOSPlatform.launchGame(launchConfig);
					}
				}
			}

			@Override
			public Level parse(String output)
			{
				if (!hasErrored)
				{
					// For an Xcode export, the first output line naming "xcodeproj" triggers the
					// export. hasExported keeps later matching lines from triggering it again.
					if (launchConfig instanceof LaunchConfig.XCodeLaunchConfig
						&& !hasExported && output.contains("xcodeproj"))
					{
						hasExported = true;
						taskManager.hideProgress();
						exportXcode();
					}
					else if (output.contains("** BUILD SUCCEEDED **"))
					{
						log.info("Finished: Building for iOS");

						if (buildConfig.isPublishing())
						{
							taskManager.hideProgress();
							exportIOS();
						}

						// simulator
						else if (buildConfig.isSimulator())
						{
							taskManager.hideProgress();
							// Uses AppleScript through osascript to bring the simulator
							// application to the front.
							Util.runCommand(new String[]{"osascript", "-e", "application \"iOS Simulator\" activate\n"});
						}

						// run on a device
						else
						{
							// The progress stays visible until the process ends and done hands off
							// to the device launch.
							taskManager.showProgress("Sending to Device...");
						}
					}
					else if (output.contains("haxe Build.hxml"))
					{
						// Example: "haxe Build.hxml -D HXCPP_CPP11 -D HXCPP_ARM64 ..." first reads
						// "CPP11", which maps to null, so the loop continues. It then reads
						// "ARM64" and records "arm64". Because start has already moved past each
						// prefix, the search always advances.
						int start = 0;
						String buildingArch = null;
						
						// take the first recognized HXCPP architecture define
						while ((start = output.indexOf("-D HXCPP_", start)) != -1)
						{
							start += "-D HXCPP_".length();
							int end = output.indexOf(" ", start);
							
							// A define at the very end of the line has no space after it, so the
							// name runs to the end of the output.
							if(end == -1)
								end = output.length();
							
							buildingArch = output.substring(start, end);
							
							switch(buildingArch)
							{
								case "ARMV6": 
									buildingArch = "armv6";
									break;
								case "ARMV7": 
									buildingArch = "armv7";
									break;
								case "ARMV7S": 
									buildingArch = "armv7s";
									break;
								case "ARM64": 
									buildingArch = "arm64";
									break;
								case "M64": 
									buildingArch = "x86_64";
									break;
									
								default: buildingArch = null;
							}
							
							if(buildingArch == null)
								continue;
							else
								break;
						}
						
						// A simulator build with no recognized HXCPP define is recorded as i386.
						if(buildingArch == null && output.contains("-D simulator"))
						{
							buildingArch = "i386";
						}

						if (buildingArch != null)
						{
							builtArchitectures.add(buildingArch);
						}
					}
				}
				
				// processOutput runs on every line, even after hasErrored is set, so the base
				// class's own handling is never skipped.
				return processOutput(output);
			}
		};
	}
	
	@Override
	protected void writeBuildRecord(Element root)
	{
		super.writeBuildRecord(root);
		// For example, ["armv7","arm64"] becomes "armv7,arm64", and an empty list writes an empty
		// string.
		root.setAttribute("architectures", StringUtils.join(builtArchitectures, ","));
		// The SDK values are read through Game.getGame(), not through the game field used
		// elsewhere in this class.
		root.setAttribute("min-sdk", String.valueOf(Game.getGame().iosTargetSDK));
		root.setAttribute("target-sdk", String.valueOf(Game.getGame().iosRootSDK));
	}
	
	private void exportIOS()
	{
		boolean exportIPA = !(launchConfig instanceof LaunchConfig.XCodeLaunchConfig);

		if(exportIPA)
		{
			UI.Choice result = UI.showYesNoPrompt(lang.get("build.hx.ios.publish1"), lang.get("build.hx.ios.publish2"), lang.get("build.hx.ios.publish3"),
				lang.get("build.hx.ios.publish4"));

			// YES packages for the App Store (adhoc false) and NO packages ad hoc. Any other
			// choice exports nothing.
			if (result == UI.Choice.YES)
				exportIOSLocal(false);
			else if (result == UI.Choice.NO)
				exportIOSLocal(true);
		}
		else
		{
			exportXcode();
		}
	}

	private void exportXcode()
	{
		ArrayList<File> arr = new ArrayList<>();

		// Shows the Xcode launch notice unless the session flag ONCE_LAUNCH_XCODE is set.
		if(!Session.instance().fetchBool(Session.ONCE_LAUNCH_XCODE))
		{
			MessageDialog.showGenericDialog(lang.get("build.hx.xcode.launch1"), lang.get("build.hx.xcode.launch2"));
		}

		// Opens the folder chooser on the Xcode project location, passing an empty file list.
		chooseFolder(new File(Locations.getXcodeProjectLocation()), arr, lang.get("build.hx.msg.success"), null);
	}
	
	private void exportIOSLocal(boolean adhoc)
	{
		// Both helper scripts are written into the export folder, because the packaging command is
		// run from that folder.
		String scriptDest = OpenFL.getExportPath(buildConfig) + "/appstore-builder";
		String packageAppDest = OpenFL.getExportPath(buildConfig) + "/PackageApplication";

		try
		{
			FileHelper.writeResourceToFile("res/ios/appstore-builder", scriptDest);
			FileHelper.writeResourceToFile("res/ios/PackageApplication", packageAppDest);
			FileHelper.makeFileWritable(new File(scriptDest));
			FileHelper.makeFileWritable(new File(packageAppDest));

			// The certificate checks run before the worker starts. If a check fails, nothing is
			// packaged.
			if (!importIOSCertificates(adhoc))
				return;

			taskManager.run(new CalleraWorker()
			{
				@Override
				public Integer doInBackground()
				{
					// Keeps the progress shown after doInBackground returns, because the scanner
					// hides it itself on a sign error or on success.
					doNotHideWhenDone();

					taskManager.showProgress(lang.get("build.hx.ios.build", adhoc ? lang.get("build.hx.ios.adhoc") : lang.get("build.hx.ios.appstore")));

					StreamGobbler.StreamRunnable scanner = new StreamGobbler.StreamRunnable()
					{
						@Override
						public void done(int resultCode)
						{
							checkResult(resultCode, "Building IPA");
						}

						@Override
						public Level parse(String output)
						{
							if (!hasErrored)
							{
								// These are the same code-sign failure strings that checkErrors
								// matches.
								if (output.contains("Code Sign error")
									|| output.contains("codesign failed with error")
									|| output.contains("codesign returned 1"))
								{
									hasErrored = true;
									taskManager.hideProgress();
									showErrorWithTextArea(lang.get("build.hx.error.sign"), lang.get("build.hx.error.sign.i"), output);
									App.showMobileHelp();
								}
								else if (output.contains("explicit requirement satisfied")
									|| output.contains("% savings"))
								{
									// Success reuses the error flag so that the save prompt opens
									// only once. Before that prompt, the script is deleted and the
									// user picks where to save the IPA, which is named after the
									// bundle's app name.
									hasErrored = true; // stop reacting to further output
									taskManager.hideProgress();
									FileHelper.delete(new File(scriptDest));
									chooseLocation(OpenFL.getExportPath(buildConfig) + "/" + game.getIosBundle().appName + ".ipa", ".ipa");
								}
							}

							// Every line is logged at INFO, whatever it contains.
							return Level.INFO;
						}
					};

					// The arguments are the script path, app name, p12 password, game name and a
					// flag that is "true" for App Store and "false" for ad hoc. The command runs
					// with the export folder as its working directory.
					Util.runCommand(scanner, //Output
						new File(OpenFL.getExportPath(buildConfig)),
						new File(scriptDest).getAbsolutePath(),
						game.getIosBundle().appName,
						game.p12Password, game.getName(),
						adhoc ? "false" : "true");

					return 0;
				}
			});
		}
		catch (IOException e)
		{
			// A failure while writing or preparing the scripts is only logged, and no worker is
			// started.
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Checks the bundle ID, certificate and profile and copies the last two to the export; false
	 * when a check fails, after its error is shown.
	 */
	private boolean importIOSCertificates(boolean adhoc)
	{
		String bID = game.getIosBundle().id;	
		String cert = game.p12;
		String provision = adhoc ? game.mobileProvisionAdHoc : game.mobileProvisionStore;
		
		log.info("This is an " + (adhoc ? "Ad Hoc" : "App Store") + " build, using the profile at: " + provision);

		// The default placeholder bundle ID is rejected before any file is read.
		if (bID.equals("com.yourcompany.gamename")) 
		{
			showError(lang.get("publish.ios.error.appid.inv"), lang.get("publish.ios.error.appid.inv.i"));
			MobilePage.showCertsPage();
			return false;
		}
		
		try
		{
			String pp = FileUtils.readFileToString(new File(provision));
			log.info("Provisioning Profile: " + pp);
			
			// Example:
			// "<key>application-identifier</key><string>ABCDE12345.com.example.game</string>"
			// gives "ABCDE12345.com.example.game". Removing the first dot-separated part and the
			// dot after it leaves "com.example.game".
			pp = pp.substring(pp.indexOf("application-identifier"));
			pp = pp.substring(pp.indexOf("<string>") + "<string>".length(), pp.indexOf("</string>"));
			
			String firstPart = pp.split("\\.")[0];
			pp = pp.substring(firstPart.length());
			pp = pp.substring(1);
			
			log.info("Bundle ID: " + pp);		
			
			// Containment, not equality: the bundle ID only has to include the profile's
			// identifier. A wildcard profile ("*" or "com.example.*") accepts any ID that starts
			// with the part before the star.
			if (!bID.contains(pp) && !(pp.endsWith("*") && bID.startsWith(pp.substring(0, pp.length() - 1))))
			{
				showError(lang.get("publish.ios.error.appid.mis"), lang.get("publish.ios.error.appid.mis.i"));
				MobilePage.showCertsPage();
				return false;
			}
		}
		catch(IndexOutOfBoundsException e)
		{
			log.error("Could not determine bundle ID. Unexpected provisioning profile format." + e.getMessage(), e);
		}
		catch (IOException e)
		{
			log.error("Failed to read provisioning profile. " + e.getMessage(), e);
		}

		if (!new File(cert).exists())
		{
			showError(lang.get("publish.ios.error.cert.mis"), lang.get("publish.ios.error.cert.mis.i"));
			MobilePage.showCertsPage();
			return false;
		}

		if (!new File(provision).exists())
		{
			showError(lang.get("publish.ios.error.prof.mis"), lang.get("publish.ios.error.prof.mis.i"));
			MobilePage.showCertsPage();
			return false;
		}

		// Size is compared in whole KiB after integer division. 33,000 bytes gives 32 and passes,
		// while 33,792 bytes gives 33 and is rejected.
		if ((new File(cert).length() / 1024) > 32)
		{
			showError(lang.get("publish.ios.error.cert.inv"), lang.get("publish.ios.error.cert.inv.i"));
			MobilePage.showCertsPage();
			return false;
		}

		if ((new File(provision).length() / 1024) > 32)
		{
			showError(lang.get("publish.ios.error.prof.inv"), lang.get("publish.ios.error.prof.inv.i"));
			MobilePage.showCertsPage();
			return false;
		}

		try
		{
			// Both profile kinds are copied under the same fixed name, AppStore.mobileprovision.
			FileUtils.copyFile(new File(cert), new File(OpenFL.getExportPath(buildConfig) + "/Cert.p12"));
			FileUtils.copyFile(new File(provision), new File(OpenFL.getExportPath(buildConfig) + "/AppStore.mobileprovision"));
		}
		catch (IOException e)
		{
			log.error(e.getMessage(), e);
		}

		return true;
	}

	@Override
	protected boolean checkErrors(String output)
	{
		// These two messages are matched only at the end of the line, unlike the other checks,
		// which use contains.
		if (output.endsWith("ios-deploy: No such file or directory")
			|| output.endsWith("ios-sim: No such file or directory"))
		{
			showError("Callera is installed to a bad path.", "Move Callera to a path without spaces or parentheses in it. iOS games will not run until this is done.");

			return true;
		}
		else if (output.contains("gdb-arm-apple-darwin: No such file or directory")
			|| output.contains("[100%] Installed package"))
		{
			showMessage("Launch Your App", "Tap your app's icon on the device to launch it.");

			return false;
		}
		else if (output.contains("Agreeing to the Xcode/iOS license requires admin privileges"))
		{
			showError("The build could not be completed because Xcode is asking you to accept its license.",
				"Please open Xcode to accept, then try again.");

			return true;
		}
		else if (output.contains("No developer directory found at"))
		{
			// The text area holds the xcode-select command the user can run to point at Xcode's
			// developer folder.
			showErrorWithTextArea(lang.get("build.hx.error.xcode"), lang.get("build.hx.error.xcode.i"),
				"/usr/bin/xcode-select -switch /Applications/Xcode.app/Contents/Developer");

			return true;
		}
		else if (output.contains("fatal error: 'typeinfo' file not found"))
		{
			// The text area holds a symlink command for clang.
			showErrorWithTextArea(lang.get("build.hx.error.typeinfo"), lang.get("build.hx.error.typeinfo.i"),
				"sudo ln -s /usr/bin/clang /Applications/Xcode.app/Contents/Developer/usr/bin/clang");

			return true;
		}
		else if (output.contains("AMDeviceInstallApplication failed"))
		{
			showError(lang.get("build.hx.error.amd"), lang.get("build.hx.error.amd.i"));

			return true;
		}
		else if (output.contains("ar: command not found")
			|| output.contains("object file format unrecognized, invalid, or unsuitable")) 
		{
			showError(lang.get("build.hx.error.cltools"), lang.get("build.hx.error.cltools.i"));

			return true;
        }
		else if (output.contains("Unable to locate DeviceSupport directory"))
		{
			showError(lang.get("build.hx.error.devicedir"), lang.get("build.hx.error.devicedir.i"));

			return true;
		}
		else if (output.contains("including multiple projects with the current extension"))
		{
			showError(lang.get("build.hx.error.multi"), lang.get("build.hx.error.multi.i"));

			return true;
		}
		else if (output.contains("Code Sign error")
			|| output.contains("codesign failed with error")
			|| output.contains("codesign returned 1"))
		{
			showErrorWithTextArea(lang.get("build.hx.error.sign"), lang.get("build.hx.error.sign.i"), output);
			App.showMobileHelp();
			
			return true;
		}
		else if (output.contains("remote-macosx protocol"))
		{
			showGenericError();
			return true;
		}
		else if (output.contains("fruitstrap-gdb-prep-cmds"))
		{
			showError(lang.get("build.hx.error.fruit"), lang.get("build.hx.error.fruit.i"));
			App.showMobileHelp();
			
			return true;
		}

		// Any line that matches none of the patterns is not treated as an error.
		return false;
	}
}
