/*
 * Builds and owns the single main editor window together with the application-wide services that
 * other code reaches through get() and its accessors. Startup is split across the Swing event
 * thread: main stores the splash and queues a task that first runs init (look and feel, UIManager
 * defaults, startup checks), then constructs the frame and its managers, then runs showWindow's
 * fixed sequence, which ends by making the frame visible. Once running, the frame routes files and
 * HTML snippets dropped on it, or picked with importResource, into the open game. They go into the
 * active actor, sound or snippet editor, or become new resources under a name no other resource,
 * scene or snippet uses. Shared mutable state includes the opened game, lazily built favorites
 * managers, the game settings dialog and eight per-resource icon caches.
 */
package callera.sw;

import com.explodingpixels.macwidgets.IAppWidgetFactory;
import com.explodingpixels.macwidgets.MacUtils;
import com.jidesoft.plaf.LookAndFeelFactory;
import com.jidesoft.swing.JideSwingUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.plaf.InsetsUIResource;

import misc.MacHandler;
import misc.ModifierTracker;
import misc.Version;
import misc.comp.FileDrop;
import misc.gfx.GraphicsUtilities;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.io.IOHelper;
import callera.core.lib.io.ResourceImporter;
import callera.core.lib.io.read.ActorTypeReader;
import callera.core.lib.io.read.SoundReader;
import callera.core.lib.scene.SceneModel;
import callera.sw.actions.ActionManager;
import callera.sw.actions.Actions;
import callera.sw.actions.AnimationManager;
import callera.sw.app.App;
import callera.sw.app.ApplicationToolbar;
import callera.sw.app.ExtensionManager;
import callera.sw.app.Menu;
import callera.sw.app.Platform;
import callera.sw.app.TaskManager;
import callera.sw.app.center.AbstractPage;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.app.doc.Workspace;
import callera.sw.app.gamecontroller.GameInterfaceServer;
import callera.sw.app.issues.Issues;
import callera.sw.app.lists.AbstractList;
import callera.sw.app.lists.game.GameListModel;
import callera.sw.app.lists.game.KitListModel;
import callera.sw.app.modes.AppCapabilities;
import callera.sw.app.tasks.ImportGameTask;
import callera.sw.app.tasks.SoundImportTask;
import callera.sw.app.tasks.buildgame.AndroidGameBuilder;
import callera.sw.app.tasks.buildgame.CppiaGameBuilder;
import callera.sw.app.tasks.buildgame.FlashGameBuilder;
import callera.sw.app.tasks.buildgame.GameBuilders;
import callera.sw.app.tasks.buildgame.HTML5GameBuilder;
import callera.sw.app.tasks.buildgame.IosGameBuilder;
import callera.sw.app.tasks.buildgame.StandaloneGameBuilder;
import callera.sw.editors.actor.ActorTab;
import callera.sw.editors.actor.appearance.AppearancePage;
import callera.sw.editors.actor.appearance.ImageSelection;
import callera.sw.editors.animation.AnimationEditor;
import callera.sw.editors.game.GameSettingsDialog;
import callera.sw.editors.game.advanced.EngineExtension;
import callera.sw.editors.game.advanced.EngineExtensionManager;
import callera.sw.editors.scene.GlobalKeyDispatcher;
import callera.sw.editors.scene.MenuAcceleratorBypass;
import callera.sw.editors.snippet.CodeSnippetPreviewDialog;
import callera.sw.editors.snippet.CodeSnippetViewer;
import callera.sw.editors.snippet.SnippetDesignTab;
import callera.sw.editors.snippet.designer.EventListingRegister;
import callera.sw.editors.snippet.designer.dnd.BlockDragManager;
import callera.sw.editors.snippet.designer.palette.FavoriteManager;
import callera.sw.editors.snippet.designer.palette.tree.BlockListRegister;
import callera.sw.editors.snippet.designer.search.BlockFinder;
import callera.sw.editors.sound.SoundPage;
import callera.sw.editors.sound.SoundTab;
import callera.sw.ext.ExtensionDependencyManager;
import callera.sw.ext.ExtensionWrapper;
import callera.sw.ext.net.ExtensionRepository;
import callera.sw.ext.net.ExtensionRepositoryBrowser;
import callera.sw.ext.net.ExtensionRepositoryManager;
import callera.sw.ext.net.ExtensionType;
import callera.sw.ext.net.NetExtension;
import callera.sw.io.read.BackgroundReader;
import callera.sw.io.read.CustomBlockReader;
import callera.sw.io.read.FontReader;
import callera.sw.io.read.SpriteReader;
import callera.sw.io.read.TilesetReader;
import callera.sw.io.write.resource.ActorTypeWriter;
import callera.sw.io.write.resource.BackgroundWriter;
import callera.sw.io.write.resource.CustomBlockWriter;
import callera.sw.io.write.resource.FontWriter;
import callera.sw.io.write.resource.SoundWriter;
import callera.sw.io.write.resource.SpriteWriter;
import callera.sw.io.write.resource.TilesetWriter;
import callera.sw.lnf.AluminumJideTabbedPaneUI;
import callera.sw.lnf.CalleraPainter;
import callera.sw.lnf.SynthBorderlessScrollPaneUI;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.prefs.runconfigs.LaunchConfigurations;
import callera.sw.util.FileHelper;
import callera.sw.util.Fonts;
import callera.sw.util.JIDE;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.NotifierHashMap;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.VerificationHelper;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.gfx.ImageUtil;
import callera.sw.util.platform.DeviceManager;
import callera.sw.util.platform.XCode;

/**
 * User interface singleton.
 * 
 * TODO refactoring
 * TODO remove dependency on class App completely.
 * TODO make App component of SW
 */
@SuppressWarnings("unchecked")
public final class SW extends JFrame
{	
	private static final Logger log = Logger.getLogger(SW.class);
	/**
	 * Shared language pack; every user-facing string looked up by key in this class goes through
	 * it.
	 */
	private static final LanguagePack lang = LanguagePack.get(); 
		
	/**
	 * Set by main before anything else runs, read by initLNF, and disposed and cleared at the end
	 * of finalizeWindow, so init and showWindow depend on main having stored it first.
	 */
	private static Splash splash;
	
	/**
	 * Created lazily by get() and never replaced afterwards.
	 */
	private static SW instance;
	/**
	 * True only while the constructor runs, so a get() call made from inside construction can be
	 * detected instead of building a second frame.
	 */
	private static boolean initializing = false;
	
	/**
	 * Build number text from parseVersion, either a plain integer such as "123" or "Unknown";
	 * never null once the constructor has run.
	 */
	private final String version;
	private final App app;
	private final AppCapabilities appCapabilities;
	private final ActionManager actionManager;
	private final Actions actions;
	private final AnimationManager animationManager;
	private final BlockDragManager blockDragManager;
	private final BlockFinder blockFinder;
	private final BlockListRegister blockListRegister;
	private final CodeSnippetPreviewDialog codeSnippetPreviewDialog;
	private final DeviceManager deviceManager;
	private final ExtensionManager extensionManager;
	private final EngineExtensionManager engineExtensionManager;
	private final ExtensionDependencyManager extensionDependencyManager;
	private final ExtensionRepositoryManager extensionRepositoryManager;
	private final EventListingRegister eventListingRegister;
	private final Fonts fonts;
	private final GameBuilders gameBuilders;
	private final GameInterfaceServer gameInterfaceServer;
	private final GlobalKeyDispatcher globalKeyDispatcher;
	private final Issues issues;
	private final LaunchConfigurations launchConfigurations;
	private final MenuAcceleratorBypass menuAcceleratorBypass;
	private final MacHandler macHandler;
	private final ResourceImporter resourceImporter;
	private final TaskManager taskManager;
	private final UncaughtExceptionHandler uncaughtExceptionHandler;
	private final Workspace workspace;
	
