/*
 * Keeps the application's settings in one process-wide object, keyed by typed SessionKey
 * constants, and finds, creates and moves the workspace folder that holds them. instance() builds
 * the object once, and init then runs a fixed order of steps. It registers every static SessionKey
 * field so that checkType and file decoding can look up each key's type. It seeds defaults, which
 * a Windows registry value may override, and then loads the global, installation-local, workspace
 * and auth preference files over them. After that it sets up logging, the proxy, the temp folder
 * and the extension folders. Values live in three maps: the main map read through the typed fetch
 * and put methods, a global map holding the workspace location and style, and an
 * installation-local map that can override both. getWorkspaceDir reads the last two maps, so they
 * must be loaded before the workspace preferences file is found and read.
 */
package callera.sw;

import com.polydes.common.data.types.DataType;
import com.polydes.common.data.types.Types;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import callera.core.lib.Game;
import callera.sw.app.LogViewer;
import callera.sw.app.tasks.CalleraWorker;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.platform.haxe.Haxe;

public final class Session
{
	/**
	 * Private, so instance() is the only way to get an object; it also runs init, which registers
	 * the keys that every typed accessor needs.
	 */
	private Session(){}
	
	private static final Logger log = Logger.getLogger(Session.class);
	
	/**
	 * The single object, created lazily by instance() under the class lock.
	 */
	private static Session instance;
	
	/**
	 * Maps each key id to its SessionKey. It is filled by reflection in init and read by checkType
	 * and readLocalDictionary; a key id missing here makes checkType fail with a
	 * NullPointerException.
	 */
	private final HashMap<String, SessionKey> keys = new HashMap<String, SessionKey>();
	
	/**
	 * Main settings map for the workspace and session. The typed put and fetch methods,
	 * putDefault, save and the auth file all use it.
	 */
	private final ObjectMap map = new ObjectMap();
	/**
	 * Holds the workspace location, its style string and the two extension-layout flags. It is
	 * read from and written to the global preferences file, and writeGlobalPrefsFile persists only
	 * these four entries.
	 */
	private final ObjectMap globalMap = new ObjectMap();
	/**
	 * Read from prefs/LocalCalleraWorks.prefs relative to the working directory. When its enabled
	 * flag is true, its workspace dir and style take precedence over globalMap.
	 */
	private final ObjectMap installationLocalMap = new ObjectMap();
	
	/**
	 * Folder layout chosen by the workspace style string. getWorkspaceStyle turns the stored
	 * string into one of these values.
	 */
	public static enum WorkDirStyle
	{
		SW_ROOT,
		SW_PREFIX,
		ROOT;
		
		/**
		 * Maps both the boolean-style strings and the named forms. For example, "false" and
		 * "sw-prefix" give SW_PREFIX, "root" gives ROOT, and "true" gives SW_ROOT. A null value
		 * would throw in the switch, so callers check for null first.
		 */
		public static WorkDirStyle fromString(String value)
		{
			switch(value)
			{
				case "true":
				case "sw-root":
					return SW_ROOT;
				case "false":
				case "sw-prefix":
					return SW_PREFIX;
				case "root":
					return ROOT;
				// Any unrecognised string, such as "yes", falls back to SW_ROOT, the same result
				// as a blank style in getWorkspaceStyle.
				default:
					return SW_ROOT;
			}
		}
	}
	
	/**
	 * Each constant pairs the id used in the maps and preference files with the DataType used to
	 * decode file text and to check values. Adding a static SessionKey field is enough to register
	 * it, because init finds the fields by reflection.
	 */
	public static final SessionKey EDU_KEY = new SessionKey("global.training", Types._Bool);
	
	public static final SessionKey DEFAULT_USERNAME = new SessionKey("global.default.user", Types._String);
	public static final SessionKey DEFAULT_PASSWORD = new SessionKey("global.default.password", Types._String);
	
	public static final SessionKey GLOBAL_EULA = new SessionKey("global.minimized", Types._Bool);
	public static final SessionKey GLOBAL_EULA_TIME = new SessionKey("global.time", Types._String);
	public static final SessionKey GLOBAL_EULA_SUBMITTED = new SessionKey("global.iconified", Types._Bool);
	public static final SessionKey GLOBAL_WORKDIR = new SessionKey("global.workdir", Types._String);
	public static final SessionKey WORKDIR_STYLE = new SessionKey("global.workdir.style", Types._String);
	
	public static final SessionKey NEW_EXT_STYLE = new SessionKey("global.extension.style", Types._Bool);
	public static final SessionKey NEW_ENGINE_EXT_STYLE = new SessionKey("global.engine.extension.style", Types._Bool);

	public static final SessionKey LOCAL_WORKDIR = new SessionKey("local.workdir", Types._String);
	public static final SessionKey LOCAL_WORKDIR_STYLE = new SessionKey("local.workdir.style", Types._String);
	public static final SessionKey LOCAL_WORKDIR_ENABLED = new SessionKey("local.workdir.enabled", Types._Bool);
	
	public static final SessionKey USE_USERNAME = new SessionKey("global.useuser", Types._Bool);
	public static final SessionKey GLOBAL_LOCALE = new SessionKey("global.locale", Types._String);
	
	public static final SessionKey PREFS_AUTOSAVE = new SessionKey("prefs.autosave", Types._Bool);
	public static final SessionKey PREFS_AUTOUPDATE = new SessionKey("prefs.autoupdate", Types._Bool);
	public static final SessionKey PREFS_AUTH = new SessionKey("prefs.auth", Types._Bool);
	public static final SessionKey PREFS_DESIGNER_HELP = new SessionKey("prefs.design.help", Types._Bool);
	public static final SessionKey PREFS_EXPORT_POPUP = new SessionKey("prefs.exportpopup", Types._Bool);
	public static final SessionKey PREFS_GCI_AUTOUPDATE = new SessionKey("prefs.gci.autoupdate", Types._Bool);
	public static final SessionKey PREFS_REPOSITORIES_ENABLED = new SessionKey("prefs.repositories.enabled", Types._Bool);
	public static final SessionKey EXTENSION_REPOSITORIES = new SessionKey("extension.repositories", Types._String);
	public static final SessionKey PREFS_SHOW_COMPILER_WARNINGS = new SessionKey("prefs.compile.showwarn", Types._Bool);
	
	public static final SessionKey EXTENSION_UPDATES_NOTIFY = new SessionKey("extension.updates.notify", Types._Bool);
	
	public static final SessionKey USERNAME = new SessionKey("global.user", Types._String);
	public static final SessionKey PASSWORD = new SessionKey("global.password", Types._String);
	public static final SessionKey USERGROUP = new SessionKey("global.group", Types._Int); // 2 = admin
	public static final SessionKey CURR_PLATFORM = new SessionKey("global.runplatform", Types._String);

	public static final SessionKey BUILD = new SessionKey("build", Types._String);
	public static final SessionKey BUILD_DATE = new SessionKey("build.date", Types._String);
	public static final SessionKey VERSION = new SessionKey("version", Types._String);
	
	public static final SessionKey DEBUG = new SessionKey("debug", Types._Bool);
	
	public static final SessionKey URL_API = new SessionKey("url.api", Types._String);
	public static final SessionKey URL_WIKI = new SessionKey("url.wiki", Types._String);
	public static final SessionKey URL_FAQ = new SessionKey("url.faqs", Types._String);
	public static final SessionKey URL_ANNOTATION = new SessionKey("url.annotation", Types._String);
	public static final SessionKey URL_PUBLISH = new SessionKey("url.publish", Types._String);
	public static final SessionKey URL_UPDATE = new SessionKey("url.update", Types._String);
	public static final SessionKey URL_BASE = new SessionKey("url.base", Types._String);
	
