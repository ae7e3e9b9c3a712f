/*
 * Drives a game build: it saves open documents, checks preconditions, prepares export folders,
 * writes the game's assets and then runs haxelib's openfl build in a background worker. Subclasses
 * supply the platform requirement check, their own per-line error checks and the log monitor that
 * receives each output line and the exit code; that monitor is meant to pass lines to
 * processOutput and the exit code to checkResult. The hasErrored flag is the shared state between
 * those two: processOutput sets it when a line matches an error, and checkResult reads it to
 * decide success. Each show* helper hides the progress display before opening its dialog.
 */
package callera.sw.app.tasks.buildgame;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.Platform;
import callera.sw.app.TaskManager;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.app.gamecontroller.log.LogManager;
import callera.sw.app.tasks.AuthenticateTask;
import callera.sw.app.tasks.CalleraWorker;
import callera.sw.io.GameAssets;
import callera.sw.io.write.MasterWriter;
import callera.sw.loc.LanguagePack;
import callera.sw.prefs.runconfigs.BuildConfig;
import callera.sw.prefs.runconfigs.LaunchConfig;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.StreamGobbler;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.dg.MessageDialogWithTextArea;
import callera.sw.util.platform.JDK;
import callera.sw.util.platform.XCode;
import callera.sw.util.platform.haxe.Haxe;
import callera.sw.util.platform.haxe.Lime;
import callera.sw.util.platform.haxe.Neko;
import callera.sw.util.platform.haxe.OpenFL;
import callera.sw.util.platform.haxe.sourcemap.CompilationErrorMapper;
import callera.sw.util.platform.haxe.sourcemap.HXError;
import callera.sw.util.platform.haxe.sourcemap.HXSourceMapper;
import callera.sw.util.platform.haxe.sourcemap.HXSourceReference;

public abstract class GameBuilder
{
	/**
	 * Stored in BuildConfig.type; run and the HTML5 subclass compare it directly to PUBLISHING,
	 * separate from the isPublishing and isPublishingToArcade checks also used.
	 */
	public static enum BuildType
	{
		TESTING,
		PUBLISHING,
		STORE,
		ARCADE
	};

	private static final Logger log = Logger.getLogger(GameBuilder.class);
	private static final LanguagePack lang = LanguagePack.get();

	protected final Game game;
	protected final LaunchConfig launchConfig;
	protected final BuildConfig buildConfig;
	protected final Platform platform;
	protected final String[] extra;

	/**
	 * Set once any output line or a non-zero exit code is judged an error, and not reset in this
	 * class, so one builder instance tracks one build.
	 */
	protected boolean hasErrored;
	protected boolean hasExported;

	protected final TaskManager taskManager;
	protected final GameAssets assets;
	protected final HXSourceMapper hxErrors;

	public GameBuilder(Game game, LaunchConfig launchConfig, BuildConfig buildConfig) {
		this.game = game;
		this.launchConfig = launchConfig;
		this.buildConfig = buildConfig;
		this.platform = buildConfig.platform;
		this.extra = buildConfig.extra;
		
		this.taskManager = SW.get().getApp().getTaskManager();
		this.assets = new GameAssets(game, buildConfig, platform);
		
		// Backslashes become forward slashes before the Haxe project directory is given to the
		// error mapper as its working directory, e.g. a\b\c becomes a/b/c.
		String haxeCallWorkingDir = Locations.getHXProjectDir(game).replaceAll("\\\\", "/");
		hxErrors = new CompilationErrorMapper(haxeCallWorkingDir);
	}
	
	/**
	 * The build starts only from the save callback, so run begins after the opened documents have
	 * been written.
	 */
	public void saveAndRun()
	{
		MasterWriter.save(SW.get().getWorkspace().getAllOpenedDocuments(), Game.getGame(), SW.get().getWorkspace(), new AppCallback(SW.get().getApp())
		{
			@Override
			public void callWhenDone(boolean status)
			{
				GameBuilder.this.run();
			}
		});
	}