	/**
	 * The three favorites managers start null, are built together by loadFavorites and are cleared
	 * together by closeFavorites.
	 */
	private FavoriteManager gameFavs;
	private FavoriteManager globalFavs;
	private FavoriteManager pickerFavs;
	private Menu menu;
	private ApplicationToolbar toolbar;
	/**
	 * Image-to-icon cache that this class only creates and hands out through getImageIconCache.
	 */
	private final Map<Image, ImageIcon> imageIconCache;
	/**
	 * Null means no game is open; the drop handlers and dropSound test this first and either
	 * return or take the game-import path.
	 */
	private Game openedGame;
	private GameSettingsDialog gameSettingsDialog;                    // TODO game settings dialog instance is shared between games!
	
	// Window sizes for different screen resolutions of laptops and desktops.
    private static final int WIDTH_SM = 1024;
    /**
     * The small pair is used only when the screen is shorter than HEIGHT, and then it also
     * replaces the minimum size set in initUI.
     */
    private static final int HEIGHT_SM = 600;
	/**
	 * WIDTH by HEIGHT is both the minimum frame size from initUI and the size chosen for screens
	 * narrower than WIDTH2.
	 */
	private static final int WIDTH = 1024;
	private static final int HEIGHT = 700;
	/**
	 * Chosen when the screen is at least WIDTH2 wide but narrower than WIDTH2 + 160, that is 1280
	 * to 1439 pixels.
	 */
	private static final int WIDTH2 = 1280;
	private static final int HEIGHT2 = 750;
	/**
	 * Chosen for screens 1440 pixels wide or more that are at least HEIGHT tall.
	 */
	private static final int WIDTH3 = 1360;
	private static final int HEIGHT3 = 820;



