/*
 * Acts as the application's central controller. It takes menu and toolbar actions through
 * actionPerformed, which accepts filters, and turns each one into a dialog, a background task on
 * the shared TaskManager, or a change to a Session preference. It also runs the start-up sequence
 * (licence prompt, install-path check, authentication) and the shutdown sequence: appClosing asks
 * about unsaved changes, appClosed tears down extensions and persists state, and exit stops the
 * JVM. Its fields hold the welcome, game and forge tab panels, and the show and force-close
 * methods keep them in step with workspace tabs, which are looked up by their localized titles.
 * Saving goes through MasterWriter, so follow-up steps such as closing or quitting are handed over
 * as AppCallback objects.
 */
package callera.sw.app;

import com.polydes.common.sys.FileMonitor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JMenu;

import misc.net.LaunchBrowser;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.Splash;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.actions.SListener;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.app.callbacks.AppQuitCallback;
import callera.sw.app.callbacks.GameClosedCallback;
import callera.sw.app.callbacks.GameSettingsCallback;
import callera.sw.app.callbacks.KitConvertCallback;
import callera.sw.app.callbacks.UpdateLanguageCallback;
import callera.sw.app.center.AbstractPage;
import callera.sw.app.center.GameCenter;
import callera.sw.app.center.create.CreateNewDialog;
import callera.sw.app.doc.Workspace;
import callera.sw.app.forge.ForgeCenter;
import callera.sw.app.gamecontroller.GameControllerWindow;
import callera.sw.app.lists.game.GameItemRenderer;
import callera.sw.app.lists.game.GameListModel;
import callera.sw.app.modes.AppCapabilities;
import callera.sw.app.tasks.AuthenticateTask;
import callera.sw.app.tasks.ExportGameTask;
import callera.sw.app.tasks.ImportGameTask;
import callera.sw.app.tasks.OpenGameTask;
import callera.sw.app.tasks.OpenResourceTask;
import callera.sw.app.tasks.CalleraWorker;
import callera.sw.app.tasks.UpdateLanguageTask;
import callera.sw.app.tasks.buildgame.GameBuilder.BuildType;
import callera.sw.app.welcome.WelcomeCenter;
import callera.sw.automation.PaletteBlocksGenerator;
import callera.sw.editors.game.GameSettingsDialog;
import callera.sw.editors.game.settings.GamePropertiesDialog;
import callera.sw.editors.snippet.designer.Definitions;
import callera.sw.ext.BaseExtension;
import callera.sw.ext.ExtensionCP;
import callera.sw.ext.net.ExtensionRepositoryBrowser;
import callera.sw.io.write.GameImageWriter;
import callera.sw.io.write.KitFileWriter;
import callera.sw.io.write.MasterWriter;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.prefs.PreferencesDialog;
import callera.sw.prefs.runconfigs.BuildConfig;
import callera.sw.prefs.runconfigs.LaunchConfig;
import callera.sw.prefs.runconfigs.LaunchConfigurations;
import callera.sw.prefs.runconfigs.LaunchConfigurationsWindow;
import callera.sw.util.FileHelper;
import callera.sw.util.FileHelper.RevealAction;
import callera.sw.util.GameCrusher;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.GenericImageDialog;
import callera.sw.util.dg.ExceptionDialog;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.mbs.MBSTools;
import callera.sw.util.platform.HaxeDevelop;
import callera.sw.util.platform.JDK;
import callera.sw.util.platform.VSCode;
import callera.sw.util.platform.VisualStudio;
import callera.sw.util.platform.XCode;
import callera.sw.util.platform.android.AndroidToolchain;
import callera.sw.util.platform.haxe.Cppia;
import callera.sw.util.platform.haxe.HXCPP;
import callera.sw.util.platform.haxe.Haxe;

/**
 * Nearly all state lives in the SW.get() and Session.instance() singletons; App itself keeps only
 * the panel references and the preferences dialog.
 */
public final class App implements SListener
{
	private static final Logger log = Logger.getLogger(App.class);
	private static final LanguagePack Lang = LanguagePack.get();

	/**
	 * Each tab panel is non-null only between its show method and its force-close method. The
	 * new-resource branches of actionPerformed call into gameCenter directly.
	 */
	private GameCenter gameCenter;
	private ForgeCenter forgeCenter;
	private WelcomeCenter welcomeCenter;
	/**
	 * Created on first use by getPreferencesDialog and reused afterwards.
	 */
	private PreferencesDialog preferencesDialog;
	
	public TaskManager getTaskManager()
	{
		return SW.get().getTaskManager();
	}
	
	public PreferencesDialog getPreferencesDialog()
	{
		if(preferencesDialog == null)
			preferencesDialog = new PreferencesDialog(SW.get());
			
		return preferencesDialog;
	}
	
	public GameCenter getGameCenter()
	{
		return gameCenter;
	}
	
	public WelcomeCenter getWelcomeCenter()
	{
		return welcomeCenter;
	}
	
	public JMenu getEditMenu()
	{
		return SW.get().getMenu().getEditMenu();
	}
	
	public void unmountEditMenu()
	{
		// Clears every item from the shared Edit menu so that a caller can refill it with
		// populateEditMenu.
		getEditMenu().removeAll();
	}
	
	public void populateEditMenu(JMenu menu)
	{
		SW.get().getMenu().populateEditMenu(menu);
	}
	
	public JMenu getViewMenu()
	{
		return SW.get().getMenu().getViewMenu();
	}
	
	public void unmountViewMenu()
	{
		getViewMenu().removeAll();
	}
	
	public void populateViewMenu(JMenu menu)
	{
		SW.get().getMenu().populateViewMenu(menu);
	}
	
	//			//
	// SLOTS	//
	//			//
	
	public void appIniting()
	{
		//Don't show gamecenter while initializing the app, use welcome center
		showWelcomeCenter();
	}
	