	/**
	 * Checks run in order and each failure returns before any file is touched: Neko on newer
	 * macOS, the subclass requirements, sign-in for arcade publishing, at least one scene, and an
	 * existing default scene. Only after all of them pass are Haxe processes killed, the old build
	 * marker removed and folders prepared for the background compile.
	 */
	private void run()
	{
		log.info("Building game with arguments: " + platform + ", " + buildConfig.type);

		if (Util.isMacOSXElCapitanOrNewer())
		{
			if (!Neko.isInstalled())
			{
				if(!Neko.attemptInstall())
				{
					return;
				}
			}
		}

		if(!buildRequirementsMet())
		{
			return;
		}

		if(buildConfig.isPublishingToArcade() && !Session.instance().isSignedIn())
		{
			showError(lang.get("publish.error.signin"), lang.get("publish.error.signin.i"));
			taskManager.run(new AuthenticateTask(taskManager, false));
			return;
		}

		if(game.getScenes().isEmpty())
		{
			showError(lang.get("error.preview.noscenes.title"), lang.get("error.preview.noscenes"));
			return;
		}
		
		// A non-empty scene list can still lack the scene named as default, so this check is
		// separate from the empty check.
		if(game.getScene(game.getDefaultScene()) == null)
		{
			showError(lang.get("error.preview.noscenes.title"), lang.get("error.preview.nodefaultscene"));
			return;
		}

		Haxe.killProcesses();

		if(Session.instance().fetchBool(Session.USE_GCI_LOGGING))
		{
			LogManager.init();
		}

		// The .build file in the Export folder is removed before every build, so one left by an
		// earlier build cannot remain.
		File buildVersionFile = new File(Locations.getPath(new String[]{assets.projectDir, "Export", ".build"}));
		if(buildVersionFile.exists())
		{
			FileHelper.delete(buildVersionFile);
		}

		if(launchConfig instanceof LaunchConfig.IOSSimLaunchConfig)
		{
			XCode.cleanSimulatorFolder();
			XCode.killSimulator();
		}

		//Create the project in the xcode project folder
		if(launchConfig instanceof LaunchConfig.XCodeLaunchConfig)
		{
			// The Xcode project location is wiped and refilled with a copy of the project
			// directory minus its Export folder; the compile later runs in that copy instead of
			// the project directory.
			String exportDir = assets.projectDir + "/Export";
			ArrayList<File> excludes = new ArrayList<File>();

			excludes.add(new File(exportDir));

			String temp = Locations.getXcodeProjectLocation();

			FileHelper.delete(new File(temp));

			FileHelper.copyDirectory(new File(assets.projectDir), new File(temp), excludes);

			log.info("Xcode Project Exists inside: " + temp);
		}

		// For non-web targets on macOS the Export folder is created up front; mkdirs also creates
		// any missing parents.
		if(!platform.isWeb() && Util.isMacOSX())
		{
			String exportDir = assets.projectDir + "/Export";
			if(!new File(exportDir).exists())
			{
				new File(exportDir).mkdirs();
			}
		}

		taskManager.showProgress(lang.get("build.hx.msg.building"));
		taskManager.run(new CalleraWorker()
		{
			@Override
			public Integer doInBackground()
			{
				doNotHideWhenDone();
				taskManager.showProgress(lang.get("build.hx.msg.finalizing"));

				// A null result from the asset writer skips the compile entirely, and the worker
				// still returns 0.
				File file = assets.write(GameBuilder.this);
				
				if(file != null)
				{
					// For a debug build the command reads haxelib run openfl -verbose, the launch
					// config's build command, -debug, project.xml and the platform string, then
					// -minify for published HTML5, then each extra argument, then the cppia
					// options.
					List<String> arr = new ArrayList<String>();
					Collections.addAll(arr, Util.asExe("haxelib"), "run", "openfl", "-verbose");
					arr.add(launchConfig.getBuildCommand());
					
					arr.add(buildConfig.debug ? "-debug" : "-release");
					arr.add("project.xml");
					arr.add(platform.getBuildString());

					// Minify only published HTML5 builds
					if(platform.isHTML5() && buildConfig.isPublishing())
					{
						arr.add("-minify");
					}

					for(String ex : extra)
					{
						arr.add(ex);
					}

					//cppia options
					if(platform.isCppia())
					{
						// Trailing slashes and backslashes are stripped, so /x/proj/ is passed to
						// -gen as /x/proj.
						String hxProjectDir = StringUtils.stripEnd(Locations.getHXProjectDir(game), "/\\");
						//We always compile with standalone for cppia
						String buildType = Platform.standalone().getBuildString();

						// The path is passed only when the callera-cppia haxelib location is
						// overridden.
						if(Lime.isHaxelibPathOverriden("callera-cppia"))
							arr.add("--haxelib-callera-cppia="+Lime.getHaxelib("callera-cppia").getActiveLocation());

						// After -args come -debug when debugging, then defines for desktop and for
						// the standalone platform's build string rather than cppia's own, then
						// -gen with the stripped project directory.
						arr.add("-args");

						if(GameBuilder.this.buildConfig.debug)
						{
							arr.add("-debug");
						}

						Collections.addAll(arr, 
							"-D", "desktop",
							"-D", buildType,
							"-gen", hxProjectDir
						);
					}

					// The previous export binary is removed so a failed compile cannot leave an
					// older one behind; Xcode builds skip this because they compile in the
					// separate Xcode copy.
					if(!(launchConfig instanceof LaunchConfig.XCodeLaunchConfig))
					{
						FileHelper.delete(new File(OpenFL.getExportBinaryPath(buildConfig)));
					}

					if(buildConfig.isPublishing())
					{
						FileHelper.delete(new File(OpenFL.getExportContentPath(buildConfig), "config"));
					}

					taskManager.showProgress(lang.get("build.hx.msg.compiling"));
					Map<String,String> env = Haxe.getCalleraEnvironment();

					// Only the PUBLISHING type adds JAVA_HOME for HTML5, the same condition under
					// which HTML5GameBuilder checks the JDK version.
					if(platform.isHTML5() && buildConfig.type == BuildType.PUBLISHING)
					{
						JDK.addJavaHomeToEnvironment(env);
					}

					if(platform.isIOS() || platform.isMac()) 
					{
						XCode.setXCodePathInEnvironment(env);
					}

					// Uses the Xcode copy made earlier in run when that launch config is active.
					String projDir = (launchConfig instanceof LaunchConfig.XCodeLaunchConfig ?
						Locations.getXcodeProjectLocation() : assets.projectDir);

					// runAndWait keeps this background worker busy until the process ends; output
					// lines and the exit code are delivered to the subclass's log monitor.
					Util.buildCommand(true, arr)
						.workingDir(projDir)
						.environment(env)
						.scanner(getLogMonitor())
						.runAndWait();
				}

				return 0;
			}
		});
	}