	// general entry point for application
	// ideally this is as lightweight as possible 
	public static void main (Splash s)
	{
		splash = s;
		
		// The runnable runs later on the Swing event thread, so main returns at once and all
		// look-and-feel setup, construction and window building happen on that one thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// init goes first so the look and feel and UIManager defaults it installs are in
				// place before the frame and its components are created by get().
				init();
				
				SW sw = SW.get();
				sw.showWindow();
			}
		});
	}
	
	
	/** The main UI singleton. */
	public static SW get()
	{
		if(instance == null)
		{
			// Reaching here means code run by the constructor called get() again; throwing stops
			// the recursion instead of constructing a second frame.
			if(initializing)
			   throw new RuntimeException("Already initializing Callera. Remove circular dependencies.");
			
			// If the constructor throws, this flag stays true and instance stays null, so every
			// later get() call throws the exception above.
			initializing = true;
			
			instance = new SW();
			
			initializing = false;
		}
		
		return instance;
	}
	
	
	/** Whether the main UI singleton has been created. */
	public static boolean isInitialized()
	{
		// Lets callers test for the frame without triggering its construction, which get() would
		// do.
		return instance != null;
	}


    private static void init()
	{
		log.info("Initializing Callera.");
		
		// The returned toolkit is not kept; the call only makes AWT load its default toolkit
		// before the look-and-feel work.
		Toolkit.getDefaultToolkit();

		JIDE.verify();
		
		// Order matters: the splash message is shown, then customizeSwing installs the look and
		// feel and defaults, and only then can startUpChecks show dialogs, which are therefore
		// built with those settings.
		initLNF();
		customizeSwing();
		startUpChecks();
	}
	
	
	/**
	 * No check here returns early or throws; each failed check shows its dialog and the method
	 * carries on with the next one.
	 */
	private static void startUpChecks()
	{
		//Check Write Access
		File workspace = new File(Locations.getWorkspaceRoot());
		// The workspace root must be both readable and writable.
		if(!FileHelper.checkDirectoryReadWritePermissions(workspace))
		{
			MessageDialog.showGenericDialog
			(
				"Insufficient Workspace Permissions",
				"You do not have write permissions for your current workspace: " + workspace,
				Util.isWindows() ? "Change your workspace in the preferences, or run Callera as administrator." : "Change your workspace in the preferences, or make sure that you have sufficient permissions."
			);
		}
		
		//Check Read Access
		File prefs = new File(Locations.getPrefsLocation());
		// The main preference file only needs to be readable; the dialog reuses the workspace
		// title and advice text.
		if(!FileHelper.checkFileReadPermissions(prefs))
		{
			MessageDialog.showGenericDialog
			(
				"Insufficient Workspace Permissions",
				"You do not have read permissions for your main preference file: " + prefs,
				Util.isWindows() ? "Change your workspace in the preferences, or run Callera as administrator." : "Change your workspace in the preferences, or make sure that you have sufficient permissions."
			);
		}
		
		//Build Sandbox
		new File(Locations.getSandboxLocation()).mkdir();
		// Each mkdir creates one level only, so the sandbox folder from the line above must exist
		// before test, and test before test/res; an already existing folder just makes mkdir
		// return false.
		new File(Locations.getSandboxLocation() + "/test").mkdir();
		new File(Locations.getSandboxLocation() + "/test/res").mkdir();
		
		//Check Current OS
		if(Util.isMacOSX() && (Util.OS_VERSION.startsWith("10.5") || Util.OS_VERSION.startsWith("10.6") || Util.OS_VERSION.startsWith("10.7")))
		{
			// The version test is a plain prefix match on OS_VERSION, so "10.7.5" triggers this
			// dialog while "10.8" or "10.10" do not.
			MessageDialog.showGenericDialog
			(
				"Unsupported OS",
				"Mac OS X 10.5 - 10.7 are unsupported.",
				"Callera requires Mac OS X 10.8 or higher to operate. Please upgrade your Mac."
			);
		}
		
		// Either file being present raises the warning: an hxlibc entry under the Haxe library
		// folder, or Xml.hx under haxe/std/flash/_std in the platform folder.
		if(new File(Locations.HAXE_LIB_FOLDER + "hxlibc").exists() || new File(Locations.getPath(Locations.PLAF_FOLDER, "haxe", "std", "flash", "_std", "Xml.hx")).exists())
		{
			MessageDialog.showGenericDialog
			(
				"Dirty Installation",
				"You seem to have installed Callera 3.3 or later in the same folder as a previous version. ",
				"Engine files from the old version can prevent Callera from working properly. Either install Callera to a new folder or delete the existing folder and reinstall."
			);
		}

		if(Util.isMacOSX())
		{
			XCode.detectXcode();
		}
		else
		{			
			XCode.loadVersions();
		}
	}

	
	private static void initLNF()
	{
		splash.setMessage(lang.get("load.lnf"));

		UIManager.getInstalledLookAndFeels();
	}
	
	
	private static void customizeSwing()
	{
		if(Util.isMacOSX())
		{
			// These Apple properties are read by AWT when windows and menu bars are created, which
			// is why they are set here, before the frame exists.
			System.setProperty("apple.awt.textantialiasing", "true");
			System.setProperty("apple.awt.antialiasing", "true");
			
			System.setProperty("com.apple.macos.useScreenMenuBar", "true");
			System.setProperty("apple.laf.useScreenMenuBar", "true");
			System.setProperty("apple.awt.showGrowBox", "true");	
		}
		
		// Off macOS this installs the default look and feel and the JIDE extension before the
		// tabbed-pane UI class and the other keys below are put.
		loadXerto();		

		// Maps the JideTabbedPaneUI key to the custom UI class name, so JIDE tabbed panes created
		// afterwards are drawn by AluminumJideTabbedPaneUI.
		UIManager.getDefaults().put("JideTabbedPaneUI", AluminumJideTabbedPaneUI.class.getName());

		if (!Util.isMacOSX() && !Util.isJava6orNewer())
			System.setProperty("swing.aatext", "true");
		
		// These keys apply on every platform; the platform branches further down put some of them
		// again, for example JideTabbedPane.border and contentBorderInsets on macOS, and the later
		// put wins.
		UIManager.put("JideSplitPane.dividerSize", 8);
		UIManager.put("JideTabbedPane.fixedStyleRectSize", 110);
		UIManager.put("JideTabbedPane.iconTextGap", 0);
		UIManager.put("JideTabbedPane.border", BorderFactory.createEmptyBorder(0, 0, 0, 0));
		
		UIManager.put("JideTabbedPane.tabAreaBackground", Theme.BG_COLOR);
		UIManager.put("JideTabbedPane.background", Theme.BG_COLOR);
		UIManager.put("JideTabbedPane.foreground", Color.BLACK);
		UIManager.put("JideTabbedPane.light", Theme.BUTTON_BAR_START);
		UIManager.put("JideTabbedPane.highlight", Theme.BUTTON_BAR_START);
		UIManager.put("JideTabbedPane.shadow", Theme.LIGHT_BG_COLOR);
		UIManager.put("JideTabbedPane.darkShadow", Theme.BG_COLOR);
		UIManager.put("JideTabbedPane.tabInsets", new Insets(3, 10, 3, 10));
		UIManager.put("JideTabbedPane.tabAreaInsets", new Insets(0, 0, 0, 0));
		UIManager.put("JideTabbedPane.contentBorderInsets", new Insets(0, 0, 0, 0));
		
		UIManager.put("DockableFrame.background", Theme.BG_COLOR);
		
		UIManager.put("DockableFrameTitlePane.titleAlignment", SwingConstants.LEADING);
		
		UIManager.put("DockableFrame.border", BorderFactory.createEmptyBorder(0, 0, 0, 0));
		UIManager.put("DockableFrameTitlePane.showIcon", Boolean.FALSE);
		
		UIManager.put("ContentContainer.background", Theme.APP_COLOR);

		UIManager.put("ContentContainer.vgap", 5);
		UIManager.put("ContentContainer.hgap", 5);
		
		UIManager.put("Workspace.background", Theme.APP_COLOR);
		UIManager.put("StatusBarItem.border", BorderFactory.createEmptyBorder());
		UIManager.put("FrameContainer.contentBorderInsets", new InsetsUIResource(0, 0, 0, 0));
						
		// On macOS with Java 6 or newer, DockableFrame.titleBorder is put twice and the plain
		// empty border from the inner block is the one that remains.
		if (Util.isMacOSX())
		{
			UIManager.put("DockableFrame.titleBorder", BorderFactory.createEmptyBorder(2, 2, 2, 2));
			
			if (Util.isJava6orNewer())
			{
				UIManager.put("DockableFrameTitlePane.margin", new Insets(1, 8, 0, 0));
				UIManager.put("DockableFrame.titleBorder", BorderFactory.createEmptyBorder());
			}
			
			UIManager.put("DockableFrameTitlePane.font", new Font("Lucida Grande", Font.BOLD, 11));
			UIManager.put("StatusBar.font", new Font("Lucida Grande", Font.PLAIN, 9));
			UIManager.put("JideTabbedPane.font", new Font("Lucida Grande", Font.PLAIN, 11));
			UIManager.put("JideTabbedPane.selectedTabFont", new Font("Lucida Grande", Font.BOLD, 11));
			UIManager.put("JideTabbedPane.border", BorderFactory.createEmptyBorder());
			UIManager.put("JideTabbedPane.contentBorderInsets", new Insets(0,0,0,0));
			UIManager.put("jide.aqua.graphite", Boolean.TRUE);
			
			UIManager.put("DockableFrame.usingMacStandardIcons", Boolean.TRUE);
		}
		else if(Util.isWindows())
		{
			UIManager.put("DockableFrame.titleBorder", BorderFactory.createEmptyBorder(0, 0, 0, 0));
			UIManager.put("DockableFrameTitlePane.margin", new Insets(2, 8, 2, 0));
			UIManager.put("DockableFrame.activeTitleForeground", Color.BLACK);
			UIManager.put("DockableFrame.inactiveTitleForeground", Color.BLACK);	
		
			//TODO: Make this look better
			UIManager.put("DockableFrameTitlePane.font", new Font("Tahoma", Font.BOLD, 11));
			UIManager.put("StatusBar.font", new Font("Tahoma", Font.PLAIN, 11));
			UIManager.put("JideTabbedPane.font", new Font("Tahoma", Font.PLAIN, 11));
			UIManager.put("JideTabbedPane.selectedTabFont", new Font("Tahoma", Font.BOLD, 11));
		}
		else
		{
			UIManager.put("DockableFrame.titleBorder", BorderFactory.createEmptyBorder(0, 0, 0, 0));
			UIManager.put("DockableFrameTitlePane.margin", new Insets(2, 8, 2, 0));
			UIManager.put("DockableFrame.activeTitleForeground", Color.BLACK);
			UIManager.put("DockableFrame.inactiveTitleForeground", Color.BLACK);	
	
			UIManager.put("DockableFrameTitlePane.font", new Font("DejaVu Sans", Font.BOLD, 11));
			UIManager.put("StatusBar.font", new Font("DejaVu Sans", Font.PLAIN, 11));
			UIManager.put("JideTabbedPane.font", new Font("DejaVu Sans", Font.PLAIN, 11));
			UIManager.put("JideTabbedPane.selectedTabFont", new Font("DejaVu Sans", Font.BOLD, 11));

			// Compared by simple class name, so no GTK class has to be referenced here; only under
			// that look and feel is the borderless scroll pane UI installed.
			if(UIManager.getLookAndFeel().getClass().getSimpleName().equals("GTKLookAndFeel"))
			{
				UIManager.put("ScrollPaneUI", SynthBorderlessScrollPaneUI.class.getName());
			}
		}

		UIManager.put("JideSplitPaneDivider.background", Theme.LIGHT_BG_COLOR);
	}
	
	
	private static void loadXerto()
	{
		if (!Util.isMacOSX())
		{
			// Runs only off macOS, so Mac keeps the system look and feel it already has.
			LookAndFeelFactory.installDefaultLookAndFeel();
			LookAndFeelFactory.installJideExtension(4);
			
			if (Util.isWindows())
			{
				UIManager.put("ComboBox.border", BorderFactory.createEmptyBorder());
				UIManager.put("TextField.border", BorderFactory.createEmptyBorder(3, 3, 3, 3));

				//Get rid of painting issues
				UIManager.put("ComboBox.opaque", Boolean.FALSE);
				// UIDefaults treats a null value as removal, so these two puts delete the
				// background keys instead of storing null.
				UIManager.put("ComboBox.background", null);
				UIManager.put("JSlider.opaque", Boolean.FALSE);
				UIManager.put("JSlider.background", null);
			}
		}
		
		// The custom painter is registered on every platform, after any look-and-feel install
		// above.
		UIManager.put("Theme.painter", new CalleraPainter());
	}
	
	
	private SW()
	{
		this.version = parseVersion();
		
		// setAppTitle reads version, which is why version is assigned first; with an empty game
		// name the title holds only the build part.
		setAppTitle("");
		customizeLNF();
		// Turns off ImageIO's disk cache so image streams are buffered in memory rather than in
		// temporary files.
		ImageIO.setUseCache(false);
		
		app = new App();
		appCapabilities = new AppCapabilities();
		actionManager = new ActionManager();
		// The action manager is given the app right after both exist, before any other manager is
		// built.
		actionManager.register(app);
		actions = new Actions();
		animationManager = new AnimationManager();
		blockDragManager = new BlockDragManager();
		blockFinder = new BlockFinder();
		blockListRegister = new BlockListRegister();
		// The preview dialog is owned by this frame and built once with its own viewer.
		codeSnippetPreviewDialog = new CodeSnippetPreviewDialog(this, new CodeSnippetViewer());
		// Null when the capability is off; initLaunchConfigurations checks the same capability
		// before calling it, and getDeviceManager then returns null.
		deviceManager = appCapabilities.deviceManagerEnabled() ? new DeviceManager() : null;
		extensionManager = new ExtensionManager();
		engineExtensionManager = new EngineExtensionManager();
		extensionDependencyManager = new ExtensionDependencyManager();
		extensionRepositoryManager = new ExtensionRepositoryManager();
		eventListingRegister = new EventListingRegister();
		fonts = new Fonts();
		gameBuilders = new GameBuilders();
		// Likewise null when the GCI capability is off, so getGameInterfaceServer can return null.
		gameInterfaceServer = appCapabilities.gciEnabled() ? new GameInterfaceServer() : null;
		globalKeyDispatcher = new GlobalKeyDispatcher();
		imageIconCache = new HashMap<Image, ImageIcon>();
		issues = new Issues();
		// The file name is appended straight to getWorkspaceRoot with no separator added.
		issues.loadFromFile(new File(Locations.getWorkspaceRoot() + "issues.xml"));
		launchConfigurations = new LaunchConfigurations();
		// Null on every platform except macOS.
		macHandler = initMacHandler(app);
		resourceImporter = new ResourceImporter();
		// fonts must be built before this line, because the task manager takes its normal font.
		taskManager = new TaskManager(this, fonts.getNormalFont());
		menuAcceleratorBypass = new MenuAcceleratorBypass();	
		// The JVM-wide default handler is read and cast, not created, so it must already be this
		// package's UncaughtExceptionHandler; if no default is set the field is null.
		uncaughtExceptionHandler = (UncaughtExceptionHandler) Thread.getDefaultUncaughtExceptionHandler();
		workspace = new Workspace(app);
		
		initLanguage();
		customizeFonts();
		initRepaintListener();
		
		// The drag manager's glass pane covers the whole frame, so dragged blocks can be drawn
		// above any editor.
		setGlassPane(blockDragManager.getGlassPane());
	}
	
	
	private static String parseVersion()
	{
		String build = Session.instance().fetchString(Session.BUILD);
		
		try
		{
			// Parsing and printing again normalises the value, so "0123" becomes "123"; anything
			// that is not a plain int, such as "12a" or a null build string, falls to the catch.
			return String.valueOf(Integer.parseInt(build));
		}
		catch (NumberFormatException e)
		{
			log.error("Could not parse build number: " + build);
			
			return "Unknown";
		}
	}
	
	
	// present Callera in native macOS style if running on macOS
	private void customizeLNF()
	{
		if(Util.isMacOSX())
		{
			// Root-pane client property asking the Mac look and feel for the brushed-metal window
			// style.
			getRootPane().putClientProperty("apple.awt.brushMetalLook", Boolean.TRUE);
			
			// change default font on macos
			Fonts.setUIDefaultFonts("Lucida Grande", 11, this);
			
			// allow full screen on macOS
			final String className = "com.apple.eawt.FullScreenUtilities";
			final String methodName = "setWindowCanFullScreen";
			
			try
			{
				// The Apple class is found by name at runtime, so this compiles and runs on JDKs
				// without it; any of the four failures is only logged and construction continues.
				final Class<?> clazz = Class.forName(className);
				final Method method = clazz.getMethod(methodName, Window.class, boolean.class);
				// The method is static, so the target is null; the Boolean argument is unboxed to
				// the boolean parameter by reflection.
				method.invoke(null, this, Boolean.TRUE);
			}
			catch (ClassNotFoundException e) { log.error(e.getMessage(), e); }
			catch (IllegalAccessException e) { log.error(e.getMessage(), e); }
			catch (InvocationTargetException e) { log.error(e.getMessage(), e); }
			catch (NoSuchMethodException e) { log.error(e.getMessage(), e); }
		}
		else
		{
			// Off macOS, the iApp-style scroll bars get their arrow buttons placed separately.
			IAppWidgetFactory.setIAppScrollBarButtonsSeparate(true);
		}
	}
	
	
	private void initActions()
	{
		// Runs from showWindow rather than the constructor, so actions load only after the frame
		// and all its managers exist.
		Actions.loadActions();
	}
	
	
	private static void initLanguage()
	{
		// Gives Swing's undo and redo edit texts the localized menu wording.
		UIManager.put("AbstractUndoableEdit.undoText", lang.get("menu.edit.undo"));
		UIManager.put("AbstractUndoableEdit.redoText", lang.get("menu.edit.redo"));
	}
	
	
	private void customizeFonts()
	{
		if (Util.isMacOSX())
		{
			// On macOS this also puts the brush-metal property and default fonts again, after
			// makeWindowLeopardStyle has been applied to the root pane.
			MacUtils.makeWindowLeopardStyle(getRootPane());
			
			getRootPane().putClientProperty("apple.awt.brushMetalLook", true);
			
			Fonts.setUIDefaultFonts("Lucida Grande", 11, this);
		}
	}
	
	
	private void initRepaintListener()
	{
		// Repaints the whole window on every focus gain and loss so it redraws in its new active
		// or inactive state.
		WindowFocusListener windowFocusListener = new WindowFocusListener()
		{
			@Override
			public void windowGainedFocus(WindowEvent e)
			{
				e.getWindow().repaint();
			}

			@Override
			public void windowLostFocus(WindowEvent e)
			{
				e.getWindow().repaint();
			}
		};
		
		addWindowFocusListener(windowFocusListener);
	}
	
	
	/**
	 * Returns null on every platform other than macOS, so callers of getMacHandler must allow for
	 * null.
	 */
	public static MacHandler initMacHandler(App app)
	{
		if (Util.isMacOSX())
		{
			MacHandler macHandler = new MacHandler();
			macHandler.setApp(app);
			return macHandler;
		}
		
		return null;
	}
	
	
	/**
	 * Order matters: initMainUI creates the toolbar that finalizeWindow's listeners use, and
	 * finalizeWindow must come last because it starts the app, disposes the splash and shows the
	 * frame.
	 */
	private void showWindow()
	{
		initActions();
		initMemoryWatcher();
		initUI();
		initCloseBehavior();
		initMenu();
		initMainUI();
		initIO();
		initExtensions();
		initLaunchConfigurations();
		initGameBuilders();
		finalizeWindow();
	}
	
	
	/**
	 * Set once the warning dialog has been shown, so the dialog appears at most once per run while
	 * the log warning repeats on every tick.
	 */
	private boolean showedMemory = false;
	
	
	private void initMemoryWatcher()
	{
		// The task runs on the timer's own thread, not the Swing event thread.
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				// The ratio is heap in use (reserved heap minus the free space inside it) over the
				// most the JVM may reserve. For example, 920 MB in use of a 1000 MB maximum gives
				// 0.92, which is above 0.90 and triggers the warning.
				double heapUsedSize = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
				double heapMaxSize = Runtime.getRuntime().maxMemory();
	
				if ((heapUsedSize / heapMaxSize) > 0.90)
				{
					// Logs the ratio as a percentage, so the example above logs 92.0.
					log.warn("Running low on free memory: " + ((heapUsedSize / heapMaxSize) * 100));
					
					if (!showedMemory)
					{
						showedMemory = true;
										
						MessageDialog.showWarningDialog
						(
							lang.get("error.memory.usage"),
							lang.get("error.memory.usage.i")
						);
					}
				}
			}
		};
		
		// The first run is immediate and later runs follow every 3000 ms; no reference to the
		// timer is kept, so it is never cancelled here.
		Timer timer = new Timer();
		timer.schedule(task, new Date(), 3000);
	}
	
	
	private void initUI()
	{
		this.setBackground(Theme.LIGHT_BG_COLOR);
		this.getContentPane().setBackground(Theme.LIGHT_BG_COLOR);

		// Dropped files go to handleDrop with the content pane as source and dropped text goes to
		// handleStringDrop; the content pane is not a list, so with no game open files dropped on
		// the frame are ignored.
		new FileDrop(getContentPane(), BorderFactory.createEmptyBorder(), true, new FileDrop.Listener()
		{
			public void filesDropped(File[] files)
			{
				handleDrop(getContentPane(), files);
			}

			public void stringDropped(String s, String type)
			{
				handleStringDrop(s, type);
			}
		});
		
		// finalizeWindow lowers this minimum to WIDTH_SM by HEIGHT_SM on screens shorter than
		// HEIGHT.
		this.setMinimumSize(new Dimension(WIDTH,HEIGHT));
		loadAppIcon(this);
	}
	
	
	// TODO move to a central place where we set common settings for every game window
	public static void loadAppIcon(JFrame frame)
	{
		// With several sizes given, the platform picks the best fit for each place an icon is
		// shown; older runtimes get only the 64-pixel icon.
		if (Util.isJava6orNewer())
		{
			ArrayList<Image> icons = new ArrayList<Image>();
			icons.add(Loader.loadIcon("res/global/icon16.png").getImage());
			icons.add(Loader.loadIcon("res/global/icon22.png").getImage());
			icons.add(Loader.loadIcon("res/global/icon32.png").getImage());
			icons.add(Loader.loadIcon("res/global/icon48.png").getImage());
			icons.add(Loader.loadIcon("res/global/icon64.png").getImage());

			frame.setIconImages(icons);
		}
		else
		{			
			frame.setIconImage(Loader.loadIcon("res/global/icon64.png").getImage());
		}
	}
	

	
			
		
	private void initCloseBehavior()
	{
		// The close button does nothing by itself; app.appClosing alone decides what happens when
		// the user closes the window.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				app.appClosing();
			}
		});
	}
	
	
	private void initMenu()
	{
		// Assigns the field and installs the menu bar in one step.
		setJMenuBar(menu = new Menu());
	}
	
	
	private void initMainUI()
	{
		toolbar = new ApplicationToolbar();

		// Workspace fills the centre and the toolbar sits on top; the toolbar's visibility comes
		// from the session setting.
		getContentPane().add(workspace, BorderLayout.CENTER);
		getContentPane().add(toolbar, BorderLayout.PAGE_START);
		
		toolbar.setVisible(Session.instance().fetchBool(Session.APP_TOOLBAR));
	}
	
	
	/**
	 * Registers one reader and one writer per resource type with IOHelper's static registry, so
	 * this affects all IO done afterwards.
	 */
	private static void initIO()
	{
		// register readers
		IOHelper.registerReader(new SpriteReader());
		IOHelper.registerReader(new ActorTypeReader());
		IOHelper.registerReader(new TilesetReader());
		IOHelper.registerReader(new BackgroundReader());
		IOHelper.registerReader(new FontReader());
		IOHelper.registerReader(new SoundReader());
		IOHelper.registerReader(new CustomBlockReader());
		
		// register writers
		IOHelper.registerWriter(new SpriteWriter());
		IOHelper.registerWriter(new ActorTypeWriter());
		IOHelper.registerWriter(new TilesetWriter());
		IOHelper.registerWriter(new SoundWriter());
		IOHelper.registerWriter(new BackgroundWriter());
		IOHelper.registerWriter(new FontWriter());
		IOHelper.registerWriter(new CustomBlockWriter());
	}
	
	
	private void initExtensions()
	{
		// Dependencies are loaded and the extension class loader updated before either kind of
		// extension is loaded.
		extensionDependencyManager.load();
		extensionManager.updateExtensionClassLoader();
		engineExtensionManager.loadExtensions();
		extensionManager.loadExtensions();
		
		//this causes network activity so we will do this last
		taskManager.run
		(
			new SwingWorker<Integer, Void>()
			{
				@Override
				protected Integer doInBackground() throws Exception
				{
					extensionRepositoryManager.loadRepositories();
					
					//Check for updates if the user wants to be notified
					
					if(Session.instance().fetchBool(Session.EXTENSION_UPDATES_NOTIFY))
					{
						// TODO avoid side effect in listener - use SwingUtilities.invokeLater or SwingWorker instead
						ExtensionRepositoryManager.ExtensionListListener availableUpdateListener = new ExtensionRepositoryManager.ExtensionListListener()
						{
							// Set before the browser is scheduled, so events that arrive before
							// the listener is removed are ignored and the browser opens at most
							// once.
							boolean handled = false;
							
							@Override
							public void extensionChanged(NetExtension ext)
							{
								check(ext);
							}
							
							
							@Override
							public void mapChanged(NotifierHashMap.HashMapEvent<NetExtension> event)
							{
								// Only additions to the extension map trigger a check; other event
								// types are ignored.
								if(event.type == NotifierHashMap.EventType.VALUE_ADDED)
									check(event.value);
							}
							
							
							private void check(NetExtension ext)
							{
								if (handled) return;
								
								// The repository is looked up by the extension's repository key,
								// and latest is the newest version that repository offers for this
								// build.
								ExtensionRepository repo = extensionRepositoryManager.getRepositories().get(ext.repository);
								Version latest = repo.getLatestVersionForThisBuild(ext);
								Version current = null;
								
								// Engine extensions are compared against the engine extension
								// manager, all other types against the regular extension manager;
								// an extension that is not installed leaves current null.
								if(ext.type == ExtensionType.ENGINE)
								{
									EngineExtension installed = SW.get().getEngineExtensionManager().getExtensions().get(ext.id);
									
									if(installed != null)
									{
										current = installed.getVersion();
									}
								}
								else
								{
									ExtensionWrapper installed = SW.get().getExtensionManager().getExtensions().get(ext.id);
									
									if(installed != null)
									{
										current = installed.getManifest().version;
									}
								}
								
								// An update is found only for installed extensions whose latest
								// version is strictly newer, for example installed 1.2 and latest
								// 1.3; equal or older versions and uninstalled extensions do
								// nothing.
								if(current != null && latest.compareTo(current) > 0)
								{
									handled = true;
									// Removing the listener and opening the browser both run on
									// the event thread, outside the event callback.
									SwingUtilities.invokeLater(() ->
									{	extensionRepositoryManager.removeExtensionListListener(this);										
										new ExtensionRepositoryBrowser(true);										
									});
								}
							}
						};
						
						// The listener is added before repository info is refreshed, so the events
						// that refresh produces reach it.
						extensionRepositoryManager.addExtensionListListener(availableUpdateListener);
						
						for (ExtensionRepository repo: extensionRepositoryManager.getRepositories().values())
						{
							// Only repositories without a permanent cache are refreshed here.
							if (!repo.usesPermanentCache())
								repo.updateRepositoryInfo();
						}
					}
					
					return 0;
				}
			}
		);
	}
	
	
	private void initLaunchConfigurations()
	{
		// updateExtensionClassLoader the default configurations load first, then connected devices
		// are scanned only when deviceManager exists, and devicesAreReady is called either way.
		launchConfigurations.loadDefault();
		
		if (appCapabilities.deviceManagerEnabled())
		{
			deviceManager.scanConnectedDevices();
		}
		
		launchConfigurations.devicesAreReady();
	}
	
	
	private void initGameBuilders()
	{
		// Each platform maps to a builder class; Linux, Mac and Windows all share
		// StandaloneGameBuilder.
		gameBuilders.registerBuilder(Platform.ANDROID, AndroidGameBuilder.class);
		gameBuilders.registerBuilder(Platform.CPPIA, CppiaGameBuilder.class);
		gameBuilders.registerBuilder(Platform.FLASH, FlashGameBuilder.class);
		gameBuilders.registerBuilder(Platform.HTML5, HTML5GameBuilder.class);
		gameBuilders.registerBuilder(Platform.IOS, IosGameBuilder.class);
		gameBuilders.registerBuilder(Platform.LINUX, StandaloneGameBuilder.class);
		gameBuilders.registerBuilder(Platform.MAC, StandaloneGameBuilder.class);
		gameBuilders.registerBuilder(Platform.WINDOWS, StandaloneGameBuilder.class);
	}
	
	
	private void finalizeWindow()
	{
		Actions.gameClosed(false);
	
		// Centred once here and again after sizing below, so the final position matches the final
		// size.
		Util.center(this);
		
		// Pick a window size that fits the screen resolution
		final Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

		// A maximized session wins; otherwise a saved size is used if width is not -1 and it fits
		// the screen; otherwise the screen decides. A 1366 by 768 screen gets 1280 by 750, 1920 by
		// 1080 gets 1360 by 820, and a 1280 by 600 screen gets 1024 by 600 with the minimum
		// lowered too.
		if(Session.instance().isMaximized())
		{
			log.debug("Maximized frame.");
			
			setExtendedState(JFrame.MAXIMIZED_BOTH);
		}
		else if (Session.instance().getWidth() != -1 && Session.instance().getWidth() <= dim.width && Session.instance().getHeight() <= dim.height)
		{
			setSize(Session.instance().getWidth(), Session.instance().getHeight());
		}
		else
		{			
			//Find the Maximum Optimal Resolution for max window size. 
			if(dim.height < HEIGHT)
			{
				setMinimumSize(new Dimension(WIDTH_SM, HEIGHT_SM));
				setSize(WIDTH_SM, HEIGHT_SM);
			}
			else if (dim.width < WIDTH2) 
			{
				setSize(WIDTH, HEIGHT);
			}
			else if (dim.width < (WIDTH2 + 160)) 
			{
				setSize(WIDTH2, HEIGHT2);
			}
			else
			{
				setSize(WIDTH3, HEIGHT3);
			}
		}
			
		JideSwingUtilities.globalCenterWindow(this);
		toFront();
		
		// Every open, activation and deactivation resets always-on-top to false; activation and
		// deactivation also switch the toolbar's focus state and call ModifierTracker.releaseAlt.
		addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent e)
			{
				setAlwaysOnTop(false);
				app.getWelcomeCenter().setupFocus();
			}
			
			public void windowActivated(WindowEvent e)
			{
				setAlwaysOnTop(false);
				toolbar.gainedFocus();
				ModifierTracker.releaseAlt();
			}
	
			public void windowDeactivated(WindowEvent e)
			{
				setAlwaysOnTop(false);
				toolbar.lostFocus();
				ModifierTracker.releaseAlt();
			}
			
			public void windowGainedFocus(WindowEvent e)
			{
				windowActivated(e);
			}
			
			public void windowLostFocus(WindowEvent e)
			{
				windowDeactivated(e);
			}
		});
		
		// Records the maximized state in the session. Both bits of MAXIMIZED_BOTH must be set to
		// count, and leaving maximized by iconifying does not clear the flag, so minimizing a
		// maximized window keeps APP_MAX true.
		addWindowStateListener(new WindowAdapter()
		{
			public void windowStateChanged(WindowEvent evt)
			{
				int oldState = evt.getOldState();
				int newState = evt.getNewState();
				
				boolean wasMaximized = (oldState & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH;
				boolean isMaximized = (newState & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH;
				boolean isIconified = (newState & JFrame.ICONIFIED) == JFrame.ICONIFIED;
				
				if(!wasMaximized && isMaximized) //Was not MAXIMIZED before, is now.
				{
					Session.instance().put(Session.APP_MAX, true);
				}
				else if(wasMaximized && !isMaximized && !isIconified) //Used to be MAXIMIZED, not anymore. (don't count icon'd)
				{
					Session.instance().put(Session.APP_MAX, false);
				}
			}
		});
		
		// The app's start-up calls run before the splash goes away and the frame is shown.
		app.appIniting();
		app.appStarting();
		
		splash.disposeSplash();
		// Cleared after disposal so the splash is not used again.
		splash = null;
		
		setVisible(true);
	}
	
	
	public String getVersion()
	{
		return version;
	}
	
	
	/**
	 * A null or empty game name drops the middle part. For example, build 123 with no game gives
	 * "Callera - Build 123", and with game "Demo" gives "Callera - Demo - Build 123".
	 */
	public void setAppTitle(String gameName)
	{		
		String extra = "";
		
		if(version != null)
		{
			extra = "Build " + version;
		}
		
		if(gameName != null && !gameName.isEmpty())
		{
			this.setTitle("Callera - " + gameName + " - " + extra);
		}
		else
		{
			this.setTitle("Callera - " + extra);
		}
	}
	
	
	public App getApp()
	{
		return app;
	}
	
	
	public Workspace getWorkspace()
	{
		return workspace;
	}
	
	
	public ApplicationToolbar getToolbar()
	{
		return toolbar;
	}
	
	
	public Menu getMenu()
	{
		return menu;
	}
	
	
	public ActionManager getActionManager()
	{
	    return this.actionManager;
	}
	
	
	public Actions getActions()
	{
		return this.actions;
	}
	
	
	public AnimationManager getAnimationManager()
	{
		return this.animationManager;
	}
	
	
	public BlockDragManager getBlockDragManager()
	{
	    return this.blockDragManager;
	}
	
	
	public BlockFinder getBlockFinder()
	{
		return this.blockFinder;
	}
	
	
	public BlockListRegister getBlockListRegister()
	{
		return this.blockListRegister;
	}
	
	
	public CodeSnippetPreviewDialog getCodeSnippetPreviewDialog()
	{
	    return this.codeSnippetPreviewDialog;
	}
	
	
	public AppCapabilities getAppCapabilities()
	{
		return appCapabilities;
	}
	
	
	public DeviceManager getDeviceManager()
	{
		return this.deviceManager;
	}
	
	
	public ExtensionManager getExtensionManager()
	{
	    return this.extensionManager;
	}
	
	
	public EngineExtensionManager getEngineExtensionManager()
	{
		return this.engineExtensionManager;
	}
	
	
	public ExtensionDependencyManager getExtensionDependencyManager()
	{
	    return this.extensionDependencyManager;
	}
	
	
	public ExtensionRepositoryManager getExtensionRepositoryManager()
	{
	    return this.extensionRepositoryManager;
	}
	
	
	public EventListingRegister getEventListingRegister()
	{
		return this.eventListingRegister;
	}
	
	
	public GameBuilders getGameBuilders()
	{
		return this.gameBuilders;
	}
	
	
	/**
	 * Builds all three managers together, so a getter that finds only its own manager null also
	 * replaces the other two.
	 */
	public void loadFavorites()
	{
		this.gameFavs = new FavoriteManager(FavoriteManager.Category.GAME);
		this.globalFavs = new FavoriteManager(FavoriteManager.Category.GLOBAL);
		this.pickerFavs = new FavoriteManager(FavoriteManager.Category.PICKER);
	}
	
	
	/**
	 * Drops all three managers; the next favorites getter rebuilds them through loadFavorites.
	 */
	public void closeFavorites()
	{
		this.gameFavs = null;
		this.globalFavs = null;
		this.pickerFavs = null;
	}
	
	
	public FavoriteManager getGameFavorites()
	{
		if(gameFavs == null)
		{
			loadFavorites();
		}
		
		return this.gameFavs;
	}
	
	
	public FavoriteManager getGlobalFavorites()
	{
		if(globalFavs == null)
		{
			loadFavorites();
		}
		
		return this.globalFavs;
	}
	
	
	public FavoriteManager getPickerFavorites()
	{
		if(pickerFavs == null)
		{
			loadFavorites();
		}
		
		return this.pickerFavs;
	}
	
	
	public Fonts getFonts()
	{
		return this.fonts;
	}
	
	
	public GameInterfaceServer getGameInterfaceServer()
	{
	    return this.gameInterfaceServer;
	}
	
	
	public GlobalKeyDispatcher getGlobalKeyDispatcher()
	{
	    return this.globalKeyDispatcher;
	}
	
	
	public Issues getIssues()
	{
	    return this.issues;
	}
	
	
	public LaunchConfigurations getLaunchConfigurations()
	{
	    return this.launchConfigurations;
	}
	
	
	public MenuAcceleratorBypass getMenuAcceleratorBypass()
	{
	    return this.menuAcceleratorBypass;
	}
	
	
	public MacHandler getMacHandler()
	{
		return this.macHandler;
	}
	
	
	public ResourceImporter getResourceImporter()
	{
		return this.resourceImporter;
	}
	
	
	public TaskManager getTaskManager()
	{
	    return this.taskManager;
	}
	
	
	public UncaughtExceptionHandler getUncaughtExceptionHandler()
	{
	    return this.uncaughtExceptionHandler;
	}
	
	
	public Map<Image, ImageIcon> getImageIconCache()
	{
	    return this.imageIconCache;
	}
	
	
	public void switchToGameCenter()
	{
		// Activates the document registered under the localized game center title.
		workspace.setActiveDocument(lang.get("gamecenter.title"));
	}

	
	public Game getOpenedGame()
	{
		return openedGame;
	}

	
	public void setOpenedGame(Game openedGame)
	{
		this.openedGame = openedGame;
	}

	
	/**
	 * With no dialog stored and a game open, calls the static loadGameSettings and then returns
	 * the field, so the result is non-null only if that call stored a dialog through
	 * setGameSettingsDialog; with no game open it can be null.
	 */
	public GameSettingsDialog getGameSettingsDialog()
	{
	    if(gameSettingsDialog == null && !Game.noGameOpened())
			GameSettingsDialog.loadGameSettings();

	    return gameSettingsDialog;
	}

	public void setGameSettingsDialog(GameSettingsDialog gameSettingsDialog)
	{
	    this.gameSettingsDialog = gameSettingsDialog;
	}
	
	
	// TODO middle mouse click -> close tab handler - clear caches if necessary
	
	// TODO use WeakHashMap to avoid memory leaks
	public final HashMap<AbstractResource, Image> iconCache = new HashMap<AbstractResource, Image>();
	/**
	 * These eight caches are public and this class never fills them; removeFromIconCache is the
	 * one method here that evicts a resource, from all eight at once.
	 */
	public final HashMap<AbstractResource, Image> renderedIconCache = new HashMap<AbstractResource, Image>();
	public final HashMap<AbstractResource, Image> packIconCache = new HashMap<AbstractResource, Image>();
	public final HashMap<AbstractResource, Image> packRenderedIconCache = new HashMap<AbstractResource, Image>();

	public final HashMap<AbstractResource, Image> iconCache2 = new HashMap<AbstractResource, Image>();
	public final HashMap<AbstractResource, Image> renderedIconCache2 = new HashMap<AbstractResource, Image>();
	public final HashMap<AbstractResource, Image> packIconCache2 = new HashMap<AbstractResource, Image>();
	public final HashMap<AbstractResource, Image> packRenderedIconCache2 = new HashMap<AbstractResource, Image>();
	
	
	/**
	 * Removing a resource that is not cached is a no-op, so this can be called for any resource.
	 */
	public void removeFromIconCache(AbstractResource r)
	{
		this.iconCache.remove(r);
		this.renderedIconCache.remove(r);
		this.packIconCache.remove(r);
		this.packRenderedIconCache.remove(r);
		
		this.iconCache2.remove(r);
		this.renderedIconCache2.remove(r);
		this.packIconCache2.remove(r);
		this.packRenderedIconCache2.remove(r);
	}
	
	
	public void importResource()
	{
		// Only a non-null file is passed on; it goes to handleDrop with a null source, which is
		// not a list, so with no game open nothing is imported.
		File f = UI.showOpenFileChooser(lang.get("globals.open"));
		
		if (f != null)
		{
			handleDrop(null, f);			
		}
	}
	
	// TODO simplify / split into several methods
	public void handleStringDrop(String s, String type)
	{		
		// Dropped text is ignored unless a game is open, and only the "text/html" type is handled
		// below.
		if (openedGame == null)
		{
			return;
		}

		CalleraDoc doc = workspace.getCurrentDocument();
		boolean isSnippet = doc != null && doc.getResource() != null && doc.getResource() instanceof ISnippet;
		
		//User used the image context menu "Copy Image" option (e.g. Firefox, Chrome, etc.)
		if(type.equals("text/html"))
		{
			// Finds the first src=" after the first <img and takes the text up to the next quote;
			// for <img alt="x" src="a.png"> the URL is a.png. No <img, no src or no closing quote
			// means the drop is ignored.
			int beginIndex = s.indexOf("<img") == -1 ? -1 : s.indexOf("src=\"", s.indexOf("<img"));
			if(beginIndex == -1)
				return;
			beginIndex += "src=\"".length();

			int endIndex = s.indexOf('\"', beginIndex + 1);
			if(endIndex == -1)
				return;
			String url = s.substring(beginIndex, endIndex);
			
			if(isSnippet)
			{
				// The URL is put on the system clipboard as text and pasted into the snippet
				// design area at (10, 10), replacing whatever the clipboard held.
				SnippetDesignTab tab = (SnippetDesignTab) workspace.getCurrentComponent();
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(url), null);
				tab.getSnippetDesigner().getEditArea().paste(10, 10);
			}
			else // Assume we're dragging an image from a website
			{
				// The download is read once into a byte array, because both the image decoder and
				// the metadata reader need the same bytes and a stream can be consumed only once.
				try(InputStream is = new URL(url).openStream())
				{
					byte[] data = IOUtils.toByteArray(is);
					BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
					String metadata = ImageUtil.readMetadataFromPNG(new ByteArrayInputStream(data));

					// Only images carrying metadata are imported; a plain web image without it
					// does nothing.
					if (metadata != null && !metadata.isEmpty())
					{
						Element root = FileHelper.readXMLFromBase64String(metadata).getDocumentElement();

						// A "pack" type imports through the resource importer; any other type
						// names the game center page that receives the image.
						if(root.getAttribute("type").equals("pack"))
						{
							resourceImporter.importPack(root);
						}
						else
						{
							AbstractPage<?> page = getApp().getGameCenter().getPageByTag(root.getAttribute("type"));
							
							page.dropImage(img, root, true);										
						}
					}
				}
				catch(IOException ex)
				{	
					// Download and read errors are only logged.
					log.error(ex.getMessage(), ex);
				}
			}
		}
	}
	
	
	// TODO simplify / split into several methods
	public void handleDrop(Container source, File... files)
	{
		// With no game open, only the first file matters, and only when it is dropped on a game or
		// kit list with a .callera or .zip extension (case-insensitive).
		if(openedGame == null)
		{
			if (source instanceof AbstractList)
			{
				ListModel<?> m = ((AbstractList) source).getModel();
				
				if (m instanceof GameListModel || m instanceof KitListModel)
				{
					String extension = FilenameUtils.getExtension(files[0].getName());
					
					if (extension.equalsIgnoreCase("callera") || extension.equalsIgnoreCase("zip"))
					{
						log.debug("Importing zipped game/kit.");
						
						ImportGameTask.importGame(files[0]);
					}
				}
			}
			return;
		}
		
		// Checked once for the whole drop, so every file in it goes to the same editor or resource
		// path.
		CalleraDoc doc = workspace.getCurrentDocument();
		boolean isActor = doc != null && doc.getResource() != null && doc.getResource() instanceof IActorType;
		boolean isSound = doc != null && doc.getResource() != null && doc.getResource() instanceof ISoundClip;
		boolean isSnippet = doc != null && doc.getResource() != null && doc.getResource() instanceof ISnippet;
				
		//Dropping in image or sound file
		for(File f : files)
		{
			// The base name loses its extension and is cleaned by VerificationHelper; for example
			// "hero.png" gives "hero" as the first proposal.
			String name = f.getName();
			String extension = FilenameUtils.getExtension(name);
			
			log.debug("Dragged In: " + f.getAbsolutePath());
			String type = Util.getMimeType(f);
			String originalName = FilenameUtils.getBaseName(name);
			originalName = VerificationHelper.removeNonAlphanumericUnderscoreSpace(originalName);
			String proposedName = originalName;
			int counter = 0;
			
			//Try to find a unique name for the resource
			
			if(!isActor && !isSound && !isSnippet)
			{
				boolean taken;
				
				do
				{
					taken = false;
					
					for(Resource r: openedGame.getResources().getResources())
					{
						if(r.getName().equals(proposedName))
						{
							proposedName = originalName + " " + counter;
							counter++;
							taken = true;
						}
					}
					
					for(SceneModel m: openedGame.getScenes())
					{
						if(m.getName().equals(proposedName))
						{
							proposedName = originalName + " " + counter;
							counter++;
							taken = true;
						}
					}
					
					for(ISnippet s: openedGame.getSnippets())
					{
						if(s.getName().equals(proposedName))
						{
							proposedName = originalName + " " + counter;
							counter++;
							taken = true;
						}
					}
				}
				while(taken);
			}
			
			// Extensions compare case-insensitively, and a file Util.getMimeType reports as
			// image/png also counts; "jpeg" is not in the extension list. Files matching neither
			// this nor the sound test are skipped.
			if(extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("gif") || extension.equalsIgnoreCase("jpg") || type.equals("image/png"))
			{
				//Active editor is actor -- add a frame of animation
				if(isActor)
				{
					// Switches the actor tab to its appearance page before the image is added.
					ActorTab tab = (ActorTab) workspace.getCurrentComponent();
					tab.flipToAppearance();
					AppearancePage page = tab.getAppearancePage();
					
					try
					{
						BufferedImage img = GraphicsUtilities.toCompatibleImage(ImageUtil.readRasterImage(f));
						
						if(source instanceof AnimationEditor)
						{
							// Dropping on an animation editor goes through the system clipboard
							// and the editor's paste, replacing the clipboard contents; any other
							// target creates a new animation from the image.
							ImageSelection imgSel = new ImageSelection(img);
					        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel, null);
					        
							AnimationEditor editor = (AnimationEditor) source;
							editor.getHandler().pasteImage();
						}
						else
						{
							page.newAnimation(img);
						}
					}
					catch(IOException e){ log.error(e.getMessage(), e); }
				}
				else if (isSnippet)
				{
					SnippetDesignTab tab = (SnippetDesignTab) workspace.getCurrentComponent();
					
					try
					{
						// Only the PNG metadata is used, pasted as text at (10, 10); images
						// without metadata are ignored in a snippet.
						String metadata = ImageUtil.readMetadataFromPNG(f);
						
						if (metadata != null && !metadata.isEmpty())
						{
							Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(metadata), null);
							tab.getSnippetDesigner().getEditArea().paste(10, 10);
						}
					}
					catch(IOException e)
					{
						log.error(e.getMessage(), e);
					}
				}
				//Active editor is not actor - try to add a resource
				//TODO: If scene is open, drop into appropriate bin in resource grid instead
				else
				{
					// Any other open editor makes the image a new resource under the unique name
					// and opens it afterwards.
					dropImage(f, proposedName, true);
				}
			}
			else if(extension.equalsIgnoreCase("ogg") || extension.equalsIgnoreCase("mp3"))
			{
				// With a sound editor active the file replaces that sound's data; otherwise it
				// becomes a new sound resource.
				if(isSound)
				{
					SoundTab tab = (SoundTab) workspace.getCurrentComponent();
					SoundPage page = tab.getSoundPage();
					page.refreshSoundData(f);
				}
				else
				{	
					dropSound(f, proposedName);
				}
			}
		}
	}
	

	/**
	 * Images with metadata go to a pack import or to the page named by their type; any other image
	 * becomes a plain resource only while the game center is the active document.
	 */
	public void dropImage(File file, String proposedNameFromFilename, boolean openAfterwards)
	{
		try
		{
			BufferedImage img = GraphicsUtilities.toCompatibleImage(ImageUtil.readRasterImage(file));
			String metadata = ImageUtil.readMetadataFromPNG(file);
			
			boolean resourceProcessed = false;
			
			if (metadata != null && !metadata.isEmpty())
			{
				try
				{
					// A null anywhere here, for example if getPageByTag yields null, is caught and
					// only logged at debug level; resourceProcessed then stays false so the
					// plain-image path below can still run.
					Element root = FileHelper.readXMLFromBase64String(metadata).getDocumentElement();

					if (root.getAttribute("type").equals("pack"))
					{
						getResourceImporter().importPack(root);
						
						resourceProcessed = true;
					}
					else
					{
						AbstractPage<?> page = getApp().getGameCenter().getPageByTag(root.getAttribute("type"));
						
						page.dropImage(img, root, openAfterwards);
						
						resourceProcessed = true;
					}
				}
				catch (NullPointerException ex)
				{
					// TODO notify user
					log.debug("Image metadata couldn't be read.");
				}
			}

			// Without usable metadata the image goes to the game center's current page under the
			// proposed name, and nothing happens when another document is active.
			if (!resourceProcessed && workspace.getActiveDocument().getComponent() == get().getApp().getGameCenter())
			{
				get().getApp().getGameCenter().getCurrentPage().dropPlainImage(img, proposedNameFromFilename, openAfterwards);
			}
		}
		catch(IOException ex)
		{
			// Image read errors are only logged, and no resource is created.
			log.error(ex.getMessage(), ex);
		}
	}
	
	
	public void dropSound(File file, String proposedName)
	{
		if(openedGame == null)
			return;
		
		// The new clip takes the next resource ID from the game and the proposed name, and is
		// flagged with markAsMustWrite before the import task starts.
		int ID = openedGame.getNextResourceID();
		ISoundClip workingModel = new ISoundClip(Reference.createReference(ID), "", "", false, -1, "", false, true, 0);
		workingModel.setName(proposedName);
		workingModel.markAsMustWrite();
		
		// The sound format is derived from the file, and execute starts the import task, which
		// receives the file path and the new clip.
		SoundImportTask worker = new SoundImportTask(new SoundImportTask.SoundImportTaskCallback(), file.toString(), workingModel, ISoundClip.SoundFormat.fromFile(file));
		worker.execute();
	}
}