	/**
	 * Runs in a fixed order: workspace check, licence acceptance (refusal ends the process through
	 * exit), install-path warning, authentication, and finally rebuilding the preview menu from
	 * the launch configurations.
	 */
	public void appStarting()
	{
        TaskManager taskManager = SW.get().getTaskManager();
		
		Session.instance().checkWorkspace();
		
		if(Session.instance().showEULA())
		{
			String northTitle = Lang.get("eula.about");
			String southTitle = Lang.get("eula.online", "http://www.appvendor.example/about/eula/");
			
			String content;
			
			try
			{
				// The licence text is read from data/eula.html relative to the working directory.
				// If reading fails, an inline HTML page with localized text pointing to the online
				// licence is shown instead.
				content = FileHelper.readFileToString(new File("data/eula.html"));
			}
			
			catch(IOException e)
			{
				content = 
					"<html>" +
					"<body style='padding:10px; margin:0px; background:#ffffff; font-family:CalleraFont;'>" +
					"<span style='color:#222222;'>" +
						"<h1>" + Lang.get("eula.missing") + "</h1>" +
						"<h2>" + Lang.get("eula.missing.i", "<a style='color:#336699;' target='_blank' href='http://www.appvendor.example/about/eula/'>http://www.appvendor.example/about/eula/</a>") + "</h2>" +
					"</span>" +
					"</body>" +
					"</html>";
			}
			
			EULADialog d = new EULADialog(SW.get(), northTitle, southTitle, content);
			
			// A result of 0 counts as acceptance, and the flags and acceptance time are saved at
			// once. Any other result shows the refusal message and calls exit.
			if(d.getResult() == 0)
			{
				Session.instance().put(Session.GLOBAL_EULA, false);
				Session.instance().put(Session.GLOBAL_EULA_TIME, Util.now());
				Session.instance().put(Session.GLOBAL_EULA_SUBMITTED, false);
				Session.instance().save();
			}
			
			else
			{
				MessageDialog.showGenericDialog(Lang.get("eula.error.refuse"), Lang.get("eula.error.refuse.i"));		
				exit();
			}
		}
		
		// Only on macOS and Linux is the absolute install folder checked for '(' or ')'. The user
		// gets a warning and start-up continues.
		if(Util.isMacOSX() || Util.isLinux())
		{
			String installPath = new File(Locations.PLAF_FOLDER).getAbsolutePath();
			
			if(installPath.contains("(") || installPath.contains(")"))
			{	
				log.warn("Callera Install Path: " + installPath);
				MessageDialog.showWarningDialog("Callera's install path contains special characters.", "Callera may be unable to compile games if it's path contains '(' or ')'. Move Callera or change the path to enable game compiling.");
			}
		}
		
		// "a" is the placeholder username that signOut stores. A signed-out user, or one with an
		// empty username, therefore never gets silent authentication.
		if(Session.instance().canAuthenticate() && !Session.instance().getUsername().isEmpty() && !Session.instance().getUsername().equals("a"))
		{	
			log.debug("Silent Authentication.");
			taskManager.run(new AuthenticateTask(taskManager, true));
		}
		
		else
		{
			// The non-silent path shows the sign-in control and stores user group 3. It saves the
			// session before starting the task.
			log.debug("Non-silent Authentication.");
			SW.get().getToolbar().showSignIn();
			
			Session.instance().put(Session.USERGROUP, 3);
			Session.instance().save();
			
			taskManager.run(new AuthenticateTask(taskManager, false));
		}
		
		// Populate the Preview Menu
		LaunchConfigurations.refreshMenus();
	}
	
	/**
	 * When no game is open, appClosed runs and stops the JVM through exit, so the prompt below is
	 * reached only with a game open. Yes saves with an AppQuitCallback, No goes straight to
	 * appClosed, and Cancel leaves the application running.
	 */
	public void appClosing()
	{
		log.info("Attempting to quit out of Callera.");
		
		if(Game.getGame() == null)
		{
			appClosed();
		}
		
		// The modal prompt is bracketed by preShowDialog and postShowDialog, as with the other
		// modal dialogs in this class.
		TaskManager.preShowDialog();
		
		UI.Choice result = UI.showYesNoCancelPrompt(
				Lang.get("globals.confirmgameclose"),
				Lang.get("globals.confirmchanges.lost"),
				Lang.get("globals.save"),
				Lang.get("globals.nosave"),
				Lang.get("globals.cancel"));

			if(result == UI.Choice.YES)
			{
				saveGame(new AppQuitCallback(this));
			}
			
			else if(result == UI.Choice.NO)
			{
				appClosed();
			}
		
		TaskManager.postShowDialog();
	}
	
	/**
	 * The steps run in this order: Haxe processes are killed, extensions get onDestroy, issues are
	 * written to issues.xml in the workspace root, the window size is stored and saved, and exit
	 * deletes the temp folder and stops the JVM.
	 */
	public void appClosed()
	{
		Haxe.killProcesses();

		log.debug("Destroying extensions.");
		for(BaseExtension e : SW.get().getExtensionManager().getActiveExtensions().values())
		{
			try
			{
				e.onDestroy();
			}
			
			catch(Throwable ex)
			{
				// A Throwable from any extension is wrapped in ExtensionException and rethrown.
				// That leaves the loop and skips every later step here, including exit.
				throw new ExtensionException(e, ex);
			}
		}
		
		SW.get().getIssues().saveToFile(new File(Locations.getWorkspaceRoot() + "issues.xml"));
		
		log.debug("Performing final close.");
		
		Session.instance().put(Session.APP_WIDTH, SW.get().getWidth());
		Session.instance().put(Session.APP_HEIGHT, SW.get().getHeight());
		Session.instance().save();
		
		log.info("Exiting...");
		exit();
	}