	public static final SessionKey URL_FORGE = new SessionKey("url.stencylforge", Types._String);
	public static final SessionKey URL_FORGE_STATIC = new SessionKey("url.stencylforge.static", Types._String);
	
	public static final SessionKey URL_LANG = new SessionKey("url.lang", Types._String);
	
	public static final SessionKey SIGN_IN = new SessionKey("signin", Types._Bool);
	
	public static final SessionKey APP_WIDTH = new SessionKey("global.width", Types._Int);
	public static final SessionKey APP_HEIGHT = new SessionKey("global.height", Types._Int);
	public static final SessionKey APP_MAX = new SessionKey("global.maximized", Types._Bool);
	public static final SessionKey APP_TOOLBAR = new SessionKey("global.toolbar", Types._Bool);
	public static final SessionKey SHOW_WELCOME = new SessionKey("welcome.show", Types._Bool);

	public static final SessionKey RELOAD_FIRST_TIME = new SessionKey("once.reloaddoc", Types._Bool);
	public static final SessionKey WELCOME_FIRST_TIME = new SessionKey("once.welcome", Types._Bool);
	public static final SessionKey DESIGN_FIRST_TIME = new SessionKey("once.design", Types._Bool);
	public static final SessionKey CRASH_COURSE_START = new SessionKey("once.cc.start", Types._Bool);
	public static final SessionKey CRASH_COURSE_FINISH = new SessionKey("once.cc.finish", Types._Bool);
	public static final SessionKey ONCE_IOS_DEVICE = new SessionKey("once.ios.device", Types._Bool);
	public static final SessionKey ONCE_ANDROID_DEVICE = new SessionKey("once.android.device", Types._Bool);
	public static final SessionKey ONCE_LEGEND = new SessionKey("once.dm.legend", Types._Bool);
	public static final SessionKey ONCE_IOS_UPSELL = new SessionKey("once.upsell.ios", Types._Bool);
	public static final SessionKey ONCE_PRO_UPSELL = new SessionKey("once.upsell.pro", Types._Bool);
	public static final SessionKey ONCE_CALLERA3_UPSELL = new SessionKey("once.upsell.30", Types._Bool);
	/**
	 * Shares its id with WELCOME_FIRST_TIME, so both keys read and write the same entry. In init
	 * the later putDefault(ONCE_WELCOME, true) leaves true there unless the registry or a
	 * preferences file sets another value.
	 */
	public static final SessionKey ONCE_WELCOME = new SessionKey("once.welcome", Types._Bool);
	public static final SessionKey ONCE_LINUX64 = new SessionKey("once.linux64", Types._Bool);
	public static final SessionKey ONCE_LAUNCH_XCODE = new SessionKey("once.launch.xcode", Types._Bool);
	public static final SessionKey ONCE_VISUAL_STUDIO = new SessionKey("once.visualstudio", Types._Bool);
	public static final SessionKey ONCE_GCC = new SessionKey("once.gcc", Types._Bool);
	
	public static final SessionKey AUTO_LOGS = new SessionKey("ui.logs.autoshow", Types._Bool);
	
	public static final SessionKey ENABLE_EFFECTS = new SessionKey("perf.effects", Types._Bool);
	public static final SessionKey ENABLE_TINTING = new SessionKey("perf.tint", Types._Bool);
	public static final SessionKey PREVIEW_BROWSER = new SessionKey("preview.browser", Types._Bool);
	public static final SessionKey RUN_MONITOR = new SessionKey("preview.showfps", Types._Bool);
	public static final SessionKey PREVIEW_DEBUG_DRAW = new SessionKey("preview.debugdraw", Types._Bool);
	public static final SessionKey USE_GCI_LOGGING = new SessionKey("preview.gcilog", Types._Bool);
	
	public static final SessionKey TAB_LAYOUT = new SessionKey("ui.tab.layout", Types._Bool);
	public static final SessionKey COLORED_TABS = new SessionKey("ui.tab.colored", Types._Bool);
	public static final SessionKey RESIZE_DEFAULT = new SessionKey("ui.import.resize", Types._Int);
	
	public static final SessionKey IMAGE_EDITOR = new SessionKey("ext.imageeditor", Types._Int);
	public static final SessionKey IMAGE_EDITOR_PATH = new SessionKey("ext.imageeditor.path", Types._String);
	public static final SessionKey SOUND_EDITOR = new SessionKey("ext.soundeditor", Types._String);
	public static final SessionKey CODE_EDITOR = new SessionKey("ext.codeeditor", Types._Int);
	public static final SessionKey CODE_EDITOR_PATH = new SessionKey("ext.codeeditor.path", Types._String);
	public static final SessionKey WIN8_SDK_PATH = new SessionKey("ext.win8sdk.path", Types._String);
	public static final SessionKey XCODE_PATH = new SessionKey("ext.xcode.path", Types._String);
	public static final SessionKey XCODE_IGNORE_SELECT = new SessionKey("ext.xcode.ignoreselect", Types._Bool);
	public static final SessionKey ANDROID_NDK_PATH = new SessionKey("ext.android.ndk", Types._String);
	public static final SessionKey ANDROID_SDK_PATH = new SessionKey("ext.android.sdk", Types._String);
	public static final SessionKey VSCODE_PATH = new SessionKey("ext.vscode", Types._String);
	public static final SessionKey HAXEDEVELOP_PATH = new SessionKey("ext.haxedevelop", Types._String);
	public static final SessionKey HAXE_OVERRIDE_PATHS = new SessionKey("ext.haxe.path.override", Types._Bool);
	public static final SessionKey HAXE_BIN_PATH = new SessionKey("ext.haxebin.path", Types._String);
	public static final SessionKey HAXE_STD_PATH = new SessionKey("ext.haxestd.path", Types._String);
	
	public static final SessionKey PROXY_HOST = new SessionKey("proxy.host", Types._String);
	public static final SessionKey PROXY_PORT = new SessionKey("proxy.port", Types._String);
	public static final SessionKey PROXY_AUTH_USERNAME = new SessionKey("proxy.username", Types._String);
	public static final SessionKey PROXY_AUTH_PASSWORD = new SessionKey("proxy.password", Types._String);
	
	public static final SessionKey IOS_CACHE = new SessionKey("ios.cache", Types._Bool);
	public static final SessionKey FLASH_CACHE = new SessionKey("flash.player.cache", Types._Bool);
	public static final SessionKey PLANS_CACHE = new SessionKey("numbers.cache", Types._Bool);
	
	public static final SessionKey CONNECTION_TIMEOUT = new SessionKey("net.timeout", Types._Int);
	
	public static final SessionKey STENCYLTALK_ENABLED = new SessionKey("talk.enabled", Types._Bool);
	public static final SessionKey STENCYLFORGE_ENABLED = new SessionKey("global.sf", Types._Bool);
	
	public static final SessionKey SIMPLE_PALETTE = new SessionKey("prefs.designmode.simplepalette", Types._Bool);
	
	public static final SessionKey CALLERA_TEMP_PATH = new SessionKey("temp.path", Types._String);
	
	public static final SessionKey JAVA_HOME = new SessionKey("java.path", Types._String);
	