	/**
	 * Writes a build-record XML under the game's .cache/generated-builds folder, named by the
	 * SHA-1 of the buildPath attribute, so rebuilding into the same export folder overwrites the
	 * same record. The root is filled by writeBuildRecord before hashing because the file name
	 * depends on it. Write failures are only logged.
	 */
	protected final void saveBuildRecord()
	{
		Document document = FileHelper.newDocument();
		Element root = document.createElement("build-record");
		writeBuildRecord(root);
		document.appendChild(root);

		String filename = Util.getSHA1Hash(root.getAttribute("buildPath")) + ".xml";
		File saveTo = new File(Locations.getGamePath(Game.getGame(), ".cache", "generated-builds", filename));
		try
		{
			saveTo.getParentFile().mkdirs();
			FileHelper.writeXMLToFile(document, saveTo);
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Overriders may add attributes, but buildPath must stay set because saveBuildRecord hashes it
	 * for the file name.
	 */
	protected void writeBuildRecord(Element root)
	{
		root.setAttribute("buildTime", String.valueOf(System.currentTimeMillis()));
		root.setAttribute("buildPath", OpenFL.getExportFolder(buildConfig));
		root.setAttribute("platform", platform.getBuildString());
		root.setAttribute("debug", String.valueOf(buildConfig.debug));
		root.setAttribute("telemetry", String.valueOf(Game.getGame().telemetry));
		root.setAttribute("type", String.valueOf(buildConfig.type));
	}

	/**
	 * Returning false stops run before any file is touched.
	 */
	protected abstract boolean buildRequirementsMet();
	protected abstract StreamGobbler.StreamRunnable getLogMonitor();

	protected void chooseLocation(String source, String extension)
	{
		chooseLocation(source, extension, "");
	}

	/**
	 * Appends the extension when missing (game becomes game.zip), then copies: .app bundles are
	 * directories, copied and made writable, and anything else is copied as a single file. Success
	 * shows the path plus additionalMessage and reveals it; an IO failure is logged and shown as
	 * an error; cancelling the chooser only hides progress.
	 */
	protected void chooseLocation(String source, String extension, String additionalMessage)
	{
		log.debug("Choose Location: " + source);

		File f = UI.showSaveFileChooser(game.getName());

		if(f != null)
		{
			String desktopLoc = f.getAbsolutePath();

			if(!desktopLoc.endsWith(extension))
			{
				desktopLoc = desktopLoc + extension;
			}

			try
			{
				if(extension.equals(".app"))
				{
					FileHelper.copyDirectory(new File(source), new File(desktopLoc));
					FileHelper.makeFileWritable(new File(desktopLoc));
				}
				else
				{
					FileUtils.copyFile(new File(source), new File(desktopLoc));
				}

				MessageDialog.showGenericDialog(lang.get("build.hx.msg.success"), lang.get("globals.loc") + ": " + desktopLoc + additionalMessage);
				FileHelper.revealInExplorer(desktopLoc, FileHelper.RevealAction.SELECT);
			}
			catch(IOException ex)
			{
				log.error(ex.getMessage(), ex);
				showError(lang.get("build.hx.msg.fail"), desktopLoc);
			}
		}
		else
		{
			taskManager.hideProgress();
		}
	}

	/**
	 * Copies the source tree, minus the excluded folders, in a background worker. When the copy is
	 * done it hides progress, shows msg with the path, opens the folder and passes the destination
	 * to the callback if one was given. Cancelling the chooser does nothing, not even hiding
	 * progress.
	 */
	protected void chooseFolder(File source, ArrayList<File> excludeFolders, String msg, Consumer<File> callback)
	{
		File f = UI.showSaveFileChooser(game.getName());

		if(f != null)
		{
			String desktopLoc = f.getAbsolutePath();

			taskManager.run(new CalleraWorker()
			{
				@Override
				public Integer doInBackground()
				{
					taskManager.showProgress(lang.get("build.hx.msg.copying"));
					FileHelper.copyDirectory(source, f, excludeFolders);
					return 0;
				}

				@Override
				public void done(boolean status)
				{
					super.done(status);
					taskManager.hideProgress();
					MessageDialog.showGenericDialog(msg, lang.get("globals.loc") + ": " + desktopLoc);
					FileHelper.revealInExplorer(desktopLoc, FileHelper.RevealAction.OPEN);

					if(callback != null)
					{
						callback.accept(f);
					}
				}
			});
		}
	}

	//Use this to logging output
	protected Level processOutput(String output)
	{
		// Error checks come first, in order: the source mapper, then the subclass checks, then the
		// common errors; any hit sets hasErrored and returns ERROR. Otherwise routine build
		// chatter and lines such as D/Tag or E/Tag are DEBUG, the fixed banner lines are TRACE,
		// <EOF> opens the errors window, and everything else is INFO.
		if(hxErrors.parseForSources(output) == HXSourceMapper.Level.ERROR)
		{
			hasErrored = true;
			return Level.ERROR;
		}

		if(checkErrors(output))
		{
			hasErrored = true;
			return Level.ERROR;
		}
		
		if(checkCommonErrors(output))
		{
			hasErrored = true;
			return Level.ERROR;
		}

		if(output.contains(" - Running command:")
			|| output.startsWith(" - Embedding asset:")
			|| output.startsWith(" - Copying file:")
			|| output.startsWith(" - Copying template file")
			|| output.startsWith(" - Copying library file")
			|| output.startsWith(" - Creating directory:")
			|| output.startsWith(" - Changing directory:"))
		{
			return Level.DEBUG;
		}
		else if(output.startsWith("V/") || output.startsWith("D/") || output.startsWith("I/") || output.startsWith("W/") || output.startsWith("E/"))
		{
			return Level.DEBUG;
		}
		else if(output.equals(" .d88 88b.                             888888b 888 ")
			|| output.equals("d88P\" \"Y88b                            888     888 ")
			|| output.equals("888     888                            888     888 ")
			|| output.equals("888     888 88888b.   .d88b.  88888b.  8888888 888 ")
			|| output.equals("888     888 888 \"88b d8P  Y8b 888 \"88b 888     888 ")
			|| output.equals("888     888 888  888 88888888 888  888 888     888 ")
			|| output.equals("Y88b. .d88P 888 d88P Y8b.     888  888 888     888 ")
			|| output.equals(" \"Y88 88P\"  88888P\"   \"Y8888  888  888 888     \"Y888P ")
			|| output.equals("            888                                   ")
			|| output.equals(" __                          ")
			|| output.equals("/\\ \\                                      ")
			|| output.equals("\\ \\ \\___    __  _   ___   _____   _____   ")
			|| output.equals(" \\ \\  _ `\\ /\\ \\/'\\ /'___\\/\\ '__`\\/\\ '__`\\ ")
			|| output.equals("  \\ \\ \\ \\ \\\\/>  <//\\ \\__/\\ \\ \\L\\ \\ \\ \\L\\ \\")
			|| output.equals("   \\ \\_\\ \\_\\/\\_/\\_\\ \\____\\\\ \\ ,__/\\ \\ ,__/")
			|| output.equals("    \\/_/\\/_/\\//\\/_/\\/____/ \\ \\ \\/  \\ \\ \\/ ")
			|| output.equals("                            \\ \\_\\   \\ \\_\\ ")
			|| output.equals("                             \\/_/    \\/_/ ")
			|| output.equals(" ___     ")
			|| output.equals("/\\_ \\    __                       ")
			|| output.equals("\\//\\ \\  /\\_\\    ___ ___      __   ")
			|| output.equals("  \\ \\ \\ \\/\\ \\ /' __` __`\\  /'__`\\ ")
			|| output.equals("   \\_\\ \\_\\ \\ \\/\\ \\/\\ \\/\\ \\/\\  __/ ")
			|| output.equals("   /\\____\\\\ \\_\\ \\_\\ \\_\\ \\_\\ \\____\\")
			|| output.equals("   \\/____/ \\/_/\\/_/\\/_/\\/_/\\/____/"))
		{
			return Level.TRACE;
		}
		else if(output.equals("<EOF>"))
		{
			// The <EOF> line is where the compiler errors gathered so far are shown.
			showCompilationErrors();
			return Level.TRACE;
		}

		return Level.INFO;
	}
	
	protected abstract boolean checkErrors(String output);
	
	/**
	 * Each match shows its own dialog and returns true, and only the first match in this order
	 * applies: a line containing both "out of memory" text and "Build failed" gets the memory
	 * message.
	 */
	protected boolean checkCommonErrors(String output)
	{
		if(output.contains("Class not found : lime.Assets"))
		{
			showError("Dirty Installation", "You seem to have installed Callera 3.3 or later in the same folder as a previous version. Engine files from the old version can prevent Callera from working properly. Either install Callera to a new folder or delete the existing folder and reinstall.");
			return true;
		}
		else if(output.contains("cc1plus.exe: out of memory"))
		{
			showGenericError("Not enough memory to complete this build. Close some apps or reboot, then try again. (cc1plus.exe: out of memory)");
			return true;
		}
		else if(output.contains("Error: Cannot copy to") && output.contains("is the file in use?"))
		{
			showGenericError("Your game could not be written, because the destination file appears to be in use. Make sure you have closed all previous instances of your game, and use Run -> Clean Project.");
			return true;
		}
		else if(output.contains("max_string_size reached"))
		{
			showGenericError("Your game could not be built, because one of your images is too large to be included. Check your backgrounds and actors with large sprite sheets. (max_string_size reached)");
			return true;
		}
		else if(output.contains("Build failed") || output.contains("Uncaught exception - Error in building thread"))
		{
			showGenericError();
			return true;
		}
		
		return false;
	}

	/**
	 * Does nothing when no sources were collected. With compiler warnings turned off in
	 * preferences, the window opens only if at least one entry is not a warning: three warnings
	 * alone show nothing, while one error among them opens the window with all four entries,
	 * warnings included.
	 */
	protected void showCompilationErrors()
	{
		List<HXSourceReference> errors = hxErrors.getSources();

		if(errors.isEmpty())
			return;

		boolean showForWarnings = Session.instance().fetchBool(Session.PREFS_SHOW_COMPILER_WARNINGS);

		if(!showForWarnings)
		{
			boolean hasErrors = false;

			for(HXSourceReference ref : errors)
			{
				HXError asError = (HXError)ref;
				if(!asError.isWarning())
				{
					hasErrors = true;
					break;
				}
			}

			// Only show errors panel if there are errors, otherwise if its only warnings and the user has disabled showing warnings, then do nothing.
			if(!hasErrors)
				return;
		}

		taskManager.hideProgress();
		new BuildErrorsWindow(hxErrors.getSources());
	}

	/**
	 * Exit code 0 logs success and saves a build record when the app allows it, but still returns
	 * false if any output line was flagged as an error. A non-zero code always returns false and
	 * shows the generic dialog only while hasErrored is still false, then sets it.
	 */
	protected boolean checkResult(int resultCode, String task)
	{
		taskManager.hideProgress();

		if(resultCode == 0)
		{
			log.info("Finished: " + task + ".");

			if(SW.get().getAppCapabilities().buildRecordsEnabled())
			{
				saveBuildRecord();
			}

			return !hasErrored;
		}
		else
		{
			log.error("Failed: " + task + ". (Return code: " + resultCode + ")");

			if(!hasErrored)
			{
				hasErrored = true;
				showGenericError();
			}

			return false;
		}
	}

	/**
	 * Both overloads use the same title and first detail; the String form places s in the second
	 * detail, and this form places an empty string there.
	 */
	public void showGenericError()
	{
		taskManager.hideProgress();
		MessageDialog.showErrorDialog(lang.get("build.hx.error.generic"), lang.get("build.hx.error.generic.i", ""), lang.get("build.hx.error.generic.i2", ""), true);
	}

	public void showGenericError(String s)
	{
		taskManager.hideProgress();
		MessageDialog.showErrorDialog(lang.get("build.hx.error.generic"), lang.get("build.hx.error.generic.i", ""), lang.get("build.hx.error.generic.i2", s), true);
	}

	public void showMessage(String msg, String smallMsg)
	{
		taskManager.hideProgress();
		MessageDialog.showGenericDialog(msg, smallMsg);
	}

	public void showError(String msg, String smallMsg)
	{
		taskManager.hideProgress();
		MessageDialog.showErrorDialog(msg, smallMsg);
	}

	public void showError(String msg, String smallMsg, boolean showGenerateLogsButton)
	{
		taskManager.hideProgress();
		MessageDialog.showErrorDialog(msg, smallMsg, showGenerateLogsButton);
	}

	public void showErrorWithTextArea(String msg, String smallMsg, String text)
	{
		taskManager.hideProgress();
		new MessageDialogWithTextArea("", msg, smallMsg, text);
	}
}