	/**
	 * The source is compared for equality with the registered SAction for each key, in order, and
	 * the first match wins. Events not from an SAction are ignored, and unmatched ones are logged
	 * as errors. Several keys share a handler; for example, the help toggle, FAQ and wiki entries
	 * all call showHelp.
	 */
	public void actionPerformed(ActionEvent e)
	{
		log.debug("Action: " + e.getActionCommand());
		
		if(!(e.getSource() instanceof SAction))
		{
			return;
		}
		
		SAction s = (SAction) e.getSource();

		if(s.equals(Actions.getAction("menu.help.about")))
		{
			showAbout();
		}
		
		else if(s.equals(Actions.getAction("menu.help.credits")))
		{
			FileHelper.revealInExplorer(new File("data/licenses"), RevealAction.OPEN);
		}
		
		else if(s.equals(Actions.getAction("menu.upgrade.ios")))
		{
			showStudioUpsell();
		}
		
		else if(s.equals(Actions.getAction("menu.upgrade.pro")))
		{
			showIndieUpsell();
		}
				
		else if(s.equals(Actions.getAction("sb.help.toggle")))
		{
			showHelp();
		}
		
		else if(s.equals(Actions.getAction("sb.settings.toggle")))
		{
			showGameSettings(null);
		}
		
		else if(s.equals(Actions.getAction("sb.help.call")))
		{
			showCallDialog();
		}
		
		else if(s.equals(Actions.getAction("sb.chat.toggle")))
		{
			showWebpage("http://www.appvendor.example/chat/");
		}
		
		else if(s.equals(Actions.getAction("menu.file.prefs")))
		{
			showPrefs();		
		}
        
		else if(s.equals(Actions.getAction("menu.file.new.game")))
		{
			showNewGameDialog();
		}
		
		else if(s.equals(Actions.getAction("menu.file.open")))
		{
			new OpenResourceDialog(SW.get()).start();
		}
		
		else if(s.equals(Actions.getAction("menu.file.import")))
		{
			SW.get().importResource();
		}
		
		else if(s.equals(Actions.getAction("library.settings")))
		{
			showGameSettings(null);		
		}
		
		else if(s.equals(Actions.getAction("menu.file.savegame")))
		{
			saveGame(null);
		}
		
		else if(s.equals(Actions.getAction("menu.file.reload")))
		{
			reloadCurrentDocument();
		}
		
		else if(s.equals(Actions.getAction("menu.file.saveas")))
		{
			saveAs();
		}
		
		else if(s.equals(Actions.getAction("menu.file.importgame")))
		{
			ImportGameTask.importGameWithFileChooser();
		}
		
		else if(s.equals(Actions.getAction("menu.file.exportgame")))
		{
			// With no game open, export is handed to the welcome center. Otherwise an
			// ExportGameTask starts for the open game's name.
			if(Game.noGameOpened())
			{
				welcomeCenter.export();
			}
			
			else
			{
				new ExportGameTask(Game.getGame().getName()).begin();
			}
		}
		
		else if(s.equals(Actions.getAction("menu.file.saveaskit")))
		{
			// Goes through trySaveGame so the user can save first. KitConvertCallback is passed on
			// from there, and a cancelled prompt runs nothing.
			trySaveGame(new KitConvertCallback(this), Lang.get("globals.confirmgame"));		
		}
		
		else if(s.equals(Actions.getAction("menu.file.close")))
		{
			promptToCloseGame();
		}
		
		else if(s.equals(Actions.getAction("menu.file.closemap")))
		{
			SW.get().getWorkspace().closeCurrentDocument();
		}
		
		else if(s.equals(Actions.getAction("menu.file.crush")))
		{
			cleanupUnusedFiles();
		}
		
		else if(s.equals(Actions.getAction("menu.file.logs.show")))
		{
			LogViewer.setVisible(!LogViewer.isVisible());
		}
		
		else if(s.equals(Actions.getAction("menu.file.logs.clear")))
		{
			cleanLogs();
		}
		
		else if(s.equals(Actions.getAction("menu.file.logs")))
		{
			generateLogs();		
		}
		
		else if(s.equals(Actions.getAction("menu.file.gamecontroller")))
		{
			GameControllerWindow.makeVisible();		
		}
		
		else if(s.equals(Actions.getAction("menu.file.reveal.workspace")))
		{
			FileHelper.revealInExplorer(Session.instance().getWorkspaceDir() + Locations.getFolderPrefix(), RevealAction.OPEN);
		}
		
		else if(s.equals(Actions.getAction("menu.file.reveal.this")))
		{
			FileHelper.revealInExplorer(Locations.getGamesLocation() + File.separator + Game.getGame().getName(), RevealAction.OPEN);
		}
		
		else if(s.equals(Actions.getAction("menu.file.exit")))
		{
			appClosing();
		}
		
		else if(s.equals(Actions.getAction("menu.window.show.forgecenter")))
		{
			showForgeCenter(true);
		}
		
		else if(s.equals(Actions.getAction("menu.window.toolbar")))
		{
			// Flips the toolbar visibility and records the new value in APP_TOOLBAR. Unlike the
			// preview toggles below, no Session.save() follows.
			SW.get().getToolbar().setVisible(!SW.get().getToolbar().isVisible());
			Session.instance().put(Session.APP_TOOLBAR, SW.get().getToolbar().isVisible());
		}
		
		else if(s.equals(Actions.getAction("menu.extensions.main")))
		{
			new ExtensionCP();
		}
		
		else if(s.equals(Actions.getAction("menu.extensions.get")))
		{
			new ExtensionRepositoryBrowser(false);
		}
		
		else if(s.equals(Actions.getAction("menu.file.new.scene")))
		{
			gameCenter.getScenePage().create();
		}
		
		else if(s.equals(Actions.getAction("menu.file.new.actor")))
		{
			gameCenter.getActorPage().create();
		}
		
		else if(s.equals(Actions.getAction("menu.file.new.bg")))
		{
			gameCenter.getBackgroundPage().create();
		}
		
		else if(s.equals(Actions.getAction("menu.file.new.font")))
		{
			gameCenter.getFontPage().create();
		}
		
		else if(s.equals(Actions.getAction("menu.file.new.snippet")))
		{
			gameCenter.getSnippetPage().create();
		}
		
		else if(s.equals(Actions.getAction("menu.file.new.sound")))
		{
			gameCenter.getSoundPage().create();
		}
		
		else if(s.equals(Actions.getAction("menu.file.new.tset")))
		{
			gameCenter.getTilesetPage().create();
		}
		
		else if(s.equals(Actions.getAction("menu.file.new.rpack")))
		{
			createNew(null);
		}
		
		else if(s.equals(Actions.getAction("menu.file.update")))
		{
			tryUpdate();
		}
		
		else if(s.equals(Actions.getAction("menu.file.updatel")))
		{
			tryUpdateLanguage();
		}
		
		else if(s.equals(Actions.getAction("menu.file.preview")))
		{
			LaunchConfig lc = SW.get().getToolbar().getPreviewLaunchConfig();
			runGenericHX(lc, lc.getBuildConfig());
		}
		
		else if(s.getValue(LaunchConfig.SACTION_LAUNCH_CONFIG_KEY) != null)
		{
			LaunchConfig lc = (LaunchConfig) s.getValue(LaunchConfig.SACTION_LAUNCH_CONFIG_KEY);
			BuildConfig bc = lc.getBuildConfig();
			runGenericHX(lc, bc);
		}
		
		else if(s.equals(Actions.getAction("menu.file.preview.monitor")))
		{
			// Each preview toggle flips a boolean preference and saves it. It pushes the game
			// config to the game interface server only when GCI auto-update is on.
			Session.instance().put(Session.RUN_MONITOR, !Session.instance().fetchBool(Session.RUN_MONITOR));
			
			Session.instance().save();
			
			if(Session.instance().isGCIAutoupdateEnabled())
				SW.get().getGameInterfaceServer().sendGameConfig();
		}
		
		else if(s.equals(Actions.getAction("menu.file.preview.debugdraw")))
		{
			Session.instance().put(Session.PREVIEW_DEBUG_DRAW, !Session.instance().fetchBool(Session.PREVIEW_DEBUG_DRAW));
			
			Session.instance().save();
			
			if(Session.instance().isGCIAutoupdateEnabled())
				SW.get().getGameInterfaceServer().sendGameConfig();
		}
		
		else if(s.equals(Actions.getAction("menu.file.preview.gci.autoupdate")))
		{
			// Flipping auto-update itself sends nothing to the server.
			Session.instance().put(Session.PREFS_GCI_AUTOUPDATE, !Session.instance().fetchBool(Session.PREFS_GCI_AUTOUPDATE));
			
			Session.instance().save();
		}
		
		else if(s.equals(Actions.getAction("menu.file.preview.gci.log")))
		{
			Session.instance().put(Session.USE_GCI_LOGGING, !Session.instance().fetchBool(Session.USE_GCI_LOGGING));
			
			Session.instance().save();
			
			if(Session.instance().isGCIAutoupdateEnabled())
				SW.get().getGameInterfaceServer().sendGameConfig();
		}

		else if(s.equals(Actions.getAction("menu.file.preview.settings")))
		{
			new LaunchConfigurationsWindow();
		}
		
		else if(s.equals(Actions.getAction("menu.file.clean")))
		{
			cleanProject(true);
		}
		
		else if(s.equals(Actions.getAction("menu.extensions.notify")))
		{
			Session.instance().put(Session.EXTENSION_UPDATES_NOTIFY, !Session.instance().fetchBool(Session.EXTENSION_UPDATES_NOTIFY));
			Session.instance().save();
		}
		
		else if(s.equals(Actions.getAction("menu.file.android.ddms")))
		{
			AndroidToolchain.launchAndroidDeviceMonitor();
		}
		
		else if(s.equals(Actions.getAction("menu.file.android.reinstall")))
		{
			AndroidToolchain.reinstallAndroidSDK();
		}
		
		else if(s.equals(Actions.getAction("menu.file.android.jdk")))
		{
			JDK.reinstallJavaJDK(8);
		}
		
		else if(s.equals(Actions.getAction("menu.file.windows.reinstallvs")))
		{
			VisualStudio.reinstallVisualStudio();
		}
		
		else if(s.equals(Actions.getAction("menu.file.cppia.rebuild")))
		{
			// The Cppia host is prepared on a separate thread so the event thread is not held up.
			// The two rebuild entries differ only in the third BuildConfig argument.
			new Thread(() -> Cppia.prepareHost(new BuildConfig(Platform.CPPIA, BuildType.TESTING, false), true)).start();
		}

		else if(s.equals(Actions.getAction("menu.file.cppia.rebuild.debug")))
		{
			new Thread(() -> Cppia.prepareHost(new BuildConfig(Platform.CPPIA, BuildType.TESTING, true), true)).start();
		}
		
		else if(s.equals(Actions.getAction("menu.file.xcode.launch")))
		{
			Session.instance().put(Session.ONCE_LAUNCH_XCODE, true);
			XCode.launchWithCalleraEnvironment();
		}
		
		else if(s.equals(Actions.getAction("menu.file.vscode.openproject")))
		{
			// If the generated project folder is missing, an error dialog is shown instead of
			// opening the project.
			if(!new File(Locations.getHXProjectDir(Game.getGame())).exists())
			{
				MessageDialog.showErrorDialog("Can't open project", "The game needs to be built first before its output can be modified in VS Code.");
			}
			
			else
			{
				VSCode.openProject(Game.getGame());
			}
		}
		
		else if(s.equals(Actions.getAction("menu.file.haxedevelop.launch")))
		{
			HaxeDevelop.launchWithCalleraEnvironment();
		}
		
		else if(s.equals(Actions.getAction("menu.file.hxcpp.ccache")))
		{
			HXCPP.setup();
		}
		
		else if(s.equals(Actions.getAction("menu.file.advanced.mbs")))
		{
			MBSTools.open();
		}
		
		else if(s.equals(Actions.getAction("menu.file.advanced.blockref")))
		{
			PaletteBlocksGenerator.run();
		}
		
		else if(s.equals(Actions.getAction("sb.help.javadoc")))
		{
			showAPI();
		}
		
		else if(s.equals(Actions.getAction("sb.help.crashcourse")))
		{
			showGettingStarted();
		}
		
		else if(s.equals(Actions.getAction("sb.help.faq")))
		{
			showHelp();
		}
		
		else if(s.equals(Actions.getAction("sb.help.wiki")))
		{
			showHelp();
		}
		
		else if(s.equals(Actions.getAction("sb.help.faq.mobile")))
		{
			showMobileHelp();
		}
		
		else if(s.equals(Actions.getAction("menu.file.signin")))
		{
			showSignIn();
		}
		
		else if(s.equals(Actions.getAction("menu.file.signout")))
		{
			signOut();
		}
		
		else if(s.equals(Actions.getAction("menu.view.nexttab")))
		{
			SW.get().getWorkspace().nextDocument();
		}
		
		else if(s.equals(Actions.getAction("menu.view.prevtab")))
		{
			SW.get().getWorkspace().prevDocument();
		}
		
		else
		{
			log.error("Unknown action: " + s);
		}
	}
	