	public static final SessionKey LOGVIEWER_WIDTH = new SessionKey("logviewer.width", Types._Int);
	public static final SessionKey LOGVIEWER_HEIGHT = new SessionKey("logviewer.height", Types._Int);
	public static final SessionKey LOGVIEWER_MAXIMIZED = new SessionKey("logviewer.maximized", Types._Bool);
	public static final SessionKey LOGVIEWER_ONTOP = new SessionKey("logviewer.ontop", Types._Bool);
	public static final SessionKey LOGVIEWER_HIDE_STACKTRACE_COLUMN = new SessionKey("logviewer.col.stacktrace", Types._Bool);
	public static final SessionKey LOGVIEWER_HIDE_LEVEL_COLUMN = new SessionKey("logviewer.col.level", Types._Bool);
	public static final SessionKey LOGVIEWER_HIDE_TIME_COLUMN = new SessionKey("logviewer.col.time", Types._Bool);
	public static final SessionKey LOGVIEWER_HIDE_SOURCE_COLUMN = new SessionKey("logviewer.col.source", Types._Bool);
	
	public static final SessionKey GCI_WINDOW_X = new SessionKey("gci.window.x", Types._Int);
	public static final SessionKey GCI_WINDOW_Y = new SessionKey("gci.window.y", Types._Int);
	public static final SessionKey GCI_WINDOW_WIDTH = new SessionKey("gci.window.width", Types._Int);
	public static final SessionKey GCI_WINDOW_HEIGHT = new SessionKey("gci.window.height", Types._Int);

	public static final SessionKey COMPILE_CACHE_ENABLED = new SessionKey("hxcpp.ccache.enabled", Types._Bool);
	public static final SessionKey COMPILE_CACHE_LOCATION = new SessionKey("hxcpp.ccache.loc", Types._String);
	public static final SessionKey COMPILE_CACHE_MAX_SIZE = new SessionKey("hxcpp.ccache.maxsize", Types._Int);
	
	public static final SessionKey OUTPUT_FOLDER_FLAGGING = new SessionKey("output.folder.flagging", Types._Bool);
	
	public static final SessionKey ANDROID_BUILDS_PATH = new SessionKey("android.builds.path", Types._String);
	
	public static final SessionKey FEATURE_GCI = new SessionKey("feature.gci", Types._Bool);
	public static final SessionKey FEATURE_BUILD_RECORDS = new SessionKey("feature.build.records", Types._Bool);
	public static final SessionKey FEATURE_DEVICE_MANAGER = new SessionKey("feature.device.manager", Types._Bool);
	
	public static final SessionKey LAST_LOGFILE = new SessionKey("logfile", Types._String);

	public static final SessionKey LANGUAGE_DEBUG = new SessionKey("lang.debug", Types._Bool);
	
	//DEAD KEYS
	public static final SessionKey BLOCK_FONT = new SessionKey("fonts.block", Types._String);
	
	/**
	 * Immutable pair of an id and a DataType. The type's javaType is compared by exact class in
	 * checkType, and its decode method turns preference-file strings into values.
	 */
	public static final class SessionKey
	{
		public final String id;
		public final DataType<?> type;
		
		public SessionKey(String id, DataType<?> type)
		{
			this.id = id;
			this.type = type;
		}
	}
	
	/**
	 * Synchronized, so concurrent first calls build only one object. instance is assigned before
	 * init runs, so a nested call from the same thread during init gets this partly initialised
	 * object back instead of starting another build.
	 */
	public static synchronized Session instance()
	{
		if(instance == null)
		{
			instance = new Session();
			instance.init();
		}

		return instance;
	}

	/**
	 * The order of steps matters. Keys are registered first, because put and putDefault call
	 * checkType. Defaults are seeded next, so that the preference files read in initWorkspace can
	 * replace them. Logging, the proxy and the folders come last, because they read the loaded
	 * values.
	 */
	private void init()
	{
		// getDeclaredFields also returns the non-key fields; the type test keeps only SessionKey
		// fields. When two fields share an id, the one iterated later replaces the earlier entry
		// in keys.
		for(Field f : Session.class.getDeclaredFields())
		{
			if(f.getType() == SessionKey.class)
			{
				try
				{
					// All SessionKey fields are static, so they are read with a null target. An
					// access failure is only logged, and that key stays unregistered.
					SessionKey key = (SessionKey) f.get(null);
					keys.put(key.id, key);
				}
				catch(IllegalArgumentException | IllegalAccessException e)
				{
					log.error(e.getMessage(), e);
				}
			}
		}
		
		// These use put rather than putDefault, so no registry value can replace them. A url.*
		// entry in a preferences file can still replace them, because the files are read
		// afterwards.
		put(URL_API, "http://www.studio.example/developers/api/");
		put(URL_WIKI, "http://www.studio.example/help/");
		put(URL_FAQ, "http://www.studio.example/help/");
		put(URL_ANNOTATION, "http://www.studio.example/help/");
		put(URL_PUBLISH, "http://www.studio.example/");
		put(URL_FORGE, "http://www.studio.example/forge/");
		put(URL_FORGE_STATIC, "http://static.studio.example/forge/");
		put(URL_LANG, "http://lang.studio.example/language/");
		put(URL_BASE, "http://www.studio.example/");
		put(URL_UPDATE, "http://www.studio.example/");
		
		// putDefault writes unconditionally, so these calls must come before initWorkspace;
		// otherwise they would overwrite values loaded from disk.
		putDefault(CONNECTION_TIMEOUT, 8000);

		putDefault(APP_WIDTH, -1);
		putDefault(APP_HEIGHT, -1);
		putDefault(APP_MAX, false);
		putDefault(SHOW_WELCOME, true);
		putDefault(APP_TOOLBAR, true);
		
		putDefault(ENABLE_EFFECTS, false);
		putDefault(ENABLE_TINTING, true);
		putDefault(PREVIEW_BROWSER, true);
		putDefault(RUN_MONITOR, false);
		putDefault(PREVIEW_DEBUG_DRAW, false);
		putDefault(USE_GCI_LOGGING, false);
		
		putDefault(TAB_LAYOUT, false);
		putDefault(COLORED_TABS, false);
		
		putDefault(RESIZE_DEFAULT, 2);
		
		putDefault(STENCYLTALK_ENABLED, true);
		putDefault(STENCYLFORGE_ENABLED, true);
		
		putDefault(EDU_KEY, false);
		
		putDefault(IMAGE_EDITOR, 0);
		putDefault(IMAGE_EDITOR_PATH, "");
		putDefault(SOUND_EDITOR, "");
		putDefault(CODE_EDITOR, 0);
		putDefault(CODE_EDITOR_PATH, "");
		putDefault(WIN8_SDK_PATH, "");
		putDefault(XCODE_PATH, "");
		putDefault(XCODE_IGNORE_SELECT, false);
		putDefault(ANDROID_NDK_PATH, "");
		putDefault(ANDROID_SDK_PATH, "");
		
		putDefault(PROXY_HOST, "");
		putDefault(PROXY_PORT, "");
		putDefault(PROXY_AUTH_USERNAME, "");
		putDefault(PROXY_AUTH_PASSWORD, "");
		
		putDefault(DEFAULT_USERNAME, "");
		putDefault(DEFAULT_PASSWORD, "");
		
		putDefault(IOS_CACHE, false);
		
		putDefault(SIMPLE_PALETTE, false);
		
		putDefault(DEBUG, false);

		putDefault(PREFS_AUTOSAVE, true);
		putDefault(PREFS_AUTOUPDATE, true);
		putDefault(AUTO_LOGS, true);
		putDefault(PREFS_EXPORT_POPUP, true);
		putDefault(EXTENSION_UPDATES_NOTIFY, false);
		putDefault(PREFS_GCI_AUTOUPDATE, false);
		putDefault(PREFS_SHOW_COMPILER_WARNINGS, false);
		
		putDefault(CURR_PLATFORM, "");

		putDefault(LANGUAGE_DEBUG, false);
		
		putDefault(GLOBAL_EULA, true);
		putDefault(GLOBAL_LOCALE, Locale.ENGLISH.getLanguage());
		
		putDefault(RELOAD_FIRST_TIME, false);
		putDefault(WELCOME_FIRST_TIME, false);
		putDefault(DESIGN_FIRST_TIME, false);
		putDefault(CRASH_COURSE_START, false);
		putDefault(CRASH_COURSE_FINISH, false);
		putDefault(ONCE_IOS_DEVICE, true);
		putDefault(ONCE_ANDROID_DEVICE, true);
		putDefault(ONCE_LEGEND, true);
		putDefault(ONCE_IOS_UPSELL, true);
		putDefault(ONCE_PRO_UPSELL, true);
		putDefault(ONCE_CALLERA3_UPSELL, true);
		putDefault(ONCE_WELCOME, true);
		putDefault(ONCE_VISUAL_STUDIO, true);
		putDefault(ONCE_GCC, true);
		putDefault(ONCE_LINUX64, true);

		putDefault(LOGVIEWER_WIDTH, 800);
		putDefault(LOGVIEWER_HEIGHT, 600);
		putDefault(LOGVIEWER_MAXIMIZED, false);
		putDefault(LOGVIEWER_ONTOP, false);
		putDefault(LOGVIEWER_HIDE_STACKTRACE_COLUMN, true);
		putDefault(LOGVIEWER_HIDE_LEVEL_COLUMN, true);
		putDefault(LOGVIEWER_HIDE_TIME_COLUMN, false);
		putDefault(LOGVIEWER_HIDE_SOURCE_COLUMN, true);
		
		putDefault(OUTPUT_FOLDER_FLAGGING, false);
		
		// Written directly into globalMap, so checkType does not apply. With the extension flags
		// seeded true, the copies in initExtensionFolders happen only when the global file stores
		// false.
		globalMap.put(GLOBAL_WORKDIR.id, Locations.DEFAULT_WORKSPACE_LOC);
		globalMap.put(WORKDIR_STYLE.id, "true");
		globalMap.put(NEW_EXT_STYLE.id, true);
		globalMap.put(NEW_ENGINE_EXT_STYLE.id, true);
		// Loads the files over the defaults above. Everything after this line sees the stored
		// values, including the workspace location used for the log file and the folders.
		initWorkspace();
		String logfile = Locations.getLogfile();
		put(LAST_LOGFILE, logfile);
		// The root file appender is attached before LogViewer.init and before the startup log
		// lines below, so those lines reach the log file.
		initRootLogger(logfile);
		LogViewer.init();
		// Fills BUILD, which the version log line below reads; if this step came later, that line
		// would show an empty build string.
		initVersionNumbers();
		
		log.info("Logfile: " + logfile);
		log.info("OS Name: " + Util.OS_NAME);
		log.info("OS Version: " + Util.OS_VERSION + (Util.isWindows64Bit() ? " (64-bit)" : ""));
		log.info("Java Version: " + Util.JAVA_VERSION);
		log.info("Java Home Environment Variable (JAVA_HOME): " + (Util.JAVA_HOME_ENV_VAR == null ? "not set" : Util.JAVA_HOME_ENV_VAR));
		log.info("Callera Version: " + Launcher.CALLERA_VERSION + " (b" + fetchString(BUILD) + ")");
		log.info("Callera Workspace: " + getWorkspaceDir());
		log.info("User Working Directory: " + Locations.USER_DIR);
		log.info("User Home Directory: " + Locations.USER_HOME);
		log.info("System Path: " + Util.getSystemPathVariable());
		log.info("Haxe Version: " + Haxe.getVersion());
		
		// This runs after initWorkspace, so it replaces whatever the preference files stored for
		// this key (the registry override in putDefault still applies).
		putDefault(SIGN_IN, false);
		
		initProxy();
		initTempFolders();
		initExtensionFolders();
		
		// Makes sure the games and extensions folders exist under the resolved workspace,
		// including the folder prefix for its style.
		new File(getWorkspaceDir() + Locations.getFolderPrefix(getWorkspaceDir()) + Locations.GAMES_FOLDER).mkdirs();
		new File(getWorkspaceDir() + Locations.getFolderPrefix(getWorkspaceDir()) + Locations.EXTENSIONS_FOLDER).mkdirs();
	}
	
