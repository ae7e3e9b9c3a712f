/*
 * Builds the path strings for the program's folders and files; it reads no files, though
 * getLogfile and getGameExtensionLocation(…, true) create folders. Fixed names sit in constants,
 * getPath joins parts into a folder path, and every workspace path runs through getWorkspaceRoot.
 * That method takes the workspace folder from Session and adds the prefix from getFolderPrefix.
 * Game paths then add the games folder and the game name, while the scene methods give paths
 * relative to a game folder. Session must be set up before any workspace-based method is called.
 */
package callera.sw.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.sw.Session;

/**
 * Every folder and file the program names. Folder results end with a separator, so callers can
 * append file names. Install-relative folders (plaf, data, res, prefs) resolve against the working
 * directory; the workspace comes from Session.
 */
public class Locations
{
	public static final String SEP = File.separator;
	
	public static final String USER_HOME = System.getProperty("user.home");
	public static final String USER_DIR = System.getProperty("user.dir");
	
	public static final String WORKSPACE_NAME = "CalleraWorks";
	/**
	 * Ends with a separator, like the folders getPath returns.
	 */
	public static final String DEFAULT_WORKSPACE_LOC = USER_HOME + SEP + WORKSPACE_NAME + SEP;
	public static final String GLOBAL_PREFS = USER_HOME + SEP + ".callera" + SEP + "global.prefs";
	public static final String OLD_WIN_GLOBAL_PREFS = USER_HOME + SEP + "callera-global.prefs";
	public static final String REGISTRY_LOC = "SOFTWARE\\Callera";
	
	/**
	 * Relative, so it resolves against the working directory of the process.
	 */
	public static final String PLAF_FOLDER = "plaf" + SEP;
	public static final String HAXE_LIB_FOLDER = PLAF_FOLDER + "haxe" + SEP + "lib" + SEP;
	
	public static final String GAMES_FOLDER = "games";
	public static final String PREFS_FOLDER = "prefs";
	public static final String LOGS_FOLDER = "logs";
	public static final String EXTENSIONS_FOLDER = "extensions";
	public static final String ENGINE_EXT_FOLDER = "engine-extensions";
	public static final String BEHAVIORS_FOLDER = "behaviors";
	
	public static final String SNIPPETS_LIST = "snippets" + SEP + "list.xml";
	
	/**
	 * Joins the parts with the separator, never doubling one, and ends the result with one.
	 */
	public static String getPath(String... parts)
	{
		// Example on a system whose separator is "/": getPath("a/", "b", null, "c") appends "a/",
		// then "b" with no separator because "a/" already ends in one, skips null, adds "/c", and
		// closes with "/" to give "a/b/c/". With no non-empty part the result is the separator
		// alone.
		StringBuilder sb = new StringBuilder();
		for(String part : parts)
		{
			if(part == null || part.isEmpty())
				continue;
			// Both "/" and "\\" count, so a part ending in either is not followed by a second
			// separator, whatever File.separator is.
			if(sb.length() > 0 && !endsWithSeparator(sb.toString()))
				sb.append(SEP);
			sb.append(part);
		}
		if(!endsWithSeparator(sb.toString()))
			sb.append(SEP);
		return sb.toString();
	}
	
	private static boolean endsWithSeparator(String s)
	{
		return s.endsWith("/") || s.endsWith("\\");
	}
	
	public static String getUserHome()
	{
		return USER_HOME;
	}
	
	/**
	 * Only a SW_PREFIX workspace keeps its data in a subfolder; it is not added twice when the
	 * location already is that subfolder.
	 */
	public static String getFolderPrefix(String workspace)
	{
		if(Session.instance().getWorkspaceStyle() != Session.WorkDirStyle.SW_PREFIX)
			return "";
		// Trailing slashes and backslashes are stripped so File.getName sees the last folder:
		// "/data/CalleraWorks/" gives "CalleraWorks" and so no prefix, while "/data/ws" gets
		// "CalleraWorks" plus a separator. A null workspace becomes "", whose name is empty, so it
		// gets the prefix.
		String ws = workspace == null ? "" : workspace.replaceAll("[/\\\\]+$", "");
		if(new File(ws).getName().equals(WORKSPACE_NAME))
			return "";
		return WORKSPACE_NAME + SEP;
	}
	
	public static String getFolderPrefix()
	{
		return getFolderPrefix(Session.instance().getWorkspaceDir());
	}
	
	public static String getWorkspaceRoot()
	{
		String ws = Session.instance().getWorkspaceDir();
		// getFolderPrefix sees the same workspace string that is joined, so the prefix test and
		// the result agree; an empty prefix is skipped by getPath.
		return getPath(ws, getFolderPrefix(ws));
	}
	
	public static String getGamesLocation()
	{
		return getPath(getWorkspaceRoot(), GAMES_FOLDER);
	}
	
	public static String getPrefsDirectory()
	{
		return getPath(getWorkspaceRoot(), PREFS_FOLDER);
	}
	
	public static String getPrefsLocation()
	{
		// The prefs files are plain names appended to the folder, so they carry no trailing
		// separator.
		return getPrefsDirectory() + "workspace.prefs";
	}
	
	public static String getAuthsLocation()
	{
		return getPrefsDirectory() + "auth.txt";
	}
	