	/**
	 * Deletes the open game's build output: every entry under .cache except thumbnails, the
	 * generated HX project folder, and the Android build folder named after the game. Commons IO's
	 * deleteDirectory returns quietly when a folder does not exist. An IOException stops the
	 * remaining deletions and is shown in an exception dialog.
	 */
	public static void cleanProject(boolean showConfirmation)
	{
		try
		{
			File cacheDir = new File(Locations.getGamePath(Game.getGame(), ".cache"));
			File generatedGameDir = new File(Locations.getHXProjectDir(Game.getGame()));
			File androidBuildsDir = new File(Session.instance().getAndroidBuildPath(), Game.getGame().getName());
	
			if(cacheDir.exists())
			{
				for(File subCacheDir : cacheDir.listFiles())
				{
					// Skipped so that the thumbnail cache survives a clean.
					if(subCacheDir.getName().equals("thumbnails"))
					{
						continue;
					}
					
					if(subCacheDir.isDirectory())
					{
						FileUtils.deleteDirectory(subCacheDir);
					}
					
					else
					{
						subCacheDir.delete();
					}
				}
			}
			
			FileUtils.deleteDirectory(generatedGameDir);
			FileUtils.deleteDirectory(androidBuildsDir);
			
			if(showConfirmation)
				MessageDialog.showGenericDialog("Project Cleaned", "The cached files were deleted succesfully.");
		}
		
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			ExceptionDialog.showExceptionDialog("Failed to Clean Project", "The cached files could not be deleted.", e);
		}
	}
	
	/**
	 * Works in two phases. A background worker gathers recent logs into tempLogs under the
	 * workspace root; then its callback asks where to save and zips that folder. The callback
	 * deletes tempLogs at its end, but the failure paths return before that, and such a leftover
	 * folder is removed at the start of the next run.
	 */
	public void generateLogs()
	{
		final File logDir = new File(Locations.getLogLocation());
		final String tempDir = Locations.getWorkspaceRoot() + File.separator + "tempLogs";
		final File tempDirFile = new File(tempDir);
		
		CalleraWorker logWriter = new CalleraWorker()
		{
			public Integer doInBackground()
			{
				// A leftover tempLogs from an earlier run is removed so that only this run's files
				// are archived.
				if(tempDirFile.exists())
				{
					FileHelper.delete(tempDirFile);
				}
				
				tempDirFile.mkdir();
				
				for(File f : FileHelper.listFiles(logDir, "log"))
				{
					long time = f.lastModified();
					long currTime = System.currentTimeMillis();
					
					// modified within the last 24 hours
					if((currTime - time) < 86400000)
					{
						// A copy failure is logged and the remaining files are still copied.
						try {
							FileUtils.copyFile(f, new File(tempDir + File.separator + f.getName()));
						} catch (IOException e) {
							App.log.error(e.getMessage(), e);
						}
					}
				}
				
				try
				{
					// The system properties are added as SystemProperties.log next to the copied
					// logs.
					FileHelper.writeStringToFile(tempDir + File.separator + "SystemProperties.log", Util.getSystemProperties());
				}
				
				catch (IOException e)
				{
					App.log.error(e.getMessage(), e);
				}
				
				return 0;
			}
		};
		
		logWriter.setCallback(new AppCallback(this)
		{
			public void callWhenDone(boolean status)
			{
				String zipName = Locations.getLogZipName();
				File file = UI.showSaveFileChooser(zipName);
				
				// A null file means no target was chosen. Nothing is archived, but tempLogs is
				// still deleted below.
				if(file != null)
				{
					file = FileHelper.ensureFileEndsWith(file, ".zip");
					String zipLoc = file.getAbsolutePath();

					try
					{
						// A false result and an IOException both lead to the same error dialog
						// naming the target path, and both return before tempLogs is deleted.
						boolean success = FileHelper.archiveCopyAllTo(tempDir, zipLoc);
						
						if(!success)
						{
							MessageDialog.showErrorDialog(Lang.get("logger.fail"), zipLoc);
							return;
						}
					}
					
					catch (IOException ex)
					{
						App.log.error(ex.getMessage(), ex);
						MessageDialog.showErrorDialog(Lang.get("logger.fail"), zipLoc);
						return;
					}

					MessageDialog.showGenericDialog(Lang.get("logger.success"), zipLoc);
					
					// Only when PREFS_EXPORT_POPUP is set is the new archive selected in the
					// system file browser.
					if(Session.instance().fetchBool(Session.PREFS_EXPORT_POPUP))
					{
						FileHelper.revealInExplorer(zipLoc, RevealAction.SELECT);
					}
				}
				
				FileHelper.delete(tempDirFile);
			}
		});
		
		SW.get().getTaskManager().run(logWriter);
	}
	
	/**
	 * Runs a DirectoryWalker in a worker over the log folder; handleDirectory returning true makes
	 * it descend into every subfolder. Each file whose name does not occur in the current log
	 * file's path is force-deleted, so the log being written is kept.
	 */
	public void cleanLogs()
	{
		SW.get().getTaskManager().run(new CalleraWorker()
		{
			public Integer doInBackground()
			{
				try {
					File logDir = new File(Locations.getLogLocation());
					
					new DirectoryWalker<File>() {
						public void clean(File startDirectory) throws IOException
						{
							List<File> results = new ArrayList<File>();
							walk(startDirectory, results);
						}

						@Override
						protected boolean handleDirectory(File directory, int depth, Collection<File> results)
						{
							return true;
						}
						
						@Override
						protected void handleFile(File file, int depth, Collection<File> results) throws IOException
						{
							if(!Session.instance().getCurrentLogfile().contains(file.getName()))
							{
								// forceDelete throws on failure, which ends the walk. The catch
								// then shows the message, and files not yet visited are left in
								// place.
								FileUtils.forceDelete(file);
								results.add(file);
							}
						}
					}.clean(logDir);

					// Progress is hidden before the success dialog, which is shown from inside the
					// worker.
					SW.get().getTaskManager().hideProgress();
					MessageDialog.showGenericDialog(Lang.get("globals.success"), "The logs were deleted."); 
				}
				catch (IOException ex) {
					MessageDialog.showGenericDialog(Lang.get("globals.error"), ex.getMessage());
					App.log.error(ex.getMessage(), ex);
				}
				
				return 0;
			}
		});
	}
	
	/**
	 * The subscription checks apply only when the launch config's own build type is not TESTING,
	 * while the platform checked is the one in the buildConfig argument. A standalone platform
	 * needs isIndieOrStudio and a mobile one needs isStudio; a platform that is both must pass
	 * both. A failed check returns after the helper has shown its dialog.
	 */
	public void runGenericHX(LaunchConfig launchConfig, BuildConfig buildConfig)
	{
		if(launchConfig.getBuildConfig().type != BuildType.TESTING)
		{
			if(buildConfig.platform.isStandalone())
			{
				if(!isIndieOrStudio())
				{
					return;
				}
			}
			
			if(buildConfig.platform.isMobile())
			{
				if(!isStudio())
				{
					return;
				}
			}
		}
		
		SW.get().getGameBuilders().buildGame(Game.getGame(), launchConfig, buildConfig);
	}

	/**
	 * The expired check comes first, so an expired subscriber sees the renewal notice rather than
	 * an upsell. Otherwise a user without the Flash subscription flag gets the indie upsell.
	 */
	private boolean isIndieOrStudio()
	{
		if(Session.instance().isExpiredSubscriber())
		{
			showExpiredPage();
			return false;
		}
		
		if(!Session.instance().isFlashSubscriber())
		{
			showIndieUpsell();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Same order as isIndieOrStudio, but the iOS subscription flag is required.
	 */
	private boolean isStudio()
	{
		if(Session.instance().isExpiredSubscriber())
		{
			showExpiredPage();
			return false;
		}
		
		if(!Session.instance().isIOSSubscriber())
		{
			showStudioUpsell();
			return false;
		}
		
		return true;
	}
	
	public static void showWebpage(String url)
	{
		log.debug("Opening URL in browser: " + url);
		LaunchBrowser.openExternalURL(url);
	}
	
	public static void showLocalWebpage(String url)
	{
		log.debug("Opening local URL in browser: " + url);
		LaunchBrowser.openLocalURL(url);
	}
	
	public static void showGettingStarted()
	{
		TaskManager.preShowDialog();
		new IntroDialog(SW.get());
		TaskManager.postShowDialog();
	}
	
	public static void showHelp()
	{
		showWebpage("http://www.appvendor.example/help/");
	}
	
	/**
	 * Builds the address from the base help path plus name and a trailing slash; for example,
	 * "crash-course" opens the crash-course page.
	 */
	public static void showHelpPage(String name)
	{
		showWebpage("http://www.appvendor.example/help/view/" + name + "/");
	}
	
	public static void showCrashCourse()
	{
		showHelpPage("crash-course");
	}
	
	public static void showMobileHelp()
	{
		showHelpPage("xcode-ios-troubleshoot");
	}
	
	public static void showAPI()
	{
		showWebpage("http://www.appvendor.example/developers/api/");
	}
	
	/**
	 * page is passed through to CreateNewDialog and may be null, as from the resource-pack menu
	 * entry. With a null dialog result nothing is created.
	 */
	public void createNew(AbstractPage<?> page)
	{
		TaskManager.preShowDialog();
		CreateNewDialog dg = new CreateNewDialog(SW.get(), page);
		TaskManager.postShowDialog();
		
		if(dg.getResult() != null)
		{
			gameCenter.create(dg.getResult(), dg.getSelectedType());
		}
	}
	
	public void createNew()
	{
		createNew(gameCenter.getCurrentPage());
	}
	
	/**
	 * Writes every opened document together with the game through MasterWriter. callback may be
	 * null, as for the plain Save menu entry, and is passed on unchanged.
	 */
	public void saveGame(AppCallback callback)
	{
		MasterWriter.save(SW.get().getWorkspace().getAllOpenedDocuments(), Game.getGame(), SW.get().getWorkspace(), callback);
	}

	/**
	 * On the kit page of the welcome center the new-kit dialog is used, otherwise the new-game
	 * dialog. welcomeCenter is null after forceWelcomeCenterToClose, and then only an error dialog
	 * is shown.
	 */
	public void showNewGameDialog()
	{
		TaskManager.preShowDialog();
		if(welcomeCenter != null)
		{
			if(!welcomeCenter.isOnKitPage())
			{
				int result = GamePropertiesDialog.showNewGameDialog(SW.get());
				
				if(result == 2)
				{
					TaskManager.postShowDialog();
				}
			}
			
			else
			{
				int result = GamePropertiesDialog.showNewKitDialog(SW.get());
				
				if(result == 2)
				{
					TaskManager.postShowDialog();
				}
			}
		}
		
		else
		{
			MessageDialog.showErrorDialog(Lang.get("dg.game.new.error"), Lang.get("dg.game.new.error.game.open"));
		}
	}
	
	public void showGameSettings(String startPage)
	{
		TaskManager.preShowDialog();
		GameSettingsDialog.showGameSettings(SW.get(), startPage);
		TaskManager.postShowDialog();
	}
	
	public void tryOpenGame(String gameName)
	{
		SW.get().getTaskManager().run(new OpenGameTask(gameName));
	}
	
	/**
	 * Looks among the running tasks for an OpenResourceTask loading this exact object; it compares
	 * references with ==, not equals.
	 */
	public boolean isOpeningResource(AbstractResource toLoad)
	{
		return SW.get().getTaskManager().hasRunningTask((task) -> (task instanceof OpenResourceTask) && ((OpenResourceTask) task).getResourceToLoad() == toLoad);
	}
	
	public void tryOpenResource(AbstractResource toLoad, boolean isNew)
	{
		SW.get().getTaskManager().run(new OpenResourceTask(SW.get().getWorkspace(), toLoad, isNew));
	}
	
	public void tryOpenResource(AbstractResource toLoad, boolean isNew, AppCallback callback)
	{
		SW.get().getTaskManager().run(new OpenResourceTask(callback, SW.get().getWorkspace(), toLoad, isNew));
	}
	
	/**
	 * Returns false only when the user cancels the prompt. With no game open, the callback runs at
	 * once with true; with autosave on, the game is saved without asking. Yes saves, and No runs
	 * the callback with true without saving.
	 */
	public boolean trySaveGame(final AppCallback callback, String smallText)
	{
		if(Game.noGameOpened())
		{
			if(callback != null)
			{
				callback.callWhenDone(true);
			}
			
			return true;
		}
		
		if(Session.instance().fetchBool(Session.PREFS_AUTOSAVE))
		{
			saveGame(callback);
			return true;
		}
		
		UI.Choice result = UI.showYesNoCancelPrompt(
			Lang.getAbbreviated("globals.confirmgame", new String[]{Game.getGame().getName()}),
			smallText,
			Lang.get("globals.save"),
			Lang.get("globals.nosave"),
			Lang.get("globals.cancel"));
		
		if(result == UI.Choice.YES)
		{
			saveGame(callback);
			return true;
		}
		
		else if(result == UI.Choice.NO)
		{
			callback.callWhenDone(true);
			return true;
		}
		
		else
		{
			return false;
		}
	}
	
	/**
	 * Yes saves with a GameClosedCallback, No calls the same callback directly with true, and
	 * Cancel leaves the game open.
	 */
	public void promptToCloseGame()
	{
		final GameClosedCallback callback = new GameClosedCallback(this);
		TaskManager.preShowDialog();
		
		UI.Choice result = UI.showYesNoCancelPrompt(
				Lang.get("globals.confirmgameclose"),
				Lang.get("globals.confirmchanges.lost"),
				Lang.get("globals.save"),
				Lang.get("globals.nosave"),
				Lang.get("globals.cancel"));
		
		if(result == UI.Choice.YES)
		{
			saveGame(callback);
		}
		
		else if(result == UI.Choice.NO)
		{
			callback.callWhenDone(true);
		}
		
		TaskManager.postShowDialog();
	}

	/**
	 * Crushing runs on the calling thread only after the user confirms, and the success message
	 * follows it.
	 */
	public void cleanupUnusedFiles()
	{
		Game game = Game.getGame();
		
		UI.Choice choice = UI.showYesCancelPrompt(
				Lang.getAbbreviated("crusher.prompt", new String[]{game.getName()}),
				Lang.get("crusher.prompt.i"),
				Lang.get("globals.continue"),
				Lang.get("globals.nocontinue"));
		
		if(choice == UI.Choice.YES)
		{
			GameCrusher.crushGame(game);
			MessageDialog.showGenericDialog("", Lang.get("crusher.success"));
		}
	}
	
	/**
	 * Switches between game and kit. The kit attribute on game.xml's root is set, game.xml is
	 * rewritten and the game is saved. Game to kit also writes the kit file. Kit to game first
	 * deletes kit.xml, and if that fails nothing else changes and an error message is shown. An
	 * IOException is only logged.
	 */
	public void convertKit()
	{
		Game game = Game.getGame();
		boolean isKit = game.isKit();
		
		String msg = isKit ? 
			Lang.getAbbreviated("globals.confirmkittogame", new String[]{game.getName()}) :
			Lang.getAbbreviated("globals.confirmgametokit", new String[]{game.getName()});
			
		UI.Choice choice = UI.showYesCancelPrompt(
				msg,
				"",
				Lang.get("globals.continue"),
				Lang.get("globals.cancel"));
		
		if(choice == UI.Choice.YES)
		{
			try
			{
				File gameXML = new File(Locations.getCurrentGameLocation() + "game.xml");
				String msg2 = "";
				Document doc = FileHelper.readXMLFromFile(gameXML);
				Element element = doc.getDocumentElement();
				
				if(!isKit)
				{
					element.setAttribute("kit", "true");
					KitFileWriter.write(game);
					game.setKit(true);
					
					msg2 = Lang.get("globals.success.gametokit", game.getName());
					
					FileHelper.writeXMLToFile(doc, gameXML);

					saveGame(null);
				}
				
				else
				{
					boolean deleted = FileHelper.delete(new File(Locations.getCurrentGameLocation(), "kit.xml"));
					
					if(deleted)
					{
						element.setAttribute("kit", "false");
						game.setKit(false);
						
						msg2 = Lang.get("globals.success.kittogame", game.getName());
						
						FileHelper.writeXMLToFile(doc, gameXML);

						saveGame(null);
					}
					
					else
					{
						msg2 = Lang.get("errors.save.kittogame", game.getName());
					}
				}
				
				// The menu label follows the resulting state: a kit is offered conversion to a
				// game, and a game conversion to a kit.
				if(game.isKit())
				{
					SW.get().getMenu().convertKitText(Lang.get("menu.file.kittogame"));
				}
				
				else
				{
					SW.get().getMenu().convertKitText(Lang.get("menu.file.gametokit"));
				}
				
				MessageDialog.showGenericDialog("", msg2);
			}
			
			catch (IOException e)
			{
				log.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Reloads the currently open document. The first time, the user
	 * is asked to confirm.
	 */
	public void reloadCurrentDocument()
	{
		if(Game.noGameOpened())
		{
			return;
		}
		
		// The flag is set before the prompt, so the confirmation appears once even if the user
		// cancels; later reloads happen directly. The flag is put here but not saved.
		if(!Session.instance().fetchBool(Session.RELOAD_FIRST_TIME))
		{
			Session.instance().put(Session.RELOAD_FIRST_TIME, true);
			
			UI.Choice c = UI.showYesCancelPrompt(
				Lang.get("globals.reload.title"), 
				Lang.get("globals.reload.msg"), 
				Lang.get("globals.reload.yes"), 
				Lang.get("globals.reload.no"));
		
			if(c == UI.Choice.YES)
			{
				SW.get().getWorkspace().reloadCurrentDocument();
			}
		}
		
		else 
		{
			SW.get().getWorkspace().reloadCurrentDocument();
		}
	}
	
	/**
	 * Closes in this order: workspace reset and all documents closed, game center removed,
	 * registries, definitions and settings cleared, game unloaded and cleared as current, and
	 * finally the welcome center shown.
	 */
	public void closeGame()
	{
		if(Game.getGame() == null)
		{
			return;
		}
		
		SW.get().getWorkspace().reset();
		// Force-close is on only around closeAll and switched off right after, so later closes
		// behave normally.
		SW.get().getWorkspace().setForceClose(true);
		SW.get().getWorkspace().closeAll();
		SW.get().getWorkspace().setForceClose(false);
		
		forceGameCenterToClose();
		
		SW.get().getBlockListRegister().unregisterAllProviders();
		Definitions.closedGame();
		SW.get().getGameSettingsDialog().reset();
		Actions.gameClosed(true);
		SW.get().getExtensionManager().setGame(null);
		FileMonitor.dispose();
		
		// unload runs before the current game is set to null, while Game.getGame() still returns
		// it. Clearing it first also lets showWelcomeCenter add its tab.
		Game.getGame().unload();
		Game.setCurrentGame(null);
		
		GameControllerWindow.close();
		
		SW.get().getEngineExtensionManager().removeDefinitionsForExtensions();
		SW.get().closeFavorites();
		
		//extra cleanup
		GameImageWriter.clearCache();
		
		showWelcomeCenter();
		
		SW.get().setAppTitle("");
		SW.get().repaint();
	}
	
	/**
	 * Renames by saving. If the dialog returns the current name, nothing happens; if another game
	 * already has the new name, the user must confirm replacing it. The old and new names go to a
	 * GameSettingsCallback passed to saveGame.
	 */
	public void saveAs()
	{
		TaskManager.preShowDialog();
		String newName = RenameGameDialog.show(SW.get(), Game.getGame().getName());
		TaskManager.postShowDialog();
		
		if(!newName.equals(Game.getGame().getName()))
		{
			if(new GameListModel(true).contains(newName))
			{
				UI.Choice choice = UI.showYesCancelPrompt(Lang.getAbbreviated("globals.replace.game", new String[]{newName}), "");
				
				if(choice != UI.Choice.YES)
				{
					return;
				}
			}
			
			GameSettingsCallback callback = new GameSettingsCallback (
				this,
				null,
				Game.getGame().getName(),
				newName,
				true);
			
			saveGame(callback);
		}
	}
	
	/**
	 * Passes true, the same flag appStarting uses for silent authentication.
	 */
	public void showSignIn()
	{
		SW.get().getTaskManager().run(new AuthenticateTask(SW.get().getTaskManager(), true));
	}
	
	/**
	 * Deletes auth.txt from the prefs folder and stores "a" as username and password, the username
	 * appStarting treats as signed out. It clears both subscription cache flags, saves, and then
	 * goes through appClosing.
	 */
	public void signOut()
	{
		FileHelper.delete(new File(Locations.getPrefsDirectory() + "/auth.txt"));
		Session.instance().put(Session.USERNAME, "a");
		Session.instance().put(Session.PASSWORD, "a");
		Session.instance().put(Session.FLASH_CACHE, false);
		Session.instance().put(Session.IOS_CACHE, false);
		Session.instance().save();
		
		MessageDialog.showGenericDialog(Lang.get("signout.prompt"), Lang.get("signout.prompt.i"));
		appClosing();
	}
	
	/**
	 * Accepts only events from an SAction whose type is one of these six; anything else returns
	 * false.
	 */
	public boolean accepts(ActionEvent e)
	{
		if(e.getSource() instanceof SAction)
		{
			String type = ((SAction) e.getSource()).getType();
			return type.equals("menu.file")
				|| type.equals("menu.gameedit")
				|| type.equals("menu.game")
				|| type.equals("menu.window")
				|| type.equals("menu.scene")
                        	|| type.equals("menu.help");
		}
		
		else
		{
			return false;
		}
	}

	//			//
	//	OTHER	//
	//			//
	
	private static void tryUpdate()
	{
			// The update action only explains the manual process in a dialog, then opens the
			// download page.
			MessageDialog.showGenericDialog(
				"How to Update",  
				"Download and install the latest version of the software from appvendor.example.");
				
			showWebpage("http://www.appvendor.example/download/");
	}
	
	private void tryUpdateLanguage()
	{
		// Offers to save first; UpdateLanguageCallback is passed on unless the prompt is
		// cancelled.
		trySaveGame(new UpdateLanguageCallback(this), Lang.get("globals.confirmupdate"));
	}
	
	public void doUpdateLanguage()
	{
		SW.get().getTaskManager().run(new UpdateLanguageTask());
	}
	
	/**
	 * Shows the forge tab on first use. Because showForgeCenter returns early when the forge
	 * capability is off, this can still return null.
	 */
	public ForgeCenter getForgeCenter()
	{
		if(forgeCenter == null)
		{
			showForgeCenter(false);
		}
		
		return forgeCenter;
	}
	
	/* Opens the ForgeCenter tab, creating it if needed. */
	public void showForgeCenter(boolean startAtHome)
	{
		if(!AppCapabilities.get().forgeEnabled())
		{
			return;
		}
		
		Workspace w = SW.get().getWorkspace();
		
		// An existing ForgeCenter is reused when only its tab was closed, and a new one is built
		// only when the field is null. startAtHome therefore affects only newly built instances.
		if(forgeCenter == null || !w.isDocumentOpened(Lang.get("forgecenter.title")))
		{
			if(forgeCenter == null)
			{
				forgeCenter = new ForgeCenter(startAtHome);
			}
			
			w.addNormalTab(forgeCenter, Lang.get("forgecenter.title"), -1);
		}
		
		w.setActiveDocument(Lang.get("forgecenter.title"));
	}
	
	public void forceForgeCenterToClose()
	{
		if(forgeCenter != null)
		{
			Workspace w = SW.get().getWorkspace();
			forgeCenter.setVisible(false);
			// Nulling the field makes the next show build a fresh instance.
			forgeCenter = null;
			
			w.closeSingleDocument(Lang.get("forgecenter.title"));
		}
	}
	
	public void forceForgeCenterToRefresh()
	{
		if(forgeCenter != null)
		{
			// The URL is read before forceForgeCenterToClose nulls the field; the new instance
			// then navigates back to it.
			String URL = forgeCenter.getCurrentURL();
			forceForgeCenterToClose();
			forgeCenter = new ForgeCenter(false);
			SW.get().getWorkspace().addNormalTab(forgeCenter, Lang.get("forgecenter.title"), -1);
			forgeCenter.switchToPage(URL);
		}
	}
	
	/**
	 * Unlike the forge center, a new GameCenter is built whenever its tab is missing. Each time,
	 * the sandbox build code and the temp game folder are deleted.
	 */
	public void showGameCenter()
	{
		Workspace w = SW.get().getWorkspace();
		
		if(gameCenter == null || !w.isDocumentOpened(Lang.get("gamecenter.title")))
		{
			gameCenter = new GameCenter();
			w.addUncloseableTab(gameCenter, Lang.get("gamecenter.title"));
			FileHelper.delete(new File(Locations.getSandboxLocation() + "/build/code/"));
			FileHelper.delete(new File(Locations.getTempGameLocation()));
		}
		
		w.setActiveDocument(Lang.get("gamecenter.title"));
	}
	
	public void forceGameCenterToClose()
	{
		if(gameCenter != null)
		{
			Workspace w = SW.get().getWorkspace();
			gameCenter.setVisible(false);
			gameCenter = null;
			// The tab was added as uncloseable, so it is made closable before closeSingleDocument
			// removes it.
			w.getDocument(Lang.get("gamecenter.title")).setClosable(true);
			
			w.closeSingleDocument(Lang.get("gamecenter.title"));
		}
	}
	
	/**
	 * Creates the Welcome Center.
	 */
	private void showWelcomeCenter()
	{
		// A new WelcomeCenter replaces the field on every call, even when a game is open and no
		// tab is added.
		welcomeCenter = new WelcomeCenter();
		
		//Only show the Welcome Center if still on the start screen
		if(Game.noGameOpened())
		{
			SW.get().getWorkspace().addUncloseableTab(welcomeCenter, Lang.get("welcome.tabtitle"));
			welcomeCenter.setupFocus();
		}
	}
	
	public void forceWelcomeCenterToClose()
	{
		if(welcomeCenter != null)
		{
			welcomeCenter.setVisible(false);
			welcomeCenter = null;
			// The game item renderer cache is cleared along with the panel.
			GameItemRenderer.clearCache();
			SW.get().getWorkspace().getDocument(Lang.get("welcome.tabtitle")).setClosable(true);
			SW.get().getWorkspace().closeSingleDocument(Lang.get("welcome.tabtitle"));
		}
	}
	
	public void refreshWelcomeCenter()
	{
		if(welcomeCenter != null)
		{
			welcomeCenter.refreshGameList();
			welcomeCenter.refreshKitList();
		}
	}

	/**
	 * Deletes the session temp path and cleans up the extension repository manager. It then calls
	 * System.exit(0), so it never returns.
	 */
	public static void exit()
	{
		log.debug("Destroying Temporary Sandbox.");
		FileHelper.delete(new File(Session.instance().getTempPath()));

		SW.get().getExtensionRepositoryManager().cleanup();

		System.exit(0);
	}
	
	/**
	 * Starts a new instance with a platform-specific command relative to the working directory (an
	 * app bundle on macOS, an executable on Windows, a jar elsewhere), then exits. If exec throws,
	 * the error is logged and the current process keeps running.
	 */
	public static void restart()
	{
		try
		{
            if (Util.isMacOSX())
		    {
			    Runtime.getRuntime().exec("open Callera.app");
		    }
            else if (Util.isWindows())
            {
                Runtime.getRuntime().exec("Callera.exe");
            }
            else
            {
                Runtime.getRuntime().exec("java -jar ./sw.jar");
            }
            
			exit();
		}
		
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}

	public static void showCallDialog()
	{
		TaskManager.preShowDialog();
		new CallDialog();
		TaskManager.postShowDialog();
	}
	
	public static void showPrefs()
	{
		TaskManager.preShowDialog();
		// Reaches the instance through SW.get().getApp(), which lets this method be static while
		// using the lazily created dialog.
		SW.get().getApp().getPreferencesDialog().display();
		TaskManager.postShowDialog();
	}
	
	public static void showAbout()
	{
		TaskManager.preShowDialog();
		try {
			Splash.displaySplash(Loader.getResource("res/global/splash.png"));
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		TaskManager.postShowDialog();
	}
	
	public static void showAndroidTips()
	{
		// Shown only while ONCE_ANDROID_DEVICE is true. The same key is handed to
		// GenericImageDialog, and a resource load failure is only logged.
		if(Session.instance().fetchBool(Session.ONCE_ANDROID_DEVICE))
		{
			try 
			{
				new GenericImageDialog(
					Lang.get("build.hx.android.tips"),
					Loader.getResourceAsByteArray("res/mobile/test-on-android.png"),
					530, 422,
					new Color(4802889),
					Session.ONCE_ANDROID_DEVICE, 
					"http://www.appvendor.example/help/view/setup-android", 
					false);
			} 
			
			catch (IOException e)
			{
				log.error(e.getMessage(), e);
			}
		}
	}	
	
	public static void showUpsellPage()
	{
		// Any subscriber is sent to the upgrade page, and everyone else to the general pricing
		// page.
		if(Session.instance().isSomeKindOfSubscriber())
		{
			showWebpage("http://www.appvendor.example/pricing/upgrade/");
		}
		
		else
		{
			showWebpage("http://www.appvendor.example/pricing/");
		}
	}
	
	public static void showExpiredPage()
	{
		// Reached from both subscription checks when the subscription has expired. It shows the
		// notice and then opens the renewal page.
		MessageDialog.showGenericDialog(
			"Renewal Notice", 
			"Your Callera subscription has expired. Please renew to use this feature. If you think this is a mistake, please contact us.");
		
		showWebpage("http://www.appvendor.example/pricing/renew/");
	}
	
	public static void showIndieUpsell()
	{
		// Both upsell dialogs share this form and differ only in image and once-only key. The
		// destination depends on subscriber status, and a resource load failure is only logged.
		try
		{
			new GenericImageDialog
			(
				"",
				Loader.getResourceAsByteArray("res/global/callera-pro-upsell.png"),
				480, 380,
				Theme.DIALOG_BORDER,
				Session.ONCE_PRO_UPSELL, 
				Session.instance().isSomeKindOfSubscriber() ? "http://www.appvendor.example/pricing/upgrade/" : "http://www.appvendor.example/pricing/",
				true
			);
		}
		
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}
	
	public static void showStudioUpsell()
	{
		try
		{
			new GenericImageDialog
			(
				"",
				Loader.getResourceAsByteArray("res/global/ios-pro-upsell.png"),
				480, 380,
				Theme.DIALOG_BORDER,
				Session.ONCE_IOS_UPSELL, 
				Session.instance().isSomeKindOfSubscriber() ? "http://www.appvendor.example/pricing/upgrade/" : "http://www.appvendor.example/pricing/",
				true
			);
		}
		
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}
}