	//Loads the global, installation-local, workspace and auth preferences.
	private void initWorkspace()
	{
		// Runs first, so a global preferences file at the old Windows location is moved before the
		// existence check below.
		copyOldWinPrefs();
		
		if(new File(Locations.GLOBAL_PREFS).exists())
		{
			// The global file sets the workspace location and style, which getPrefsLocation
			// depends on, so it must be read before the workspace file.
			readLocalDictionary(Locations.GLOBAL_PREFS, globalMap);
		}

		if(new File("prefs/LocalCalleraWorks.prefs").exists()) {
			// The installation-local file can redirect the workspace; it too must be loaded before
			// getPrefsLocation is called.
			readLocalDictionary("prefs/LocalCalleraWorks.prefs", installationLocalMap);
		}
		
		if(new File(Locations.getPrefsLocation()).exists())
		{
			readLocalDictionary(Locations.getPrefsLocation(), map);
		}
		
		else
		{
			// When no workspace preferences file exists yet, save creates one, seeded from
			// prefs/install.txt if present, and writes the global file too.
			save();
		}

		if(!new File(Locations.getAuthsLocation()).exists())
		{
			// With no auth file, credentials already in the map from the workspace preferences are
			// written out, but only when both the username and the password are present.
			if(containsKey(USERNAME) && containsKey(PASSWORD))
			{
				writeAuthFile();
			}
		}

		else
		{
			// The auth file is read into the main map after the workspace preferences, so its
			// username and password replace any stored there.
			readLocalDictionary(Locations.getAuthsLocation(), map);
		}
	}
	
	/**
	 * Loader supplies raw string pairs; each known id is decoded through its key's DataType into
	 * dict. For example, a line for ui.tab.colored with text "true" becomes Boolean true under
	 * that id. Unknown ids are logged and dropped, so stray entries never reach the typed maps.
	 */
	private void readLocalDictionary(String url, Map<String, Object> dict)
	{
		Map<String, String> map = new HashMap<>();
		Loader.readLocalDictionary(url, map);
		for(Map.Entry<String, String> entry : map.entrySet())
		{
			SessionKey key = keys.get(entry.getKey());
			if(key != null)
			{
				dict.put(key.id, key.type.decode(entry.getValue()));
			}
			else
			{
				log.warn("Session key " + entry.getKey() + " doesn't exist. Ignoring.");
			}
		}
	}
	
	private void initRootLogger(String logfile)
	{
		try
		{
			// Each log line holds an ISO8601 timestamp, the level padded to five characters, the
			// thread in brackets, the logger category and then the message.
			PatternLayout layout = new PatternLayout("%d{ISO8601} %-5p [%t] %c: %m%n");
			// Creating the appender opens the log file; if that fails, the IOException is logged
			// and no file output is attached.
			FileAppender appender = new FileAppender(layout, logfile);
			appender.setEncoding("UTF-8");
			Logger.getRootLogger().addAppender(appender);
		}
		
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}
	
	private void initVersionNumbers()
	{
		// Both paths are relative to the process working directory, so the install folder is
		// expected to be the current directory.
		File versionFile = new File("plaf/version.txt");
		File builddateFile = new File("plaf/builddate.txt");
		
		String buildNumber;
		String buildDate;
		
		try
		{
			buildNumber = FileUtils.readFileToString(versionFile).trim();
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			// A missing or unreadable file yields "Unknown", so BUILD and BUILD_DATE are always
			// set after this method.
			buildNumber = "Unknown";
		}

		try
		{
			buildDate = FileUtils.readFileToString(builddateFile).trim();
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			buildDate = "Unknown";
		}
		
		put(BUILD, buildNumber);
		put(BUILD_DATE, buildDate);
		put(VERSION, Launcher.CALLERA_VERSION.toString());
	}
	