	public static String getLaunchConfigsLocation()
	{
		return getPrefsDirectory() + "launchconfigs.xml";
	}
	
	public static String getKeystoreLocation()
	{
		return getPrefsDirectory() + "android.keystore";
	}
	
	public static String getDebugKeystoreLocation()
	{
		// Under the user's home, not the workspace.
		return getPath(USER_HOME, ".android") + "debug.keystore";
	}
	
	public static String getLogLocation()
	{
		return getPath(getWorkspaceRoot(), LOGS_FOLDER);
	}
	
	public static String getLogfile()
	{
		// The folder is made first so the file can be opened at once; the stamp is to the second,
		// so two calls in the same second give the same name.
		new File(getLogLocation()).mkdirs();
		return getLogLocation() + "callera-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()) + ".log";
	}
	
	public static String getLogZipName()
	{
		return "callera-logs-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".zip";
	}
	
	public static String getExtensionsLocation()
	{
		return getPath(getWorkspaceRoot(), EXTENSIONS_FOLDER);
	}
	
	/**
	 * The folder of one engine extension; with create set the folder is made when missing.
	 */
	public static String getGameExtensionLocation(String id, boolean create)
	{
		// id is the last part; a null or empty id gives the engine-extensions folder itself.
		String loc = getPath(getWorkspaceRoot(), ENGINE_EXT_FOLDER, id);
		if(create)
			new File(loc).mkdirs();
		return loc;
	}
	
	public static String getSandboxLocation()
	{
		return getPath(getWorkspaceRoot(), "sandbox");
	}
	
	public static String getTempGameLocation()
	{
		return getPath(getSandboxLocation(), "temp-game");
	}
	
	public static String getFlashSWFLocation()
	{
		return getPath(getSandboxLocation(), "test") + "game.swf";
	}
	
	public static String getForgeDirectory()
	{
		return getPath(getSandboxLocation(), "forge");
	}
	
	public static String getTemporaryDirectory()
	{
		String temp = Session.instance().getTempPath();
		// An empty temporary path in Session falls back to the JVM's java.io.tmpdir.
		return getPath(temp.isEmpty() ? System.getProperty("java.io.tmpdir") : temp);
	}
	
	public static String getPreShippedLibraryLocation()
	{
		return getPath(PLAF_FOLDER, "library");
	}
	
	public static String getAndroidFolder()
	{
		return getPath(PLAF_FOLDER, "android");
	}
	
	public static String getXcodeProjectLocation()
	{
		return getPath(getWorkspaceRoot(), "xcode");
	}
	
	/* Per-game locations */
	
	public static String getGameLocation(String gameName)
	{
		return getPath(getGamesLocation(), gameName);
	}
	
	public static String getGameLocation(Game game)
	{
		return getGameLocation(game.getName());
	}
	
	public static String getCurrentGameLocation()
	{
		return getGameLocation(Game.getGame());
	}
	
	public static String getGamePath(Game game, String... parts)
	{
		// The game folder goes first and the parts follow in order, so getGamePath(game, "a", "b")
		// is the game folder plus "a", "b" and a closing separator.
		String[] all = new String[parts.length + 1];
		all[0] = getGameLocation(game);
		System.arraycopy(parts, 0, all, 1, parts.length);
		return getPath(all);
	}
	
	public static String getSavedResourceLocation(Game game)
	{
		return getGamePath(game, "resources");
	}
	
	/**
	 * The file of a resource: its ID followed by the suffix (scale and extension). temporary
	 * gives the copy in the temporary game folder, uri gives the result as a file URI.
	 */
	public static String getResourceLocation(Game game, Resource r, String suffix, boolean temporary, boolean uri)
	{
		// With temporary set, the folder is the sandbox's temp-game copy, whatever game is passed.
		String folder = temporary ? getPath(getTempGameLocation(), "resources") : getSavedResourceLocation(game);
		// The folder ends with a separator, so ID and suffix join directly: ID 12 with suffix
		// ".png" gives that folder plus "12.png".
		String loc = folder + r.getID() + suffix;
		// With uri set the path goes through File.toURI, which makes it absolute.
		return uri ? new File(loc).toURI().toString() : loc;
	}
	
	/* Relative to the game folder */
	
	public static String getSceneHeaderLocation(int sceneID)
	{
		// Relative to a game folder and without a trailing separator: scene 3 gives "scenes/3.xml"
		// on a "/" system.
		return "scenes" + SEP + sceneID + ".xml";
	}
	
	public static String getSceneDataLocation(int sceneID)
	{
		return "scenes" + SEP + sceneID + ".scn";
	}
	
	public static String getSceneThumbLocation(int sceneID)
	{
		return "scenes" + SEP + sceneID + ".png";
	}
	
	public static String getSceneMbsLocation(int sceneID)
	{
		// The cache file sits in a hidden ".cache" folder, not beside the other scene files.
		return ".cache" + SEP + "mbs" + SEP + "scenes" + SEP + sceneID + ".mbs";
	}
	
	/* Generated Haxe project */
	
	public static String getHXProjectDir(Game game)
	{
		return getPath(getWorkspaceRoot(), "games-generated", game.getName());
	}
	
	public static String getIOSProjectDir(Game game)
	{
		// The game is not used: every game gets the one Xcode folder of the workspace.
		return getXcodeProjectLocation();
	}
}