	private void initProxy()
	{
		// The authenticator is installed only when a proxy username is set. It reads the username
		// and password from the map each time it is asked, so later edits to those keys take
		// effect without reinstalling it.
		if(!fetchString(PROXY_AUTH_USERNAME).isEmpty())
		{
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication()
				{
					return new PasswordAuthentication(fetchString(PROXY_AUTH_USERNAME), fetchString(PROXY_AUTH_PASSWORD).toCharArray());
				}
			});

			// The same credentials are also exported as system properties alongside the host and
			// port below. Empty settings leave the matching properties untouched.
			System.setProperty("http.proxyUser", fetchString(PROXY_AUTH_USERNAME));
			System.setProperty("http.proxyPassword", fetchString(PROXY_AUTH_PASSWORD));
		}

		if(!fetchString(PROXY_HOST).isEmpty())
		{
			System.setProperty("http.proxyHost", fetchString(PROXY_HOST));
		}

		if(!fetchString(PROXY_PORT).isEmpty())
		{
			System.setProperty("http.proxyPort", fetchString(PROXY_PORT));
		}
	}
	
	/**
	 * createTempFile reserves a unique name as a file; deleting it and making a directory with
	 * that name gives a unique temp folder. deleteOnExit removes it only if it is empty at exit.
	 * On failure CALLERA_TEMP_PATH stays unset and getTempPath returns "".
	 */
	private void initTempFolders()
	{
		try
		{
			File tempFolder = File.createTempFile("callera", "");
			FileHelper.delete(tempFolder);
			tempFolder.mkdir();
			tempFolder.deleteOnExit();
			put(CALLERA_TEMP_PATH, tempFolder.getCanonicalPath());
		}
		
		catch(IOException e)
		{
			log.error("Could not create temporary sandbox locations.", e);
		}
	}
	
	private void initExtensionFolders()
	{
		// These flags are normally true. When the global file stored false, the old bundled
		// extensions are copied once and the flag is set true in memory; it is persisted by the
		// next writeGlobalPrefsFile.
		if(!globalMap.fetchBool(NEW_EXT_STYLE.id))
		{
			copyToolsetExtensionFolder();
			globalMap.put(NEW_EXT_STYLE.id, true);
		}

		if(!globalMap.fetchBool(NEW_ENGINE_EXT_STYLE.id))
		{
			copyEngineExtensionFolder();
			globalMap.put(NEW_ENGINE_EXT_STYLE.id, true);
		}
	}
	
	private void copyToolsetExtensionFolder()
	{
		String workspace = getWorkspaceDir();
		// Source folder relative to the working directory. When it is absent, nothing is copied,
		// but the caller still marks the migration as done.
		File oldExts = new File("plaf" + File.separator + "sw" + File.separator);
		File newExts = new File(workspace + Locations.getFolderPrefix(workspace) + Locations.EXTENSIONS_FOLDER);
		
		if(oldExts.isDirectory())
		{
			log.info("Copying toolset extensions to workspace.");
			FileHelper.copyDirectory(oldExts, newExts);
		}
	}
	
	private void copyEngineExtensionFolder()
	{
		String workspace = getWorkspaceDir();
		File oldEngineExts = new File("plaf" + File.separator + "haxe" + File.separator + "extensions");
		File newEngineExts = new File(workspace + Locations.getFolderPrefix(workspace) + Locations.ENGINE_EXT_FOLDER);
		
		if(oldEngineExts.isDirectory())
		{
			log.info("Copying engine extensions to workspace.");
			FileHelper.copyDirectory(oldEngineExts, newEngineExts);
		}
	}
	
	/**
	 * Returns the live map, not a copy, so changes made by callers affect getWorkspaceDir,
	 * getWorkspaceStyle and the next global file write.
	 */
	public HashMap<String, Object> getGlobalMap()
	{
		return globalMap;
	}
	
	public void writeAuthFile()
	{
		try
		{
			// Makes sure the file exists, then writes just the username and password taken from
			// the main map; an empty string is written when either is absent.
			new File(Locations.getAuthsLocation()).createNewFile();
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(USERNAME.id, getUsername());
			map.put(PASSWORD.id, getPassword());
			
			Loader.writeLocalDictionary(Locations.getAuthsLocation(), map);
		}
		
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}
	
	public void save()
	{
		try
		{
			File prefs = new File(Locations.getPrefsLocation());

			if(!prefs.exists())
			{
				log.info("No workspace preferences found. " + Locations.getPrefsLocation() + " does not " +
					"exist. Creating new one.");
				// The parent folders are created first, because the workspace prefs folder may not
				// exist yet on a first run or a new workspace.
				prefs.getParentFile().mkdirs();
				prefs.createNewFile();
				File defaultPrefs = new File("prefs/install.txt");
				if(defaultPrefs.exists())
				{
					log.info("Reading defaults from: " + defaultPrefs.getAbsolutePath() + ".");
					// On first creation, install defaults are loaded into the main map with Loader
					// directly, without the key lookup and decoding that the private
					// readLocalDictionary applies, and they are then written out with everything
					// else.
					Loader.readLocalDictionary("prefs/install.txt", map);
				}
			}
			
			// Writes the whole main map, including values that were only seeded as defaults, and
			// then the global file, so each save writes both files.
			Loader.writeLocalDictionary(Locations.getPrefsLocation(), map);
			writeGlobalPrefsFile();
		}

		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}
	
	private void writeGlobalPrefsFile()
	{
		try
		{
			new File(Locations.GLOBAL_PREFS).getParentFile().mkdirs();
			new File(Locations.GLOBAL_PREFS).createNewFile();
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Uses the global-only workspace path, so an installation-local override never leaks
			// into the global file.
			map.put(GLOBAL_WORKDIR.id, getWorkspaceDir(true));
			map.put(WORKDIR_STYLE.id, globalMap.get(WORKDIR_STYLE.id));

			map.put(NEW_EXT_STYLE.id, globalMap.fetchBool(NEW_EXT_STYLE.id));
			map.put(NEW_ENGINE_EXT_STYLE.id, globalMap.fetchBool(NEW_ENGINE_EXT_STYLE.id));
			
			Loader.writeLocalDictionary(Locations.GLOBAL_PREFS, map);
		}
		
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}
	
	private static void copyOldWinPrefs()
	{
		if(Util.isWindows())
		{
			try
			{
				File winPref = new File(Locations.OLD_WIN_GLOBAL_PREFS);
				if(winPref.exists())
				{
					log.info("Moving prefs file to new location.");
					// The old file is deleted only after the copy exists at the new location, so a
					// failed copy leaves the original in place.
					FileUtils.copyFile(new File(Locations.OLD_WIN_GLOBAL_PREFS), new File(Locations.GLOBAL_PREFS));
					
					if(new File(Locations.GLOBAL_PREFS).exists())
					{
						FileHelper.delete(winPref);
					}
				}
			}
			
			catch(IOException e)
			{
				log.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Checks the stored workspace at startup and may reset it to the default location. Each branch
	 * below calls setWorkspaceDir with no prompt, which also makes sure the folders are there.
	 */
	public void checkWorkspace()
	{
		//Blank means move it back to default.
		if(getWorkspaceDir().isEmpty())
		{
			// Used when neither the local nor the global setting gives a non-blank path.
			setWorkspaceDir(Locations.DEFAULT_WORKSPACE_LOC, false);
		}
		
		else if
		(
			!new File(getWorkspaceDir() + Locations.getFolderPrefix()).exists()
			&& !new File(Locations.OLD_WIN_GLOBAL_PREFS).exists()
			&& !new File(Locations.GLOBAL_PREFS).exists() 
		)
		{
			// Neither the workspace folder nor any global preferences file exists. Clearing the
			// global value makes getWorkspaceDir fall back to the default before the move.
			globalMap.put(GLOBAL_WORKDIR.id, "");
			setWorkspaceDir(Locations.DEFAULT_WORKSPACE_LOC, false);
		}
		
		else if(getWorkspaceStyle() == WorkDirStyle.SW_PREFIX)
		{
			// For the prefix style, the current directory is passed back through setWorkspaceDir,
			// whose worker rewrites the style to "true" whenever the normalized paths differ.
			setWorkspaceDir(getWorkspaceDir(), false);
		}
		
		else if(!new File(Locations.getGamesLocation()).exists())
		{
			// The games folder is missing from the workspace, so the global value is cleared and
			// the workspace is reset to the default.
			globalMap.put(GLOBAL_WORKDIR.id, "");
			setWorkspaceDir(Locations.DEFAULT_WORKSPACE_LOC, false);
		}
	}
	
	public String getWorkspaceDir()
	{
		return getWorkspaceDir(false);
	}
	
	/**
	 * With global set to true, the installation-local override is ignored; writeGlobalPrefsFile
	 * uses this so that only the global value is saved.
	 */
	public String getWorkspaceDir(boolean global)
	{
		String folder;
		// String.valueOf turns a missing flag into "null", which parses as false, so the local
		// override applies only when the flag is stored as true.
		if(!global && Boolean.parseBoolean(String.valueOf(installationLocalMap.get(LOCAL_WORKDIR_ENABLED.id))))
			folder = installationLocalMap.fetchString(LOCAL_WORKDIR.id, "");
		else
			folder = (String) globalMap.get(GLOBAL_WORKDIR.id);
		
		// A null, empty or all-space setting resolves to the default workspace location.
		if(folder == null || folder.trim().isEmpty())
			folder = Locations.DEFAULT_WORKSPACE_LOC;
		
		else
		{
			// A value ending in a backslash followed by a slash has both characters stripped
			// before Locations.getPath. For example, "C:\work\/" becomes "C:\work" and is then
			// passed to getPath.
			if(folder.endsWith("\\/"))
			{
				//inconsistent slashes: we change both here and the global pref for consistency
				folder = Locations.getPath
				(
					new String[]
					{
						folder.substring(0, folder.length() - 2)
					}
				);
				
				// The cleaned path is stored back in globalMap, even when it came from the
				// installation-local map.
				globalMap.put(GLOBAL_WORKDIR.id, folder);
			}
			else if(folder.endsWith("/") || folder.endsWith("\\"))
			{
				/* already ends with a separator */
			}
			else
			{
				// A value with no trailing separator is passed through Locations.getPath; a value
				// ending in one separator is returned as it is.
				folder = Locations.getPath
				(
					new String[]
					{
						folder
					}
				);
			}
		}
		
		return folder;
	}
	
	//Defaults to SW_ROOT when no style is set
	public WorkDirStyle getWorkspaceStyle()
	{
		String style;
		
		// The local style is used only when the local workspace override is enabled; a missing
		// local style reads as "true", which is SW_ROOT.
		if(Boolean.parseBoolean(String.valueOf(installationLocalMap.get(LOCAL_WORKDIR_ENABLED.id)))) {
			style = installationLocalMap.fetchString(LOCAL_WORKDIR_STYLE.id, "true");
		}
		else {
			style = (String) globalMap.get(WORKDIR_STYLE.id);
		}

		// Blank or missing styles are handled here because fromString cannot take null.
		if(style == null || style.trim().isEmpty())
		{
			return WorkDirStyle.SW_ROOT;
		}

		return WorkDirStyle.fromString(style);
	}
	
	/**
	 * Moves the workspace to location, first checking that it differs from the current one and is
	 * not inside one of the old workspace's working folders. When prompt is true, the user chooses
	 * whether to copy the old contents (YES), start with fresh folders (NO) or abort (CANCEL). The
	 * copying runs in a CalleraWorker, and the global location is updated only when that work
	 * finishes.
	 */
	public void setWorkspaceDir(String location, boolean prompt)
	{
		final LanguagePack lang = LanguagePack.get();
		
		// A null location, as from a cancelled chooser, does nothing.
		if(location == null)
		{
			return;
		}
		
		final String oldLoc = getWorkspaceDir();
		// The new location is normalized through Locations.getPath before the comparison, while
		// the old one comes from getWorkspaceDir, which may include the local override.
		final String newLoc = Locations.getPath(new String[]{location});
		
		// Absolute files are compared, so relative and absolute spellings of the same folder count
		// as equal.
		File oldDir = new File(oldLoc).getAbsoluteFile();
		File newDir = new File(newLoc).getAbsoluteFile();
		
		//Nothing to do while a game is open or when the location is unchanged
		if(Game.getGame() != null || oldDir.equals(newDir))
			return;
		
		// These are the old workspace's protected folders; a new workspace placed inside any of
		// them would be copied into itself.
		File games = new File(oldLoc + Locations.getFolderPrefix(oldLoc) + Locations.GAMES_FOLDER).getAbsoluteFile();
		File prefs = new File(oldLoc + Locations.getFolderPrefix(oldLoc) + Locations.PREFS_FOLDER).getAbsoluteFile();
		File exts = new File(oldLoc + Locations.getFolderPrefix(oldLoc) + Locations.EXTENSIONS_FOLDER).getAbsoluteFile();
		File engineExts = new File(oldLoc + Locations.getFolderPrefix(oldLoc) + Locations.ENGINE_EXT_FOLDER).getAbsoluteFile();
		File logs = new File(oldLoc + Locations.getFolderPrefix(oldLoc) + Locations.LOGS_FOLDER).getAbsoluteFile();
		
		//Refuse a new location inside the old workspace's games, prefs, logs or extensions folders.
		File temp = newDir;
		// Walks up from the new directory until it reaches the old workspace root or the
		// file-system root. For example, with old workspace /w, a new location of
		// /w<prefix>games/x has the games folder as an ancestor and is refused. A new folder
		// elsewhere inside /w stops at /w and is allowed.
		while(temp != null && !temp.equals(oldDir))
		{
			if(temp.equals(games))
			{
				MessageDialog.showErrorDialog("", lang.get("work.error.loc.games"));
				return;
			}
			
			else if(temp.equals(prefs))
			{
				MessageDialog.showErrorDialog("", lang.get("work.error.loc.prefs"));
				return;
			}
			
			else if(temp.equals(logs))
			{
				MessageDialog.showErrorDialog("", lang.get("work.error.loc.logs"));
				return;
			}
			
			else if(temp.equals(exts))
			{
				MessageDialog.showErrorDialog("", lang.get("work.error.loc.exts"));
				return;
			}
			
			else if(temp.equals(engineExts))
			{
				MessageDialog.showErrorDialog("", lang.get("work.error.loc.engineexts"));
				return;
			}

			temp = temp.getParentFile();
		}
		
		UI.Choice result;
		// Without a prompt, the choice is treated as YES, so the old contents are always copied.
		if(prompt)
		{
			result = UI.showYesNoCancelPrompt(lang.get("prefs.work.folder.copy"), lang.get("prefs.work.folder.copy.i"));
			if(result == UI.Choice.CANCEL)
				return;
		}
		else
		{
			result = UI.Choice.YES;
		}
		
		log.info("The Callera workspace is: " + globalMap.get(GLOBAL_WORKDIR.id));
		log.info("The Callera workspace is being set to: " + newLoc);
		
		// The worker captures oldLoc, newLoc and result. globalMap still holds the old location
		// while the copying runs, so getWorkspaceDir keeps returning the old folder until near the
		// end.
		new CalleraWorker()
		{
			@Override
			public Integer doInBackground()
			{
				File oldGames = new File(oldLoc + Locations.getFolderPrefix(oldLoc) + Locations.GAMES_FOLDER);
				File oldPrefs = new File(oldLoc + Locations.getFolderPrefix(oldLoc) + Locations.PREFS_FOLDER);
				File oldLogs = new File(oldLoc + Locations.getFolderPrefix(oldLoc) + Locations.LOGS_FOLDER);
				File oldExts = new File(oldLoc + Locations.getFolderPrefix(oldLoc) + Locations.EXTENSIONS_FOLDER);
				File oldEngineExts = new File(oldLoc + Locations.getFolderPrefix(oldLoc) + Locations.ENGINE_EXT_FOLDER);
				File oldBeha = new File(oldLoc + Locations.getFolderPrefix(oldLoc) + Locations.BEHAVIORS_FOLDER);
				
				//Set first
				globalMap.put(WORKDIR_STYLE.id, "true");
				
				// The new workspace root, with its style prefix, is created before the copies so
				// that each destination has a parent folder.
				File newSWWork = new File(newLoc + Locations.getFolderPrefix(newLoc));
				File newGames = new File(newLoc + Locations.getFolderPrefix(newLoc) + Locations.GAMES_FOLDER);
				File newPrefs = new File(newLoc + Locations.getFolderPrefix(newLoc) + Locations.PREFS_FOLDER);
				File newLogs = new File(newLoc + Locations.getFolderPrefix(newLoc) + Locations.LOGS_FOLDER);
				File newExts = new File(newLoc + Locations.getFolderPrefix(newLoc) + Locations.EXTENSIONS_FOLDER);
				File newEngineExts = new File(newLoc + Locations.getFolderPrefix(newLoc) + Locations.ENGINE_EXT_FOLDER);
				File newBeha = new File(newLoc + Locations.getFolderPrefix(newLoc) + Locations.BEHAVIORS_FOLDER);
				
				//If not exists, create
				newSWWork.mkdirs();
				
				//Copy prefs over no matter what
				copyWorkspaceSubFolder(oldPrefs, newPrefs, "Copying preferences...", true);
				
				// YES copies every folder. Preferences and logs are copied with override true, and
				// games, extensions and behaviors with override false; preferences are copied in
				// either case above.
				if(result == UI.Choice.YES)
				{
					copyWorkspaceSubFolder(oldGames, newGames, "Copying games and kits...", false);
					copyWorkspaceSubFolder(oldLogs, newLogs, "Copying log files...", true);
					copyWorkspaceSubFolder(oldExts, newExts, "Copying extensions...", false);
					copyWorkspaceSubFolder(oldEngineExts, newEngineExts, "Copying engine extensions...", false);
					copyWorkspaceSubFolder(oldBeha, newBeha, "Copying behaviors...", false);
				}
				//If no, create fresh folders
				else
				{
					createWorkspaceSubFolder(newGames);
					createWorkspaceSubFolder(newLogs);
					createWorkspaceSubFolder(newExts);
					createWorkspaceSubFolder(newEngineExts);
					createWorkspaceSubFolder(newBeha);
				}
				
				// The location is recorded only after the copies or folder creation, and then
				// persisted by writeGlobalPrefsFile.
				globalMap.put(GLOBAL_WORKDIR.id, newLoc);
				
				SW.get().getApp().getTaskManager().hideProgress();
				// Only the global file is written here; the main map is not saved to the new
				// workspace by this method.
				writeGlobalPrefsFile();
				
				SW.get().getApp().getPreferencesDialog().refresh();
				SW.get().getApp().refreshWelcomeCenter();
				
				return 1;
			}
			
			// Shows the progress message before each copy; a source missing in the old workspace
			// is logged and skipped rather than treated as an error.
			private void copyWorkspaceSubFolder(File src, File dest, String msg, boolean override)
			{
				SW.get().getApp().getTaskManager().showProgress(msg);
				if(src.exists())
				{
					FileHelper.copyDirectory(src, dest, override);
				}
				
				else
				{
					log.warn("'" + src.getName() + "' does not exist in old workspace. Skip.");
				}
			}

			// Used on the NO path to create an empty folder; an existing folder is left as it is.
			private void createWorkspaceSubFolder(File dest)
			{
				if(!dest.exists())
				{
					dest.mkdir();
				}
			}
		}.execute();
	}
		
	public String getCurrentLogfile()
	{
		return fetchString(LAST_LOGFILE);
	}
	
	public Locale getLocale()
	{
		String languageCode = fetchString(GLOBAL_LOCALE);

		// A missing or empty language code is replaced with English, and that code is stored back
		// in the map.
		if(languageCode.isEmpty())
		{
			languageCode = Locale.ENGLISH.getLanguage();
			put(GLOBAL_LOCALE, languageCode);
		}
		
		return new Locale(languageCode);
	}
	
	/**
	 * Returns the configured Android build folder, or the workspace-root "android-builds" folder
	 * when none is set or the chosen folder fails the read-write check. The returned folder is
	 * created if it is missing.
	 */
	public String getAndroidBuildPath()
	{
		String androidBuilds = fetchString(ANDROID_BUILDS_PATH);
		File f = new File(androidBuilds);
		
		if(androidBuilds.isEmpty())
		{
			log.warn("No android build folder is chosen. Defaulting to [workspace]/android-builds.");
			f = new File(Locations.getWorkspaceRoot(), "android-builds");
			androidBuilds = f.getAbsolutePath();
		}
		else if(!FileHelper.checkDirectoryReadWritePermissions(f))
		{
			log.error("The chosen android build folder isn't writable. Defaulting to [workspace]/android-builds.");
			f = new File(Locations.getWorkspaceRoot(), "android-builds");
			androidBuilds = f.getAbsolutePath();
		}
		// Runs on every path, so the folder exists whether it is the user's choice or the
		// fallback.
		f.mkdirs();
		
		return androidBuilds;
	}

	/* Methods */

	public int getWidth()
	{
		return fetchInt(APP_WIDTH);
	}

	public int getHeight()
	{
		return fetchInt(APP_HEIGHT);
	}

	public boolean isMaximized()
	{
		return fetchBool(APP_MAX);
	}

	public String getUsername()
	{
		return fetchString(USERNAME);
	}

	public int getUsergroup()
	{
		return fetchInt(USERGROUP);
	}

	public String getPassword()
	{
		return fetchString(PASSWORD);
	}
	
	public String getDefaultUsername()
	{
		return fetchString(DEFAULT_USERNAME);
	}
	
	public String getDefaultPassword()
	{
		return fetchString(DEFAULT_PASSWORD);
	}
	
	/**
	 * Uses the same group number that the USERGROUP key notes; a missing group fetches as 0.
	 */
	public boolean isAdmin()
	{
		return getUsergroup() == 2;
	}

	/**
	 * The name must match the current username ignoring case, unless the user is an admin. A null
	 * name never matches a username, so only admins pass then.
	 */
	public boolean canEditResource(String name)
	{
		return getUsername().equalsIgnoreCase(name) || isAdmin();
	}

	public int getTimeout()
	{
		return fetchInt(CONNECTION_TIMEOUT);
	}

	public String getTempPath()
	{
		return fetchString(CALLERA_TEMP_PATH);
	}

	public String getJavaHome()
	{
		return fetchString(JAVA_HOME);
	}

	public String getAndroidNDKPath()
	{
		return fetchString(ANDROID_NDK_PATH);
	}

	public String getAndroidSDKPath()
	{
		return fetchString(ANDROID_SDK_PATH);
	}

	public int getResizeMethod()
	{
		return fetchInt(RESIZE_DEFAULT);
	}

	/**
	 * The second argument to these fetchBool calls is the fallback passed to the map. SIGN_IN is
	 * forced to false during init, so it normally reads false until something sets it.
	 */
	public boolean isSignedIn()
	{
		return fetchBool(SIGN_IN, true);
	}

	public boolean canAuthenticate()
	{
		return fetchBool(PREFS_AUTH, true);
	}

	public boolean canAutoUpdate()
	{
		return fetchBool(PREFS_AUTOUPDATE, false);
	}

	public boolean previewFromBrowser()
	{
		return fetchBool(PREVIEW_BROWSER, false);
	}

	public boolean coloredTabs()
	{
		return fetchBool(COLORED_TABS, false);
	}

	public boolean fixedWidthTabs()
	{
		return fetchBool(TAB_LAYOUT, false);
	}

	public boolean extensionRepositoriesEnabled()
	{
		return fetchBool(PREFS_REPOSITORIES_ENABLED, false);
	}

	public boolean showEULA()
	{
		return fetchBool(GLOBAL_EULA, true);
	}

	public boolean sentEULA()
	{
		return fetchBool(GLOBAL_EULA_SUBMITTED, true);
	}
	
	public boolean isExpiredSubscriber()
	{
		// PLANS_CACHE, FLASH_CACHE and IOS_CACHE all fall back to true. IOS_CACHE is seeded false
		// in init, while FLASH_CACHE and PLANS_CACHE are not seeded; with no stored values, the
		// subscriber check is true and this method returns false.
		return !isSomeKindOfSubscriber() && fetchBool(PLANS_CACHE, true);
	}
	
	public boolean isSomeKindOfSubscriber()
	{
		return isIOSSubscriber() || isFlashSubscriber();
	}
	
	public boolean isIOSSubscriber()
	{
		return fetchBool(IOS_CACHE, true);
	}
	
	public boolean isFlashSubscriber()
	{
		return fetchBool(FLASH_CACHE, true);
	}
	
	public boolean isLanguageDebugMode()
	{
		return fetchBool(LANGUAGE_DEBUG, false);
	}
	
	public boolean isEducationMode()
	{
		return fetchBool(EDU_KEY);
	}
	
	public boolean isCalleraForgeEnabled()
	{
		return fetchBool(STENCYLFORGE_ENABLED);
	}
	
	public boolean isGCIAutoupdateEnabled()
	{
		// The capability check comes first, so the stored preference is ignored when GCI is
		// unavailable.
		if(!SW.get().getAppCapabilities().gciEnabled())
		{
			return false;
		}
		
		return fetchBool(PREFS_GCI_AUTOUPDATE);
	}
	
	/**
	 * Returns the live main map; writes made through it skip checkType, so values of the wrong
	 * type can enter without any error.
	 */
	public ObjectMap getMap()
	{
		return map;
	}
	
	/**
	 * Requires the value's exact runtime class to equal the key's javaType. For example,
	 * put(APP_WIDTH, 5) boxes to Integer and passes, but put(APP_WIDTH, "5") throws. A null value
	 * fails at getClass, and an unregistered key id fails at the lookup.
	 */
	private void checkType(SessionKey key, Object value)
	{
		if(keys.get(key.id).type.javaType != value.getClass())
		{
			throw new IllegalArgumentException(key.id + " is a " + keys.get(key.id).type.javaType.getSimpleName()
					+ ". Cannot assign value " + value);
		}
	}
	
	/**
	 * Stops a key from being read through the wrong typed getter; for example, fetchInt(DEBUG)
	 * throws because DEBUG is a Boolean key.
	 */
	private void checkType(SessionKey key, Class<?> cls)
	{
		if(keys.get(key.id).type.javaType != cls)
		{
			throw new IllegalArgumentException(key.id + " is a " + keys.get(key.id).type.javaType.getSimpleName()
					+ ". Cannot retrieve as " + cls.getSimpleName());
		}
	}
	
	/**
	 * Returns whatever the map previously held under this id.
	 */
	public Object put(SessionKey key, Object value)
	{
		checkType(key, value);
		return map.put(key.id, value);
	}
	
	public boolean containsKey(SessionKey key)
	{
		return map.containsKey(key.id);
	}
	
	/**
	 * Checks the type first, then returns "" when the map yields no value, so callers such as
	 * initProxy can call isEmpty without a null check.
	 */
	public String fetchString(SessionKey key)
	{
		checkType(key, String.class);
		return map.fetchString(key.id, "");
	}
	
	public String fetchString(SessionKey key, String defaultValue)
	{
		checkType(key, String.class);
		return map.fetchString(key.id, defaultValue);
	}
	
	/**
	 * Missing values read as 0; APP_WIDTH and APP_HEIGHT are seeded with -1 so that "not set" can
	 * be told apart from zero.
	 */
	public int fetchInt(SessionKey key)
	{
		checkType(key, Integer.class);
		return map.fetchInt(key.id, 0);
	}
	
	public int fetchInt(SessionKey key, int defaultValue)
	{
		checkType(key, Integer.class);
		return map.fetchInt(key.id, defaultValue);
	}
	
	/**
	 * Missing values read as false; the overloaded form lets a caller choose true instead.
	 */
	public boolean fetchBool(SessionKey key)
	{
		checkType(key, Boolean.class);
		return map.fetchBool(key.id, false);
	}
	
	public boolean fetchBool(SessionKey key, boolean defaultValue)
	{
		checkType(key, Boolean.class);
		return map.fetchBool(key.id, defaultValue);
	}
	
	/**
	 * Always writes a value, overwriting anything already in the map; this is why init calls it
	 * before loading preferences, except for SIGN_IN.
	 */
	public void putDefault(SessionKey key, Object value)
	{
		checkType(key, value);
		try
		{
			if(Util.isWindows())
			{
				// On Windows, a string value named by the key id, in the registry path given by
				// Locations.REGISTRY_LOC under HKEY_LOCAL_MACHINE, overrides the default. A failed
				// lookup, such as an absent value, raises a RuntimeException that is caught below.
				String vstr = Advapi32Util.registryGetStringValue
				(
					WinReg.HKEY_LOCAL_MACHINE,
					Locations.REGISTRY_LOC,
					key.id
				 );
				
				// An empty registry string is ignored, and the code default is used instead.
				if(vstr != null && !vstr.isEmpty())
				{
					// The registry text is converted according to the default's type. For example,
					// "1200" for an Integer default becomes 1200, and Boolean.valueOf turns any
					// text other than "true", in any case, into false.
					if(value instanceof Integer)
					{
						// Non-numeric text makes Integer.valueOf throw NumberFormatException,
						// which the catch below turns into the default.
						map.put(key.id, Integer.valueOf(vstr));
					}
					else if(value instanceof Boolean)
					{
						map.put(key.id, Boolean.valueOf(vstr));
					}
					else
					{
						map.put(key.id, vstr);
					}
					
					return;
				}
			}
			
			map.put(key.id, value);
		}
		
		catch(RuntimeException e)
		{
			// Any runtime failure during the registry lookup or conversion falls back to the given
			// default, so the key always ends up with a value.
			map.put(key.id, value);
		}
	}
}
