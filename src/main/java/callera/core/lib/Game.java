/*
 * Loads and holds one game project for the editor. create reads game.xml (or its backup) into
 * local values and uses the private static readers to turn child elements into maps and lists. It
 * reads scene headers from scenes.xml, then hands everything to the constructor. The constructor
 * registers the instance as the opened game, fills in defaults and built-in entries, builds the
 * collision table, prepares splash images and loads snippet categories and snippets. load must
 * then be called to build the resource list and link folders, and unload releases it; the nested
 * enums and ScaleSettings map stored integers and names to values.
 */
package callera.core.lib;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JCheckBox;

import mbs.io.MbsList;

import misc.ShortVersion;
import misc.Version;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.log4j.Logger;
import org.jbox2d.collision.PolygonDef;
import org.jbox2d.common.Vec2;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.core.engine.actor.ActorGroup;
import callera.core.engine.actor.CollisionGroup;
import callera.core.engine.actor.IActorType;
import callera.core.engine.input.IControl;
import callera.core.engine.shapes.ShapeEntry;
import callera.core.engine.snippet.BehaviorEvent;
import callera.core.engine.snippet.GameAttribute;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.bundle.AppStore;
import callera.core.lib.bundle.BundleInfo;
import callera.core.lib.bundle.WindowsStoreBundleInfo;
import callera.core.lib.io.AbstractReader;
import callera.core.lib.io.IOHelper;
import callera.core.lib.io.read.ActorTypeReader;
import callera.core.lib.scene.SceneModel;
import callera.core.lib.scene.SceneTileCombiner;
import callera.core.lib.tile.AutotileFormat;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.issues.Issues;
import callera.sw.data.EditableBackground;
import callera.sw.data.EditableFont;
import callera.sw.data.EditableTileset;
import callera.sw.editors.game.advanced.ExtensionInstance;
import callera.sw.editors.game.mobile.IOSLaunchStoryboardTemplateGenerator;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.io.mbs.scene.MbsScene;
import callera.sw.io.mbs.snippet.MbsSnippet;
import callera.sw.io.write.GameImageWriter;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.NotifierHashMap;
import callera.sw.util.Util;
import callera.sw.util.VerificationHelper;
import callera.sw.util.gfx.ImageUtil;
import callera.sw.util.platform.android.AndroidVersions;

public final class Game
{
	/**
	 * Shared by every static reader and instance method for warnings about data that is repaired,
	 * skipped or unreadable while loading.
	 */
	private static final Logger log = Logger.getLogger(Game.class);
	/**
	 * Resolves language keys for snippet folder names in convertCategoryToFolder and for the
	 * toString of every nested enum.
	 */
	private static final LanguagePack lang = LanguagePack.get();

	//-------------------------------------------------------------------------------
	// Storage
	//-------------------------------------------------------------------------------

	private int ID;
	/**
	 * create sets name to the folder name whenever the stored name differs and the folder name is
	 * valid, so after loading it matches the project folder.
	 */
	private String name, description;
	/**
	 * Parsed from the root "format" attribute by Util.parseVersion, which falls back to
	 * Version.emptyVersion when the text cannot be read.
	 */
	private Version formatVersion;

	//The most readily-accessible current game
	public static Game getGame()
	{
		// Most code in this class reaches the current game through here, including
		// convertCategoryToFolder and orphanedEventCheck; it returns whatever SW holds, which is
		// null when no project is open.
		return SW.get().getOpenedGame();
	}

	/**
	 * Same lookup as getGame, reduced to a null test so callers can check before touching game
	 * state.
	 */
	public static boolean noGameOpened()
	{
		return (SW.get().getOpenedGame() == null);
	}

	/**
	 * The constructor calls this before it sets any field, so code that runs later in construction
	 * can already reach this instance through getGame.
	 */
	public static void setCurrentGame(Game game)
	{
		SW.get().setOpenedGame(game);
	}

	/**
	 * Read from the root "gameid" attribute; create also passes the same value as ID, so both
	 * start equal for a loaded project.
	 */
	private int gameID = -1;
	/**
	 * Stays -1 unless "onlineID" is present in game.xml or setOnlineID is called.
	 */
	private int onlineID = -1;
	/**
	 * When true at construction, the kit property map is replaced by a fixed gravity map and the
	 * properties read from game.xml are not kept.
	 */
	private boolean isKit = false;

	/**
	 * Filled by loadCategories. Key -1 is the scene snippet category, which getCategories leaves
	 * out.
	 */
	private final HashMap<Integer,SnippetCategory> snippetCategories;
	/**
	 * Keyed by category ID; the constructor always adds AttributeCategory.DEFAULT_CATEGORY after
	 * the read entries.
	 */
	private final HashMap<Integer,AttributeCategory> attributeCategories;
	/**
	 * Keyed by control ID; built by readInputMap, where keys with an unreadable ID get generated
	 * IDs counting up from 0.
	 */
	private final HashMap<Integer,IControl> newInputMap;
	/**
	 * Keyed by attribute name, so addAttribute with a name already present replaces the older
	 * attribute.
	 */
	private final HashMap<String,GameAttribute> attributes;

	//Collision
	private final ArrayList<CollisionGroup> cgroups;
	/**
	 * Keyed by group ID. Besides the groups read from game.xml, the constructor inserts five
	 * built-in groups, replacing any read group with the same ID.
	 */
	private final HashMap<Integer,ActorGroup> groups;

	//Resources
	private ResourceList masterPack;
	/**
	 * Keyed by pack ID; getNextPackID scans these IDs to pick a free one.
	 */
	private final HashMap<Integer,Pack> resourcePacks;

	//Snippets
	private final NotifierHashMap<Integer,ISnippet> snippets;
	/**
	 * Only scene headers (ID, name, description) are held here after create;
	 * getResourcesForBehavior loads each scene's full data on demand through loadMbs.
	 */
	private final HashMap<Integer,SceneModel> scenes;

	//Libraries
	private final HashMap<Integer,Library> libraries;

	//Kit Only
	private final HashMap<String,Object> gameKitProps;

	//Collision shapes
	private final NotifierHashMap<Integer,ShapeEntry> shapes;

	//Folders
	private final FolderMap folders;
	
	//Autotiles
	private final HashMap<Integer,AutotileFormat> autotileFormats;
	
	//Issues
	private final Issues issues = new Issues();
	
	//-------------------------------------------------------------------------------
	// Mutable Fields
	//-------------------------------------------------------------------------------

	private int width, height;
	/**
	 * Stored as read from "physicsMode" (default 0) and kept without further checks.
	 */
	public int physicsMode;
	public String haxeExtras;
	public String openflExtras;
	private String author;

	/**
	 * Scene ID taken from "defaultSceneID", 0 when absent.
	 */
	private int defaultScene = 0;

	/**
	 * Square table filled only by the constructor: for every kept collision pair (a, b), both
	 * [a][b] and [b][a] are true. collides reads it directly, so group indices must be below its
	 * side length.
	 */
	private final boolean col[][];

	//Preloader
	public Color backgroundColor = new Color(0x121212);
	/**
	 * These preloader defaults only apply to an instance whose fields are never assigned; create
	 * always passes values, using the same colors as fallbacks when attributes are missing.
	 */
	public Color barColor = new Color(0x888888);
	public Color barBackgroundColor = new Color(0x444444);
	public Color borderColor = new Color(0x444444);

	public int borderThickness = 2;

	public int barWidth = 120;
	public int barHeight = 8;
	public int barLocation = 0;
	public int barOffsetX = 0;
	public int barOffsetY = 0;
	public int barOffsetXPhone, barOffsetYPhone;
	public float barScalePhone;
	public int barOffsetXTablet, barOffsetYTablet;
	public float barScaleTablet;

	public String lockURL = "";
	public String authorURL = "";

	/**
	 * The constructor replaces any value outside 0 to 3 with 0 before storing it.
	 */
	public int splashStyle = 0;
	
	//Scaling
	public ScaleSettings projectScales, webScales, desktopScales, iOSScales, androidScales;
	/**
	 * Multiplies width and height in getWebScaledWidth and getWebScaledHeight.
	 */
	public Scale webScale = Scale.X1;
	public Scale desktopScale = Scale.X1;
	public Scale defaultProjectScale = Scale.X1;
	/**
	 * Each mode is stored in game.xml as its int value and read back with ScaleMode.fromValue,
	 * which turns unknown numbers into NO_SCALING.
	 */
	public ScaleMode scaleModeWeb = ScaleMode.NO_SCALING, scaleModeDesktop = ScaleMode.NO_SCALING, scaleModeIOS = ScaleMode.NO_SCALING, scaleModeAndroid = ScaleMode.NO_SCALING;
	public boolean startInFullScreenWeb = false;
	public boolean startInFullScreenDesktop = false;
	/**
	 * The field starts false, but create reads "forceHiResAssets" with a default of true, so a
	 * loaded project lacking the attribute ends up true.
	 */
	public boolean forceHiResAssets = false;

	//Mobile
	public HashMap<AppStore, BundleInfo> bundles;
	
	/**
	 * Also decides which template orientation updateSplashScreenToStoryboard generates and whether
	 * fixOrientation rotates an old splash image.
	 */
	public Orientation orientation = Orientation.PORTRAIT;
	public int defaultFramerate = 60;
	public int accelFramerate = 0;

	public AppType appType = AppType.UNIVERSAL;
	public ScaleMode iosLaunchScreenScaleMode = ScaleMode.NO_SCALING;
	public Color iosLaunchScreenBackground = Color.BLACK;
	/**
	 * The constructor replaces both SDK fields with ShortVersion.parseVersion results, falling
	 * back to "0.0" when the stored text cannot be parsed.
	 */
	public Version iosRootSDK = new ShortVersion("0.0");
	public Version iosTargetSDK = new ShortVersion("0.0");

	/**
	 * Built in the constructor from integer codes; create uses the codes of API levels 14 and 28
	 * when game.xml has no values.
	 */
	public AndroidVersions.AndroidVersion androidMinVersion, androidTargetVersion;

	public boolean enablePurchases = false;
	public boolean showAds = false, testAds = false;
	public boolean enableGPG = false;
	
	public int adsPosition = 0;
	
	public boolean disableBackButton = false;

	public String products = "";
	public String googleAppID = "";

	public boolean autoRotate = false;
	public boolean multitouch = false;


	/**
	 * Never empty after construction: if no atlases were read, the constructor creates four
	 * default ones with IDs 0 to 3.
	 */
	public HashMap<Integer,Atlas> atlases;
	public boolean atlasBindingDefault;
	public boolean bindAllAtlasesDefault;

	/**
	 * These and the key fields below are read from the "keys" child element when game.xml has one,
	 * otherwise from the root element.
	 */
	public String cpmID, ngID;
	public String ngKey, whirlKey, whirlKey1, ioswhirlKey, ioswhirlKey1;

	public String swfLoc;
	public int swfX, swfY, swfWidth, swfHeight;

	public PreloaderStyle preloaderStyle;

	//Web Props
	public String cwsName, cwsDesc, cwsVersion, cwsIcon16, cwsIcon128;

	//Apple Keys
	public String p12, p12Password;
	public String mobileProvisionStore, mobileProvisionAdHoc;
	public String iosTeamID;

	//Android Keys
	public String androidCert, androidPassword, androidAlias, androidPublicKey;

	/**
	 * Keyed by extension ID; a later entry with the same ID replaces an earlier one while reading.
	 */
	public HashMap<String, ExtensionInstance> extensions = new HashMap<String, ExtensionInstance>();

	public boolean antialias = true;
	public boolean pixelsnap = false;
	public boolean telemetry = false;
	public boolean disposeImages = false;

	//-------------------------------------------------------------------------------
	// Initialization
	//-------------------------------------------------------------------------------

	public static Game create(String gameLocation) throws IOException {
		// The file is read through the backup-aware helper; the name check below runs before
		// anything else so a mismatch that cannot be repaired stops loading with an IOException.
		Document doc = FileHelper.readXMLFromFileWithBackup(gameLocation + File.separator + "game.xml");
		Element root = doc.getDocumentElement();
		String folderName = new File(gameLocation).getName();
		String name =  AbstractReader.readString(root, "name");
		// Example: folder "Racer" and stored name "Racer2" gives name "Racer" plus a warning when
		// "Racer" passes VerificationHelper.isValidGameName; otherwise create throws and no Game
		// is built.
		if (!name.equals(folderName)) {
			if (VerificationHelper.isValidGameName(folderName)) {
				String msg = "Your game name (" + name + ") does not match its folder name ("
						+ folderName + "). Changing game name.";
				log.warn(msg);
				name = folderName;
			} else {
				String msg = "Your game name (" + name + ") does not match its folder name ("
						+ folderName + ") and the latter is not a valid name. Please rename the folder to match the game name.";
				throw new IOException(msg);
			}
		}
		
		//Bundles - new type XML
		HashMap<AppStore, BundleInfo> bundles = new HashMap<AppStore, BundleInfo>();
		
		//old-type XML
		if (root.hasAttribute("bundleID")) {
			// Only projects with a root "bundleID" attribute take this path. iOS and Android share
			// bundleID, Mac uses macBundleID, iOS and Mac share internalVersionIOS, and the
			// Windows entry uses its own ID, name and author. A later "bundles" child element
			// replaces this whole map.
			BundleInfo iosBundle = new BundleInfo();
			BundleInfo macBundle = new BundleInfo();
			BundleInfo androidBundle = new BundleInfo();
			WindowsStoreBundleInfo windowsBundle = new WindowsStoreBundleInfo();
			
			String bundleID = AbstractReader.readString(root, "bundleID", "com.yourcompany.gamename");
			String macBundleID = AbstractReader.readString(root, "macBundleID", "com.yourcompany.gamename");
			String windowsBundleID = AbstractReader.readString(root, "windowsBundleID");
			String windowsAppName = AbstractReader.readString(root, "windowsAppName");
			String bundleVersion = AbstractReader.readString(root, "bundleVersion", "1.0.0");
			int internalVersion = AbstractReader.readInt(root, "internalVersion", 1);
			int internalVersionIOS = AbstractReader.readInt(root, "internalVersionIOS", 1);
			String appName = AbstractReader.readString(root,"appName", "My Game");
			String windowsAuthor = AbstractReader.readString(root, "windowsAuthor");
			Color metroColor = AbstractReader.readIntColor(root, "metroColor", Color.DARK_GRAY);
			
			androidBundle.appName = appName;
			iosBundle.appName = appName;			
			macBundle.appName = appName;
			windowsBundle.appName = windowsAppName;
			
			androidBundle.id = bundleID;
			iosBundle.id = bundleID;
			macBundle.id = macBundleID;
			windowsBundle.id = windowsBundleID;
			
			androidBundle.version = bundleVersion;
			iosBundle.version = bundleVersion;
			macBundle.version = bundleVersion;
			windowsBundle.version = bundleVersion;
			
			iosBundle.internalVersion = internalVersionIOS;
			macBundle.internalVersion = internalVersionIOS;
			androidBundle.internalVersion = internalVersion;
			
			windowsBundle.author = windowsAuthor;
			windowsBundle.metroColor = metroColor;
			
			bundles.put(AppStore.MAC_APP_STORE, macBundle);
			bundles.put(AppStore.APP_STORE, iosBundle);
			bundles.put(AppStore.GOOGLE_PLAY, androidBundle);
			bundles.put(AppStore.WINDOWS_STORE, windowsBundle);
		}
		
		// Orientation.fromValue returns PORTRAIT for any number it does not know, so a corrupt
		// value never stops loading.
		Orientation orientation = Orientation.fromValue(AbstractReader.readInt(root, "orientation", Orientation.PORTRAIT.value));
		int defaultFramerate = AbstractReader.readInt(root, "defaultFramerate", 60);
		int accelFramerate = AbstractReader.readInt(root, "accelFramerate", 0);
		
		AppType appType = AppType.fromValue(AbstractReader.readInt(root, "appType", AppType.UNIVERSAL.value));
		
		ScaleMode scaleModeWeb = ScaleMode.fromValue(AbstractReader.readInt(root, "scaleModeWeb", ScaleMode.NO_SCALING.value));
		ScaleMode scaleModeDesktop = ScaleMode.fromValue(AbstractReader.readInt(root, "scaleModeDesktop", ScaleMode.NO_SCALING.value));
		ScaleMode scaleModeIOS = ScaleMode.fromValue(AbstractReader.readInt(root, "scaleModeIOS", ScaleMode.NO_SCALING.value));
		ScaleMode scaleModeAndroid = ScaleMode.fromValue(AbstractReader.readInt(root, "scaleModeAndroid", ScaleMode.NO_SCALING.value));
		
		ScaleMode iosLaunchScale = ScaleMode.fromValue(AbstractReader.readInt(root, "iosLaunchScaleMode", ScaleMode.NO_SCALING.value));
		Color iosLaunchBackground = AbstractReader.readIntColor(root, "iosLaunchBackground", Color.BLACK);
		
		// Only defaultProjectScale gets a starting value here; it stays X4 unless a
		// "defaultProjectScale" attribute is present, and is then checked against the enabled
		// project scales further down.
		Scale webScale, desktopScale, defaultProjectScale = Scale.X4;
		
		// Scale names such as "1.5x" are tried first. If either name is unknown, Scale.fromName
		// throws and both scales are re-read as numbers, so "2" becomes X2 through fromValue(2f).
		try {
			webScale = Scale.fromName(AbstractReader.readString(root, "webScale"));
			desktopScale = Scale.fromName(AbstractReader.readString(root, "desktopScale"));
		} catch (IllegalArgumentException e) {
			// fromValue only accepts exact matches of 1, 1.5, 2, 3 or 4; any other number throws
			// IllegalArgumentException out of create.
			webScale = Scale.fromValue(AbstractReader.readFloat(root, "webScale", Scale.X1.value));
			desktopScale = Scale.fromValue(AbstractReader.readFloat(root, "desktopScale", Scale.X1.value));
		}
		
		// fromName throws on an unknown name here too, so a bad value aborts create.
		if (root.hasAttribute("defaultProjectScale")) {
			defaultProjectScale = Scale.fromName(AbstractReader.readString(root, "defaultProjectScale"));
		}
		
		boolean startInFullScreenDesktop = AbstractReader.readBool(root, "startInFullScreenDesktop");
		boolean startInFullScreenWeb = AbstractReader.readBool(root, "startInFullScreenWeb");
		// Defaults to true when absent, unlike the surrounding flags.
		boolean forceHiResAssets = AbstractReader.readBool(root, "forceHiResAssets", true);

		// Kept as text here; the constructor turns it into a ShortVersion.
		String iosRootSDK = AbstractReader.readString(root, "simulatorOS", "4.3");
		String iosTargetSDK = AbstractReader.readString(root, "simulatorTargetOS", "4.3");
		
		String googleAppID = AbstractReader.readString(root, "googleAppID");
		
		// The fallback is the code of the AndroidVersion for the given API level, not the level
		// itself; the constructor wraps the stored code in a new AndroidVersion.
		int androidMinVersion = AbstractReader.readInt(root, "androidMinVersion", AndroidVersions.AndroidVersion.fromAPI(14).code);
		int androidTargetVersion = AbstractReader.readInt(root, "androidTargetVersion", AndroidVersions.AndroidVersion.fromAPI(28).code);
		
		boolean enablePurchases = AbstractReader.readBool(root, "enablePurchases");
		boolean showAds = AbstractReader.readBool(root, "showAds");
		boolean testAds = AbstractReader.readBool(root, "testAds");
		boolean enableGPG = AbstractReader.readBool(root, "enableGPG");
		boolean disableBackButton = AbstractReader.readBool(root, "disableBackButton");
		
		int adsPosition = AbstractReader.readInt(root, "adsPosition", 0);
		
		boolean autoRotate = AbstractReader.readBool(root, "autoRotate");
		boolean multitouch = AbstractReader.readBool(root, "multitouch");
		
		String products = AbstractReader.readString(root, "products");
		
		int borderThickness = AbstractReader.readInt(root, "borderThickness", 2);
		int barWidth = AbstractReader.readInt(root, "barWidth", 120);
		int barHeight = AbstractReader.readInt(root, "barHeight", 8);
		int barLocation = AbstractReader.readInt(root, "barLocation", 0);

		int barOffsetX = AbstractReader.readInt(root, "barOffsetX", 0);
		int barOffsetY = AbstractReader.readInt(root, "barOffsetY", 0);
		
		int splashStyle = AbstractReader.readInt(root, "splashStyle", 0);
		
		int barOffsetXPhone = AbstractReader.readInt(root, "barOffsetXPhone", 0);
		int barOffsetYPhone = AbstractReader.readInt(root, "barOffsetYPhone", 0);
		float barScalePhone = AbstractReader.readFloat(root, "barScalePhone", 1.0f);

		int barOffsetXTablet = AbstractReader.readInt(root, "barOffsetXTablet", 0);
		int barOffsetYTablet = AbstractReader.readInt(root, "barOffsetYTablet", 0);
		// The tablet bar scale defaults to 2.0 while the phone one defaults to 1.0.
		float barScaleTablet = AbstractReader.readFloat(root, "barScaleTablet", 2.0f);
		
		Color backgroundColor = AbstractReader.readIntColor(root, "backgroundColor", new Color(0x121212));
		Color barColor = AbstractReader.readIntColor(root, "barColor", new Color(0x888888));
		Color barBackgroundColor = AbstractReader.readIntColor(root, "barBackgroundColor", new Color(0x444444));
		Color borderColor = AbstractReader.readIntColor(root, "borderColor", new Color(0x444444));
		
		String authorURL = AbstractReader.readString(root, "authorURL");
		String lockURL = AbstractReader.readString(root,  "lockURL");
		
		// No fallback is given for the screen size, unlike most attributes here.
		int width = AbstractReader.readInt(root, "width");
		int height = AbstractReader.readInt(root, "height");
		
		int physicsMode = AbstractReader.readInt(root, "physicsMode", 0);
		
		// Passed to the constructor, where a kit project gets the fixed gravity properties instead
		// of the "props" element.
		boolean isKit = AbstractReader.readBool(root, "kit");
		
		boolean atlasBindingDefault = AbstractReader.readBool(root, "atlasBindingDefault");
		boolean bindAllAtlasesDefault = AbstractReader.readBool(root, "bindAllAtlasesDefault");
		
		AbstractReader.readString(root, "format");
		
		String description = AbstractReader.readString(root, "desc");
		// The "format" attribute becomes the project's format version; an unreadable value yields
		// Version.emptyVersion.
		Version formatVersion = Util.parseVersion(AbstractReader.readString(root, "format"), Version.emptyVersion);
		String author = AbstractReader.readString(root, "author");
		
		int gameID = AbstractReader.readInt(root, "gameid");
		// -1 marks a project that has no online ID.
		int onlineID = AbstractReader.readInt(root, "onlineID", -1);
		
		AbstractReader.readString(root, "checksum");
		
		AbstractReader.readInt(root, "engine");
		
		int defaultScene = AbstractReader.readInt(root, "defaultSceneID", 0);
		
		// Unknown style numbers fall back to NORMAL in PreloaderStyle.fromValue.
		PreloaderStyle preloaderStyle = PreloaderStyle.fromValue(AbstractReader.readInt(root,"preloaderstyle", PreloaderStyle.NORMAL.value));
		
		String swfLoc = AbstractReader.readString(root, "swfloc");
		
		int swfX = AbstractReader.readInt(root, "swfX", 0);
		int swfY = AbstractReader.readInt(root, "swfY", 0);
		int swfWidth = AbstractReader.readInt(root, "swfWidth", 0);
		int swfHeight = AbstractReader.readInt(root, "swfHeight", 0);
		
		String cwsName = AbstractReader.readString(root, "cws-name");
		String cwsDesc = AbstractReader.readString(root, "cws-desc");
		String cwsVersion = AbstractReader.readString(root, "cws-version");
		String cwsIcon16 = AbstractReader.readString(root, "cws-icon16");
		String cwsIcon128 = AbstractReader.readString(root, "cws-icon128");
		
		boolean antialias = AbstractReader.readBool(root, "antialias");
		boolean pixelsnap = AbstractReader.readBool(root, "pixelsnap");
		boolean telemetry = AbstractReader.readBool(root, "telemetry");
		boolean disposeImages = AbstractReader.readBool(root, "disposeImages", false);
		
		String haxeExtras = AbstractReader.readString(root, "haxeExtras");
		String openflExtras = AbstractReader.readString(root, "openflExtras");
		
		// Key attributes come from the root unless the loop below finds a "keys" child, in which
		// case every key is read from that element instead.
		Element keyRoot = root;
		
		// Each collection starts empty so a missing section still gives the constructor a usable
		// map; the constructor calls put on groups and attribute categories and adds a listener to
		// shapes, which needs non-null values.
		HashMap<Integer, ActorGroup> groups = new HashMap<Integer, ActorGroup>();
		ArrayList<CollisionGroup> cgroups = new ArrayList<CollisionGroup>();
		NotifierHashMap<Integer, ShapeEntry> shapes = new NotifierHashMap<Integer, ShapeEntry>();
		HashMap<Integer, IControl> controller = new HashMap<Integer, IControl>();
		HashMap<String, GameAttribute> attributes = new HashMap<String, GameAttribute>();
		HashMap<Integer,AttributeCategory> attributeCategories = new HashMap<Integer,AttributeCategory>();
		HashMap<Integer, Pack> resourcePacks = new HashMap<Integer,Pack>();
		HashMap<String, Object> properties = new HashMap<String, Object>();
		FolderMap folders = new FolderMap();
		HashMap<Integer,Atlas> atlases = new HashMap<Integer,Atlas>();
		HashMap<Integer,Library> libraries = new HashMap<Integer,Library>();
		HashMap<String, ExtensionInstance> extensions = new HashMap<String, ExtensionInstance>();
		HashMap<Integer, AutotileFormat> autotileFormats = new HashMap<Integer, AutotileFormat>();
		
		//ScaleSettings
		ScaleSettings projectScales, webScales, desktopScales, iOSScales, androidScales;
		// Every scale set starts with all five scales enabled, which is what a project without any
		// scale element gets.
		projectScales = new ScaleSettings();
		webScales = new ScaleSettings();
		desktopScales = new ScaleSettings();
		iOSScales = new ScaleSettings();
		androidScales = new ScaleSettings();
		
		projectScales.enableAllScales();
		webScales.enableAllScales();
		desktopScales.enableAllScales();
		iOSScales.enableAllScales();
		androidScales.enableAllScales();
		
		// Only direct child elements are examined and dispatched by tag name. Unknown tags are
		// ignored, and when a tag appears twice the later element's result replaces the earlier
		// one.
		NodeList itemList = root.getChildNodes();
		for(int i = 0; i < itemList.getLength(); i++)
		{
			if (itemList.item(i) instanceof Element)
			{
				Element e = (Element)itemList.item(i);

				if(e.getTagName().equals("groups"))
				{
					groups = readGroups(e);
				}

				else if(e.getTagName().equals("cgroups"))
				{
					cgroups = readCollisionGroups(e);
				}

				else if(e.getTagName().equals("input"))
				{
					controller = readInputMap(e);					
				}

				else if (e.getTagName().equals("collisions"))
				{
					//Shapes
					shapes = readShapes(e);
				}

				else if (e.getTagName().equals("attributes"))
				{
					attributes = readGameAttributes(e);
				}

				else if (e.getTagName().equals("attcats"))
				{
					attributeCategories = readAttributeCategories(e);
				}

				else if(e.getTagName().equals("packs"))
				{
					resourcePacks = readPacks(e);
				}
				
				else if (e.getTagName().equals("props"))
				{
					properties = readProperties(e);				
				}

				else if(e.getTagName().equals("folders"))
				{
					folders = readFolders(e, gameLocation);
				}
				
				else if(e.getTagName().equals("keys"))
				{
					// Only the element is remembered here; its attributes are read after the loop
					// together with the other keys.
					keyRoot = e;					
				}
				
				else if(e.getTagName().equals("exts"))
				{
					extensions = readExtensions(e);					
				}
				
				else if(e.getTagName().equals("atlases"))
				{
					atlases = readAtlases(e);
				}
				
				else if (e.getTagName().equals("autotileFormats"))
				{
					autotileFormats = readAutotileFormats(e);
				}
				
				else if(e.getTagName().equals("libraries"))
				{
					libraries = readLibraries(e);
				}
				
				//legacy
				else if (e.getTagName().equals("scales"))
				{
					// The legacy form enables just the listed scales. If both "scales" and
					// "projectScales" appear, whichever comes later in the file wins.
					projectScales = readScales(e);
				}
				
				//new
				else if (e.getTagName().equals("projectScales"))
				{
					// The newer form records each scale with an explicit enabled flag.
					projectScales = readNewScales(e);
				}
				
				else if (e.getTagName().equals("webScales"))
				{
					webScales = readNewScales(e);
				}
				
				else if (e.getTagName().equals("desktopScales"))
				{
					desktopScales = readNewScales(e);
				}
				
				else if (e.getTagName().equals("iOSScales"))
				{
					iOSScales = readNewScales(e);
				}
				
				else if (e.getTagName().equals("androidScales"))
				{
					androidScales = readNewScales(e);
				}
				
				else if (e.getTagName().equals("bundles"))
				{
					//new type
					bundles = readBundles(e);
				}
			}
		}
		
		//if default project scale is not enabled, use the largest enabled one
		if(!projectScales.isScaleEnabled(defaultProjectScale))
		{
			// Example: project scales 1x and 2x enabled with default 4x gives 2x. getMaxScale
			// returns X1 when nothing is enabled.
			defaultProjectScale = projectScales.getMaxScale();
		}
		
		//now other export scales can't be higher than project scales
		webScales.limitToEnabledScales(projectScales);
		// Only scales the project set explicitly marks disabled are switched off; a scale missing
		// from the project map leaves the export sets untouched. Example: project 3x=false forces
		// webScales 3x to false even if it was true.
		desktopScales.limitToEnabledScales(projectScales);
		iOSScales.limitToEnabledScales(projectScales);
		androidScales.limitToEnabledScales(projectScales);
		
		// A missing "keys" element means these come from root attributes of game.xml.
		String cpmID = AbstractReader.readString(keyRoot, "cpmID");
		String ngID = AbstractReader.readString(keyRoot, "ngID");
		String ngKey = AbstractReader.readString(keyRoot, "ngKey");
		String whirlKey = AbstractReader.readString(keyRoot, "whirlKey");
		String whirlKey1 = AbstractReader.readString(keyRoot, "whirlKey1");
		String ioswhirlKey = AbstractReader.readString(keyRoot, "ioswhirlKey");
		String ioswhirlKey1 = AbstractReader.readString(keyRoot, "ioswhirlKey1");
		String p12 = AbstractReader.readString(keyRoot, "p12");
		String p12Password = AbstractReader.readString(keyRoot, "p12pwd");
		String mobileProvisionStore = AbstractReader.readString(keyRoot, "prov-store");
		String mobileProvisionAdHoc = AbstractReader.readString(keyRoot, "prov-adhoc");
		String iosTeamID = AbstractReader.readString(keyRoot, "iosTeamID");
		String androidCert = AbstractReader.readString(keyRoot, "androidCert");
		String androidPassword = AbstractReader.readString(keyRoot, "androidPassword");
		String androidAlias = AbstractReader.readString(keyRoot, "androidAlias");
		String androidPublicKey = AbstractReader.readString(keyRoot, "androidPublicKey");

		// Scene headers are read last, after all game.xml data.
		HashMap<Integer,SceneModel> scenes = readScene(gameLocation);
		// readScene returns null after logging a read error, and create then returns null instead
		// of throwing, so callers must handle a null result as well as an IOException.
		if (scenes == null) {
			//Read fail
			return null;
		}

		// load is passed as true, so the constructor also loads snippet categories and snippets
		// from the project folder.
		return new Game(gameLocation, gameID, name, description, formatVersion, width, height, physicsMode, isKit, author, defaultScene, gameID, onlineID, true, scenes, groups, cgroups, controller, attributes, attributeCategories, shapes, autotileFormats, resourcePacks, properties, folders, libraries, extensions,
				backgroundColor, barColor, barBackgroundColor, borderColor, borderThickness, barWidth, barHeight, barLocation, barOffsetX, barOffsetY, barOffsetXPhone, barOffsetYPhone, barScalePhone, barOffsetXTablet, barOffsetYTablet, barScaleTablet, authorURL, lockURL, splashStyle, bundles, orientation, defaultFramerate, accelFramerate, appType,
				projectScales, webScales, desktopScales, iOSScales, androidScales, scaleModeWeb, scaleModeDesktop, scaleModeIOS, scaleModeAndroid, webScale, desktopScale, defaultProjectScale, startInFullScreenDesktop, startInFullScreenWeb, forceHiResAssets, iosRootSDK, iosTargetSDK,
				androidMinVersion, androidTargetVersion, iosLaunchScale, iosLaunchBackground, enablePurchases, enableGPG, showAds, testAds, adsPosition, disableBackButton, atlases,
				atlasBindingDefault, bindAllAtlasesDefault, autoRotate, multitouch, products, googleAppID, ngID, ngKey, whirlKey, whirlKey1, ioswhirlKey, ioswhirlKey1, cpmID,
				preloaderStyle, swfLoc, swfX, swfY, swfWidth, swfHeight,
				cwsName, cwsDesc, cwsVersion, cwsIcon16, cwsIcon128, p12, p12Password, mobileProvisionStore, mobileProvisionAdHoc, iosTeamID, androidCert, androidPassword, androidAlias, androidPublicKey,
				antialias, pixelsnap, telemetry, disposeImages, haxeExtras, openflExtras);
	}

	/**
	 * Public so other code can parse a single pack element; the "oid" attribute defaults to -1
	 * when absent.
	 */
	public static Pack readPack(Element e)
	{
		// The pack's ID becomes its key in readPacks.
		int id = AbstractReader.readInt(e, "id");
		String name = AbstractReader.readString(e, "name");		//Pack
		String description = AbstractReader.readString(e, "desc");	//Pack
		int[] resourceIDs = AbstractReader.readIntArray(e, "resources");
		int[] snippetIDs = AbstractReader.readIntArray(e, "snippets");
		// -1 means the pack has no online ID.
		int onlineID = AbstractReader.readInt(e, "oid", -1);
		return new Pack(name, description, id, resourceIDs, snippetIDs, onlineID);
	}
	
	/**
	 * Builds scale settings from the newer format, where each child names a scale and says whether
	 * it is enabled.
	 */
	private static ScaleSettings readNewScales(Element e)
	{
		// Starts empty, so any scale not listed in the element counts as disabled in
		// isScaleEnabled.
		ScaleSettings s = new ScaleSettings();
		
		NodeList itemList = e.getChildNodes();
		for(int i = 0; i < itemList.getLength(); i++)
		{
			if (itemList.item(i) instanceof Element)
			{
				Element child = (Element)itemList.item(i);

				String name = AbstractReader.readString(child, "name");
				boolean enabled = AbstractReader.readBool(child, "enabled");
				
				// An unknown name makes Scale.fromName throw IllegalArgumentException, which ends
				// create.
				s.setScale(Scale.fromName(name), enabled);
			}
		}
		
		return s;
	}
	
	//legacy
	private static ScaleSettings readScales(Element e)
	{
		// Returned empty when there are no element children, which in create leaves every project
		// scale disabled while the export sets stay fully enabled.
		ScaleSettings s = new ScaleSettings();
		
		NodeList itemList = e.getChildNodes();
		if(itemList == null)
		{
			return s;
		}
		
		//an element without children leaves the settings unset
		int numOfScales = 0;
		
		// Counts element children only, skipping text and whitespace nodes.
		for(int i = 0; i < itemList.getLength(); i++)
		{
			if (itemList.item(i) instanceof Element)
			{
				numOfScales++;
			}
		}
		
		if(numOfScales == 0)
		{
			return s;
		}
		

		for(int i = 0; i < itemList.getLength(); i++)
		{
			if (itemList.item(i) instanceof Element)
			{
				Element child = (Element)itemList.item(i);

				String name = AbstractReader.readString(child, "name");
				
				// Listing a scale is enough to enable it; unlisted scales stay absent and so count
				// as disabled.
				s.setScale(Scale.fromName(name), true);
			}
		}
		
		return s;
	}

	/**
	 * Each child element becomes one Folder through Folder.createNewFolder, which also receives
	 * the game location.
	 */
	private static FolderMap readFolders(Element e, String gameLocation)
	{
		FolderMap map = new FolderMap();

		NodeList itemList = e.getChildNodes();
		for(int i = 0; i < itemList.getLength(); i++)
		{
			if (itemList.item(i) instanceof Element)
			{
				Element child = (Element)itemList.item(i);
				Folder folder = Folder.createNewFolder(child, gameLocation);
				map.addFolder(folder);
			}
		}

		return map;
	}
	
	/**
	 * Turns each child element into an ExtensionInstance built from its "id" and "enabled"
	 * attributes.
	 */
	private static HashMap<String,ExtensionInstance> readExtensions(Element e)
	{
		HashMap<String,ExtensionInstance> model = new HashMap<String,ExtensionInstance>();

		NodeList itemList = e.getChildNodes();
		for(int i = 0; i < itemList.getLength(); i++)
		{
			if (itemList.item(i) instanceof Element)
			{
				Element child = (Element) itemList.item(i);
				String ID =  AbstractReader.readString(child, "id");
				boolean enabled = AbstractReader.readBool(child, "enabled");

				ExtensionInstance inst = new ExtensionInstance(ID, enabled);
				// A repeated ID replaces the earlier instance.
				model.put(ID, inst);
			}
		}

		return model;
	}
	
	/**
	 * Builds collision shapes keyed by their "id", using each element's tag to pick the shape
	 * kind. Tags other than "circle" and "poly" are ignored.
	 */
	private static NotifierHashMap<Integer,ShapeEntry> readShapes(Element e)
	{
		NotifierHashMap<Integer,ShapeEntry> shapes = new NotifierHashMap<Integer,ShapeEntry>();
		NodeList itemList = e.getChildNodes();
		for(int i = 0; i < itemList.getLength(); i++)
		{
			if(itemList.item(i) instanceof Element)
			{
				Element mask = (Element) itemList.item(i);
				int maskID = AbstractReader.readInt(mask, "id");
				String eName = AbstractReader.readString(mask, "name");
				String shapeType = mask.getTagName();
				if (shapeType.equals("circle"))
				{
					//Circles are not read
				}
				else if (shapeType.equals("poly"))
				{
					// Points are written as "x,y" pairs separated by '#'. Example: "0,0#1,0#1,1"
					// gives three vertices; a malformed number throws NumberFormatException out of
					// create.
					String[] pts = AbstractReader.readString(mask, "pts").split("#");
					PolygonDef poly = new PolygonDef();
					for(int j = 0; j < pts.length; j++)
					{
						String[] pt = pts[j].split(",");
						float px = Float.parseFloat(pt[0]);
						float py = Float.parseFloat(pt[1]);
						poly.addVertex(new Vec2(px, py));
					}

					// A false result means the vertex order had to be reversed; the shape is still
					// kept, only a warning is logged.
					if (poly.ensureCorrectVertexDirection() == false)
					{
						log.warn("Had to flip poly: " + eName);
					}

			        //Try to fix the shape by:
			        //1) Moving any vertices too close to the edge
			        //2) Removing zero-length edges
			        poly.ensureVertexBounds(0.0f, 1.0f, 0.01f);
			        poly.ensureNoZeroLengthEdges();

					// A later shape with the same ID replaces the earlier one.
					shapes.put(maskID, new ShapeEntry(maskID, eName, poly));
				}
			}
		}
		
		return shapes;
	}

	/**
	 * Reads "key" elements into controls keyed by ID, each with a name and a list of key codes.
	 */
	private static HashMap<Integer, IControl> readInputMap(Element root)
	{
		HashMap<Integer,IControl> controller = new HashMap<Integer,IControl>();
		NodeList itemList = root.getChildNodes();

		//Keys without a readable 'id' get a generated ID in its place.
		int id0 = 0;

		// Children with other tag names are skipped.
		for(int i = 0; i < itemList.getLength(); i++)
		{
			if (itemList.item(i) instanceof Element)
			{
				Element e = (Element)itemList.item(i);
				if(e.getTagName().equals("key"))
				{
					ArrayList<Integer> vks = new ArrayList<Integer>();

					int vk = AbstractReader.readInt(e, "vk");
					String name = AbstractReader.readString(e, "name");

					int id;
					// Generated IDs count from 0 on their own, so one can equal an explicit ID and
					// the later put then replaces the earlier control.
					try {
						id = Integer.parseInt(AbstractReader.readString(e, "id"));
					} catch (NumberFormatException ex) {
						id = id0++;
					}

					//Fall back to the single key code if the list can't be read
					try {
						// Example: "37, 38" gives [37, 38] because each entry is trimmed. For
						// "37,x" the 37 is added before the parse fails, and the fallback then
						// appends vk, giving [37, vk].
						String[] list = AbstractReader.readString(e, "vks").split(",");
						for(String k : list)
						{
							vks.add(Integer.valueOf(k.trim()));
						}
					} catch (NumberFormatException ex) {
						vks.add(vk);
					}

					// Each control is stored under the ID decided above.
					controller.put(id, new IControl(name,vks,id));
				}
			}
		}
		
		return controller;
	}

	/**
	 * Collects "p" elements as name to value pairs; every value is kept as a String, whatever it
	 * looks like.
	 */
	private static HashMap<String,Object> readProperties(Element root)
	{
		HashMap<String,Object> props = new HashMap<String,Object>();

		NodeList itemList = root.getChildNodes();
		for(int i = 0; i < itemList.getLength(); i++)
		{
			if (itemList.item(i) instanceof Element)
			{
			    Element e = (Element)itemList.item(i);
			    if (e.getTagName().equals("p"))
			    {
			    	String name = AbstractReader.readString(e, "name");
			    	String value = AbstractReader.readString(e, "value");

			    	// A repeated name keeps the last value.
			    	props.put(name, (Object) value);
			    }
			}
		}
		
		return props;
	}

	/**
	 * Reads "group" elements into actor groups keyed by ID; the built-in groups are added later by
	 * the constructor.
	 */
	private static HashMap<Integer, ActorGroup> readGroups(Element root)
	{
		HashMap<Integer, ActorGroup> groups = new HashMap<Integer, ActorGroup>();
		NodeList itemList = root.getChildNodes();
		for(int i = 0; i < itemList.getLength(); i++)
		{
			if (itemList.item(i) instanceof Element)
			{
				Element e = (Element)itemList.item(i);
				if(e.getTagName().equals("group"))
				{
					int id = AbstractReader.readInt(e, "id");
					String name = AbstractReader.readString(e, "name");
					String desc = AbstractReader.readString(e, "desc");
					groups.put(id, new ActorGroup(id, name, desc));
				}
			}
		}
		
		return groups;
	}

	/**
	 * Pairs are collected unchecked here; the constructor drops pairs whose indices do not fit its
	 * collision table.
	 */
	private static ArrayList<CollisionGroup> readCollisionGroups(Element root)
	{
		ArrayList<CollisionGroup> groups = new ArrayList<CollisionGroup>();
		NodeList itemList = root.getChildNodes();
		for(int i = 0; i < itemList.getLength(); i++)
		{
			if (itemList.item(i) instanceof Element)
			{
				Element e = (Element)itemList.item(i);
				if(e.getTagName().equals("cgroup"))
				{
					int g1 = AbstractReader.readInt(e, "g1");
					int g2 = AbstractReader.readInt(e, "g2");
					// Order of g1 and g2 does not matter later because the table is filled in both
					// directions.
					groups.add(new CollisionGroup(g1, g2));
				}
			}
		}
		
		return groups;
	}
	
	/**
	 * Builds game attributes keyed by name, with the value converted according to the element's
	 * tag.
	 */
	private static HashMap<String,GameAttribute> readGameAttributes(Element e)
	{
		HashMap<String,GameAttribute> map = new HashMap<String,GameAttribute>();

		// A null element gives an empty map.
		if (e != null) {
			NodeList itemList = e.getChildNodes();
			for(int i = 0; i < itemList.getLength(); i++)
			{
				if (itemList.item(i) instanceof Element)
				{
					Element c = (Element) itemList.item(i);
					// The tag name decides the attribute type, so a number attribute and a text
					// attribute differ only by tag.
					AttributeType type = AttributeType.fromTag(c.getTagName());

					// The ID is parsed directly, so a missing or non-numeric "id" throws
					// NumberFormatException; the category falls back to -1 instead.
					int ID = Integer.parseInt(c.getAttribute("id"));
					int categoryID = Util.parseInt(c.getAttribute("cid"), -1);
					String name = c.getAttribute("name");
					String value = c.getAttribute("value");

					//Value parsing
					Object v;
					// NUMBER values become Float, BOOLEAN goes through Boolean.valueOf so any text
					// other than "true" in any case gives false, and LIST or MAP are read from the
					// element's children.
					if(type == AttributeType.NUMBER)
					{
						v = Float.valueOf(value);
					}

					else if(type == AttributeType.TEXT)
					{
						v = value;
					}

					else if(type == AttributeType.BOOLEAN)
					{
						v = Boolean.valueOf(value);
					}

					else if(type == AttributeType.LIST)
					{
						v = ActorTypeReader.readList(c);
					}

					else if(type == AttributeType.MAP)
					{
						v = ActorTypeReader.readMap(c);
					}

					else
					{
						//This is if there is an invalid type. We will skip it with a log entry.
						log.error("Unknown game attribute type: " + type);
						continue;
					}

					// Keyed by name, so two attributes sharing a name leave only the last one.
					map.put(name, new GameAttribute(ID, categoryID, name, type, v));
				}
			}
		}
		
		return map;
	}
	
	/**
	 * Reads "cat" elements into attribute categories keyed by ID.
	 */
	private static HashMap<Integer,AttributeCategory> readAttributeCategories(Element root)
	{
		HashMap<Integer,AttributeCategory> map = new HashMap<Integer,AttributeCategory>();
		NodeList itemList = root.getChildNodes();
		for(int i = 0; i < itemList.getLength(); i++)
		{
			if (itemList.item(i) instanceof Element)
			{
				Element e = (Element)itemList.item(i);
				if(e.getTagName().equals("cat"))
				{
					int ID = AbstractReader.readInt(e, "id");
					String name = AbstractReader.readString(e, "name");
					map.put(ID, new AttributeCategory(ID, name));
				}
			}
		}
		
		return map;
	}

	/**
	 * Each child names its store; the store itself parses the rest, so every entry gets the bundle
	 * type that store expects.
	 */
	private static HashMap<AppStore,BundleInfo> readBundles(Element e)
	{
		HashMap<AppStore,BundleInfo> bundles = new HashMap<AppStore,BundleInfo>();
		
		NodeList itemList = e.getChildNodes();
		for(int i = 0; i < itemList.getLength(); i++)
		{
			if (itemList.item(i) instanceof Element)
			{
				Element child = (Element)itemList.item(i);

				AppStore store = AppStore.fromName(AbstractReader.readString(child, "store"));
				// A repeated store replaces the earlier bundle; stores never listed are added by
				// the constructor.
				bundles.put(store, store.readBundle(child));
			}
		}
		
		return bundles;
	}

	/**
	 * Only "pack" children are read, each through readPack.
	 */
	private static HashMap<Integer,Pack> readPacks(Element root)
	{
		HashMap<Integer,Pack> packs = new HashMap<Integer,Pack>();
		NodeList itemList = root.getChildNodes();
		for(int i = 0; i < itemList.getLength(); i++)
		{
			if (itemList.item(i) instanceof Element)
			{
				Element e = (Element)itemList.item(i);
				if(e.getTagName().equals("pack"))
				{
					Pack p = readPack(e);
					packs.put(p.getID(), p);
				}
			}
		}
		
		return packs;
	}

	/**
	 * Reads "atlas" elements into atlases keyed by ID.
	 */
	private static HashMap<Integer,Atlas> readAtlases(Element root)
	{
		HashMap<Integer,Atlas> atlasMap = new HashMap<Integer,Atlas>();

		NodeList itemList = root.getChildNodes();
		for(int i = 0; i < itemList.getLength(); i++)
		{
			if (itemList.item(i) instanceof Element)
			{
				Element e = (Element)itemList.item(i);

				if (e.getTagName().equals("atlas"))
				{
					String name = AbstractReader.readString(e, "name");
					String description = AbstractReader.readString(e, "desc");
					int atlasID = AbstractReader.readInt(e, "id");

					//legacy support for the 'allScenes' tag
					boolean everyScene = e.hasAttribute("start") ? AbstractReader.readBool(e, "start") : AbstractReader.readBool(e, "allScenes");

					// pvr defaults to false when absent, while dirty below defaults to true so
					// atlases lacking the flag count as dirty.
					boolean pvr = AbstractReader.readBool(e, "pvr");

					boolean dirty = AbstractReader.readBool(e, "dirty", true);

					int resize = AbstractReader.readInt(e, "resize", 0);
					int target = AbstractReader.readInt(e, "target", 0);
					
					// Argument order is ID, name, description, every-scene flag, pvr, resize,
					// target, dirty; the default atlases in the constructor use the same order.
					atlasMap.put(atlasID, new Atlas(atlasID, name, description, everyScene, pvr, resize, target, dirty));
				}
			}
		}

		return atlasMap;
	}
	
	/**
	 * Builds autotile formats, each mapping up to 256 flag values to the four corner points used
	 * for that flag.
	 */
	private static HashMap<Integer,AutotileFormat> readAutotileFormats(Element root)
	{
		HashMap<Integer, AutotileFormat> formatMap = new HashMap<Integer, AutotileFormat>();
		
		// getElementsByTagName searches all descendants, not just direct children, unlike the
		// other readers.
		NodeList formats = root.getElementsByTagName("format");
		for (int i = 0; i < formats.getLength(); i++)
		{
			Element format = (Element) formats.item(i);
			String name = format.getAttribute("name");
			int ID = Integer.parseInt(format.getAttribute("id"));
			int across = Integer.parseInt(format.getAttribute("across"));
			int down = Integer.parseInt(format.getAttribute("down"));
			
			// Indexed by flag value 0 to 255; flags never listed stay null, and a flag of 256 or
			// more throws ArrayIndexOutOfBoundsException.
			AutotileFormat.Corners[] allCorners = new AutotileFormat.Corners[256];
			
			NodeList autotiles = format.getElementsByTagName("autotile");
			for (int j = 0; j < autotiles.getLength(); j++)
			{
				Element autotile = (Element) autotiles.item(j);
				
				// The "corners" attribute holds four "x,y" points separated by single spaces.
				String[] cornerStrings = autotile.getAttribute("corners").split(" ");
				AutotileFormat.Corners corners = new AutotileFormat.Corners(
						readPoint(cornerStrings[0]),
						readPoint(cornerStrings[1]),
						readPoint(cornerStrings[2]),
						readPoint(cornerStrings[3])
				);
				
				String flags = autotile.getAttribute("flag");
				// Example: flag "0-3,7" assigns the same corners to slots 0, 1, 2, 3 and 7. A
				// later autotile that lists the same flag overwrites it.
				for (String range : flags.split(","))
				{
					if (range.contains("-"))
					{
						int low = Integer.parseInt(range.split("-")[0]);
						int high = Integer.parseInt(range.split("-")[1]);
						for (int k = low; k <= high; k++) {
							allCorners[k] = corners;
						}
					}
					else
					{
						int flag = Integer.parseInt(range);
						allCorners[flag] = corners;
					}
				}
			}
			
			// Unlike most readers, this one parses IDs with Integer.parseInt, so a non-numeric
			// attribute throws NumberFormatException.
			formatMap.put(ID, new AutotileFormat(name, ID, across, down, allCorners));
		}
		
		return formatMap;
	}
	
	private static Point readPoint(String s)
	{
		// Example: "3,4" gives Point(3, 4).
		String[] parts = s.split(",");
		return new Point(
				Integer.parseInt(parts[0]),
				Integer.parseInt(parts[1])
		);
	}

	/**
	 * Scene headers come from scenes.xml; only the ID, name and description are kept. A read error
	 * is logged and null is returned.
	 */
	private static HashMap<Integer, SceneModel> readScene(String gameLocation)
	{
		// Scene elements are not filtered by tag, so every element child of the root is treated as
		// a scene.
		HashMap<Integer, SceneModel> scenes = new HashMap<Integer, SceneModel>();
		try
		{
			Document doc = FileHelper.readXMLFromFile(new File(gameLocation + "scenes/scenes.xml"));
			Element root = doc.getDocumentElement();
			NodeList itemList = root.getChildNodes();
			for(int i = 0; i < itemList.getLength(); i++)
			{
				if (itemList.item(i) instanceof Element)
				{
					Element e = (Element)itemList.item(i);
					int sceneID = AbstractReader.readInt(e, "id");	//Scene
					String name = AbstractReader.readString(e, "name");
					AbstractReader.readString(e, "format");

					String desc = AbstractReader.readString(e, "desc");
					// A repeated scene ID keeps the last header.
					scenes.put(sceneID, new SceneModel(sceneID, name, desc));
				}
			}
		} catch (IOException ex) {
			log.error(ex.getMessage(), ex);
			return null;
		}
		return scenes;
	}
	
	private static HashMap<Integer,Library> readLibraries(Element root)
	{
		HashMap<Integer,Library> libraries = new HashMap<Integer,Library>();
		NodeList itemList = root.getChildNodes();
		for(int i = 0; i < itemList.getLength(); i++)
		{
			if (itemList.item(i) instanceof Element)
			{
				Element e = (Element)itemList.item(i);
				if(e.getTagName().equals("library"))
				{
					// A library without an "id" is stored under -1, so several such libraries
					// replace one another.
					int id = AbstractReader.readInt(e, "id", -1);
					String name = AbstractReader.readString(e, "name");
					String fileName = AbstractReader.readString(e, "fileName");
					String type = AbstractReader.readString(e, "type");
					String imports = AbstractReader.readString(e, "imports");
					
					// The third constructor argument is always null for libraries read here.
					libraries.put(id, new Library(id, name, null, fileName, type, imports));
				}
			}
		}
		
		return libraries;
	}
	
	/**
	 * Sets up a game from already parsed values. It registers itself as the opened game before
	 * anything else because convertCategoryToFolder, reached through loadSnippets, uses getGame.
	 * It completes bundles and atlases, adds built-in groups and the default attribute category,
	 * builds the collision table and prepares splash images before loading snippets. The maps
	 * passed in are stored and changed in place, not copied.
	 */
	public Game(String gameLocation, int ID, String name, String description, Version formatVersion, int width, int height, int physicsMode, boolean isKit, String author, int defaultScene, int gameID, int onlineID, boolean load, HashMap<Integer, SceneModel> scenes, HashMap<Integer, ActorGroup> groups, ArrayList<CollisionGroup> cgroups, HashMap<Integer,IControl> newInputMap, HashMap<String,GameAttribute> attMap,  HashMap<Integer,AttributeCategory> attCats, NotifierHashMap<Integer,ShapeEntry> shapes, HashMap<Integer,AutotileFormat> autotileFormats, HashMap<Integer, Pack> resourcePacks, HashMap<String, Object> props, FolderMap folders, HashMap<Integer,Library> libraries, HashMap<String,ExtensionInstance> extensions,
			Color backgroundColor, Color barColor, Color barBackgroundColor, Color borderColor, int borderThickness, int barWidth, int barHeight, int barLocation, int barOffsetX, int barOffsetY, int barOffsetXPhone, int barOffsetYPhone, float barScalePhone, int barOffsetXTablet, int barOffsetYTablet, float barScaleTablet, String authorURL, String lockURL, int splashStyle, HashMap<AppStore,BundleInfo> bundles, Orientation orientation, int defaultFramerate, int accelFramerate, AppType appType, ScaleSettings projectScales, ScaleSettings webScales, ScaleSettings desktopScales, ScaleSettings iOSScales, ScaleSettings androidScales, ScaleMode scaleModeWeb, ScaleMode scaleModeDesktop, ScaleMode scaleModeIOS, ScaleMode scaleModeAndroid, Scale webScale, Scale desktopScale, Scale defaultProjectScale, boolean startInFullScreenDesktop, boolean startInFullScreenWeb, boolean forceHiResAssets, String iosRootSDK, String iosTargetSDK, int androidMinVersion, int androidTargetVersion, ScaleMode iosLaunchStoryboardScale, Color iosLaunchStoryboardBackground,
			boolean enablePurchases, boolean enableGPG, boolean showAds, boolean testAds, int adsPosition, boolean disableBackButton, HashMap<Integer,Atlas> atlases, boolean atlasBindingDefault, boolean bindAllAtlasesDefault, boolean autoRotate, boolean multitouch, String products, String googleAppID, String ngID, String ngKey, String whirlKey, String whirlKey1, String ioswhirlKey, String ioswhirlKey1, String cpmID, PreloaderStyle preloaderStyle, String swfLoc, int swfX, int swfY, int swfWidth, int swfHeight, String cwsName, String cwsDesc, String cwsVersion, String cwsIcon16, String cwsIcon128, String p12, String p12Password, String mobileProvisionStore, String mobileProvisionAdHoc, String iosTeamID, String androidCert, String androidPassword, String androidAlias, String androidPublicKey, boolean antialias, boolean pixelsnap, boolean telemetry, boolean disposeImages, String haxeExtras, String openflExtras)
					throws IOException
	{
		//Notify SW of the new current game - use with care!
		setCurrentGame(this);

		// Every field is still at its initializer value while the assignments below run, so
		// nothing in between may depend on instance state.
		this.ngID = ngID;
		this.ngKey = ngKey;
		this.whirlKey = whirlKey;
		this.whirlKey1 = whirlKey1;
		this.ioswhirlKey = ioswhirlKey;
		this.ioswhirlKey1 = ioswhirlKey1;
		this.cpmID = cpmID;

		this.preloaderStyle = preloaderStyle;
		
		this.swfLoc = swfLoc;
		this.swfX = swfX;
		this.swfY = swfY;
		this.swfWidth = swfWidth;
		this.swfHeight = swfHeight;

		this.cwsName = cwsName;
		this.cwsDesc = cwsDesc;
		this.cwsVersion = cwsVersion;
		this.cwsIcon16 = cwsIcon16;
		this.cwsIcon128 = cwsIcon128;

		this.p12 = p12;
		this.p12Password = p12Password;
		this.mobileProvisionStore = mobileProvisionStore;
		this.mobileProvisionAdHoc = mobileProvisionAdHoc;
		this.iosTeamID = iosTeamID;

		this.androidCert = androidCert;
		this.androidPassword = androidPassword;
		this.androidAlias = androidAlias;
		this.androidPublicKey = androidPublicKey;
		
		// The map passed in is stored and then completed in place by the loop below.
		this.bundles = bundles;
		
		//bundle versions for future exports to already existing stores that have not been used yet by user
		for(AppStore store : AppStore.values())
		{
			if(!bundles.containsKey(store))
			{
				// WINDOWS_STORE always gets a WindowsStoreBundleInfo, which keeps the cast in
				// getWindowsBundle valid.
				if(store == AppStore.WINDOWS_STORE)
				{
					bundles.put(store, new WindowsStoreBundleInfo());
				}
				else
				{
					bundles.put(store, new BundleInfo());
				}
			}
		}

		this.orientation = orientation;
		this.defaultFramerate = defaultFramerate;
		this.accelFramerate = accelFramerate;
		this.appType = appType;

		// Text that ShortVersion cannot parse becomes version "0.0".
		this.iosRootSDK = ShortVersion.parseVersion(iosRootSDK, "0.0");
		this.iosTargetSDK = ShortVersion.parseVersion(iosTargetSDK, "0.0");

		// Converts the stored integer codes into AndroidVersion objects.
		this.androidMinVersion = new AndroidVersions.AndroidVersion(androidMinVersion);
		this.androidTargetVersion = new AndroidVersions.AndroidVersion(androidTargetVersion);

		this.enablePurchases = enablePurchases;
		this.enableGPG = enableGPG;
		this.showAds = showAds;
		this.testAds = testAds;
		this.adsPosition = adsPosition;
		this.disableBackButton = disableBackButton;
		
		//Scaling
		this.projectScales = projectScales;
		this.webScales = webScales;
		this.desktopScales = desktopScales;
		this.iOSScales = iOSScales;
		this.androidScales = androidScales;
		
		this.scaleModeWeb = scaleModeWeb;
		this.scaleModeDesktop = scaleModeDesktop;
		this.scaleModeIOS = scaleModeIOS;
		this.scaleModeAndroid = scaleModeAndroid;
		
		this.webScale = webScale;
		this.desktopScale = desktopScale;
		this.defaultProjectScale = defaultProjectScale;
		this.startInFullScreenDesktop = startInFullScreenDesktop;
		this.startInFullScreenWeb = startInFullScreenWeb;
		this.forceHiResAssets = forceHiResAssets;

		//Atlases
		this.atlases = atlases;
		
		this.autoRotate = autoRotate;
		this.multitouch = multitouch;

		this.products = products;
		this.googleAppID = googleAppID;
		
		this.iosLaunchScreenBackground = iosLaunchStoryboardBackground;
		this.iosLaunchScreenScaleMode = iosLaunchStoryboardScale;

		this.antialias = antialias;
		this.pixelsnap = pixelsnap;
		this.telemetry = telemetry;
		this.disposeImages = disposeImages;
			
		this.haxeExtras = haxeExtras;
		this.openflExtras = openflExtras;
		
		//Create the default atlases if there are none
		if(atlases == null || atlases.isEmpty())
		{
			// Replaces the empty or null map, so getAtlases never returns null after construction.
			this.atlases = new HashMap<Integer,Atlas>();
			
			for(int i = 0; i < DEFAULT_ATLASES.length; ++i)
			{
				int atlasID = i;
				String atlasName = DEFAULT_ATLASES[i];
				// Atlas IDs equal array positions 0 to 3; each is an every-scene atlas, non-pvr,
				// with resize and target 0 and marked dirty.
				this.atlases.put(atlasID, new Atlas(atlasID, atlasName, "", true, false, 0, 0, true));
			}
		}
		
		// These defaults are stored whether or not atlases were read.
		this.atlasBindingDefault = atlasBindingDefault;
		this.bindAllAtlasesDefault = bindAllAtlasesDefault;

		// Example: a stored style of 5 or -1 becomes 0 before it reaches the field.
		if(splashStyle > 3 || splashStyle < 0)
		{
			splashStyle = 0;
		}

		//Preloader
		this.backgroundColor = backgroundColor;
		this.barColor = barColor;
		this.barBackgroundColor = barBackgroundColor;
		this.borderColor = borderColor;

		this.borderThickness = borderThickness;
		this.barWidth = barWidth;
		this.barHeight = barHeight;
		this.barLocation = barLocation;

		this.barOffsetX = barOffsetX;
		this.barOffsetY = barOffsetY;

		this.barOffsetXPhone = barOffsetXPhone;
		this.barOffsetYPhone = barOffsetYPhone;
		this.barScalePhone = barScalePhone;

		this.barOffsetXTablet = barOffsetXTablet;
		this.barOffsetYTablet = barOffsetYTablet;
		this.barScaleTablet = barScaleTablet;

		this.authorURL = authorURL;
		this.lockURL = lockURL;

		this.splashStyle = splashStyle;

		//Top
		this.ID = ID;
		this.name = name;
		this.description = description;
		this.formatVersion = formatVersion;

		this.gameID = gameID;
		this.onlineID = onlineID;
		this.defaultScene = defaultScene;

		this.width = width;
		this.height = height;

		this.physicsMode = physicsMode;
		this.isKit = isKit;
		this.author = author;
		this.folders = folders;

		// A kit project starts with its own map holding zero gravity under "phys.gravx" and
		// "phys.gravy"; the properties read from game.xml are not used.
		if(isKit)
		{
			gameKitProps = new HashMap<String, Object>();

			gameKitProps.put("phys.gravx", Integer.valueOf(0));
			gameKitProps.put("phys.gravy", Integer.valueOf(0));
		}

		else
		{
			// Non-kit projects keep the map from readProperties, whose values are Strings.
			gameKitProps = props;
		}

		// The collections below are all stored by reference from create.
		this.newInputMap = newInputMap;

		this.attributes = attMap;
		this.attributeCategories = attCats;

		this.scenes = scenes;
		this.groups = groups;
		this.cgroups = cgroups;
		this.shapes = shapes;
		this.autotileFormats = autotileFormats;

		this.libraries = libraries;
		this.extensions = extensions;
		
		this.resourcePacks = resourcePacks;
		
		// Join the scene tile combiner to receive shape updates
		shapes.addListener(SceneTileCombiner.shapesUpdated);
		
		// Added after the read categories, so the default category overrides any read category
		// sharing its ID.
		attCats.put(AttributeCategory.DEFAULT_CATEGORY.getID(), AttributeCategory.DEFAULT_CATEGORY);

		// The five built-in groups are inserted before the table size is computed so their IDs are
		// covered by the collision table.
		groups.put(ActorGroup.REGION_GROUP.getID(), ActorGroup.REGION_GROUP);
		groups.put(ActorGroup.PLAYER_GROUP.getID(), ActorGroup.PLAYER_GROUP);
		groups.put(ActorGroup.TILE_GROUP.getID(), ActorGroup.TILE_GROUP);
		groups.put(ActorGroup.DOODADS_GROUP.getID(), ActorGroup.DOODADS_GROUP);
		groups.put(ActorGroup.ACTOR_GROUP.getID(), ActorGroup.ACTOR_GROUP);

		// The table side comes from the group IDs including the built-in ones; a collision pair
		// must index inside it.
		int maxID = Util.nextID(groups, 1);
		col = new boolean[maxID][maxID];

		//Removal paradigm; Prevent concurrent list modification exception
		List<CollisionGroup> toRemove = new ArrayList<CollisionGroup>();

		//Drop collision groups whose indices fall outside the table
		for(CollisionGroup cg : cgroups)
		{
			int g1 = cg.getGroup1();
			int g2 = cg.getGroup2();

			// Example: with a side of 10, pair (3, 12) fails this test, is logged and removed from
			// cgroups, while (3, 4) marks both [3][4] and [4][3].
			if (g1 >= 0 && g1 < maxID && g2 >= 0 && g2 < maxID) {
				col[g1][g2] = true;
				col[g2][g1] = true;
			} else {
				log.error("Collision group index out bounds: " + g1 + " and " + g2 + ".");
				toRemove.add(cg);
			}
		}

		// Removal happens after the loop so the list is not changed while it is being iterated.
		for (CollisionGroup cg : toRemove) {
			cgroups.remove(cg);
		}

		// Both collections start empty here and are filled only by loadCategories and loadSnippets
		// when load is true.
		snippetCategories = new HashMap<Integer,SnippetCategory>();
		snippets = new NotifierHashMap<Integer,ISnippet>();

		//Will only cache if there is no existing image
		GameImageWriter.cacheResourceIfMissing("res/mobile/icon.png", "master-icon");

		// Each cache call writes only when no image is cached under that name yet.
		GameImageWriter.cacheDataIfMissing("data/other/tile-150x150.png", "win8-tile");
		GameImageWriter.cacheDataIfMissing("data/other/splash-metro.png", "win8-splash");

		GameImageWriter.cacheDataIfMissing("data/joystick/inner-joystick@4x.png", "inner-joystick@4x");
		GameImageWriter.cacheDataIfMissing("data/joystick/outer-joystick@4x.png", "outer-joystick@4x");

        // Runs after orientation and iosLaunchScreenScaleMode are set, because it uses both to
        // rotate or generate splash images.
        updateSplashScreenToStoryboard();

		// Categories must be loaded first because loadSnippet turns category IDs into folders
		// through getCategory.
		if(load)
		{
			// With load true, resources still need a separate call to load; this branch only reads
			// categories and snippets.
			loadCategories();
			loadSnippets(gameLocation);
		}
		else
		{
			// A new project gets an empty resource list and no snippets.
			loadNew();
		}
	}
	
	//Empty version
	public void loadNew()
	{
		// Gives resource methods a list to work on without reading anything from disk.
		masterPack = ResourceList.createList(false);
	}

	/**
	 * Must run after construction: it builds and loads the master resource list, creates attribute
	 * blocks and links resources, scenes and snippets to their folders.
	 */
	public void load()
	{
		// Resource lookups such as getResource need masterPack, which is only set here or in
		// loadNew.
		masterPack = ResourceList.createList(true);
		masterPack.load();
		// Creates the getter and setter blocks for every game attribute.
		loadAttributes();

		// Resources, scenes and behaviors learn their folder from the folders' children.
		for(Folder f : folders.getAllFolders())
		{
			// Each child ID is tried as a resource, a scene and a snippet with that same ID.
			for(int id : f.getChildren())
			{
				// Any of the three lookups can be null; isInstance is false for null, so missing
				// entries are skipped.
				for(AbstractResource r : new AbstractResource[]{masterPack.getResource(id), scenes.get(id), snippets.get(id)})
				{
					// Only the object whose class matches the folder's resource type gets the
					// folder, so a scene and a resource sharing an ID are not both linked.
					if(f.getType().getResourceClass().isInstance(r))
					{
						r.setParentFolder(f);
					}
				}
			}
		}
	}

	/**
	 * Counterpart to load. After this, every resource method that touches masterPack fails until
	 * load or loadNew runs again.
	 */
	public void unload()
	{
		//Stop receiving shape updates
		shapes.removeListener(SceneTileCombiner.shapesUpdated);
		// The combination table is disposed once the listener is gone so no shape update can
		// refill it.
		SceneTileCombiner.disposeCombinationTable();

		//Resources
		masterPack.unload();
		masterPack = null;
	}
	
	/**
	 * Asks each scene header to check its events; scenes are visited in HashMap order.
	 */
	public void eventCheck()
	{
		for(SceneModel s : scenes.values())
		{
			s.checkForEvents();
		}
	}
	
	/**
	 * Deletes snippets attached as events to an actor or scene that no longer exists.
	 */
	public void orphanedEventCheck()
	{
		// Iterates over an array copy so the loop is not disturbed if the workspace removes
		// snippets from the map while it runs.
		for(ISnippet s : snippets.values().toArray(new ISnippet[0]))
		{
			// Only attached event snippets are checked; shared behaviors are left alone.
			if(s.isAttachedEvent())
			{
				if(s.isActor())
				{
					// The actor ID was parsed from the snippet name in loadSnippet.
					Resource r = Game.getGame().getResource(s.getActorID());
					
					if(r == null)
					{
						log.warn("Actor no longer exists. Removing related actor-events: " + s.getActorID());
						// Deletion goes through the workspace rather than straight to the map.
						SW.get().getWorkspace().onDeleteResource(s);
					}	
				}
				
				else if(s.isScene())
				{
					SceneModel sm = Game.getGame().getScene(s.getSceneID());
					
					if(sm == null)
					{
						log.warn("Scene no longer exists. Removing related scene-events: " + s.getSceneID());
						SW.get().getWorkspace().onDeleteResource(s);
					}	
				}
			}
		}
	}

	//Upgrade existing game splash screen to new Storyboard based splash screen
	public void updateSplashScreenToStoryboard()
	{
		// Splash images are looked up in the current game location; the phone and tablet images
		// are handled the same way with different file names and app types.
		String root = Locations.getCurrentGameLocation();
		
		// iphone storyboard
		File iphoneSplash = new File(root, "iphone-splash-sb.png");
		// Only runs when no storyboard image exists yet, so an existing one is never replaced.
		if (iphoneSplash.exists() == false)
		{
			File iosSplashOld1 = new File(root, "ios-splash.png");
			File iosSplashOld2 = new File(root, "ios-splash6p.png");
			File iosSplashOld3 = new File(root, "ios-splashx.png");
			
			// If any old splash exists, the largest of the three is converted instead of
			// generating a template.
			if (iosSplashOld1.exists() || iosSplashOld2.exists() || iosSplashOld3.exists()) 
			{
				// Stays null only if no candidate is strictly larger than 0x0 in both width and
				// height.
				File largestSplash = null;
				Dimension largestDimension = new Dimension(0, 0);
				
				for(File f : new File[] { iosSplashOld1, iosSplashOld2, iosSplashOld3 })
				{
					Dimension size = ImageUtil.readPNGImageSize(f);
					// A file counts as larger only if both width and height exceed the current
					// best. Example: 640x960 then 750x1334 picks the second; a wider but shorter
					// image does not replace the best.
					if(size.getWidth() > largestDimension.getWidth() && size.getHeight() > largestDimension.getHeight())
					{
						largestDimension = size;
						largestSplash = f;
					}
				}
				
				try {
					BufferedImage img = ImageUtil.readRasterImage(largestSplash);
					// Landscape projects get old portrait-shaped splashes rotated before caching.
					img = fixOrientation(orientation, img);
					GameImageWriter.cacheImage(img, "iphone-splash-sb", true);
				} catch(IOException e) {
					log.error(e.getMessage(), e);
				}
			}
			
			else
			{
				try
				{
					// Education mode first tries media for the current orientation, then a generic
					// splash.
					if(Session.instance().isEducationMode())
					{
						// The orientation code goes into the file name, such as
						// "iphone-splash-portrait.png".
						File f = new File("data/edu/media/iphone-splash-" + this.orientation.code + ".png");
						if(!f.exists())
						{
							f = new File("data/edu/media/iphone-splash.png");
						}
						
						if(f.exists())
						{
							BufferedImage img = ImageUtil.readRasterImage(f);
							GameImageWriter.cacheImage(img, "iphone-splash-sb", true);
						}
					}
					
					// A template is generated and cached only when GameImageWriter does not report
					// the storyboard image as dirty.
					if(!GameImageWriter.isDirty("iphone-splash-sb"))
					{
						// The phone image uses PHONE_ONLY and the tablet image below uses
						// TABLET_ONLY for the template.
						BufferedImage img = IOSLaunchStoryboardTemplateGenerator.generate(this.orientation, Game.AppType.PHONE_ONLY, iosLaunchScreenScaleMode);
						GameImageWriter.cacheImage(img, "iphone-splash-sb", true);
					}
				} catch(IOException ex) {
					log.error(ex.getMessage(), ex);
				}
			}
		}
		
		//ipad storyboard
		File ipadSplash = new File(root, "ipad-splash-sb.png");
		// Same steps as the phone case, with a single old file to convert.
		if (ipadSplash.exists() == false)
		{
			File ipadSplashOld = new File(root, "ipad-splash.png");
			if (ipadSplashOld.exists()) 
			{
				try {
					BufferedImage img = ImageUtil.readRasterImage(ipadSplashOld);
					// Rotation rules match the phone case.
					img = fixOrientation(orientation, img);
					GameImageWriter.cacheImage(img, "ipad-splash-sb", true);
				} catch(IOException e) {
					log.error(e.getMessage(), e);
				}
			}
			else
			{
				try
				{
					if(Session.instance().isEducationMode())
					{
						File f = new File("data/edu/media/ipad-splash-" + this.orientation.code + ".png");
						if(!f.exists())
						{
							f = new File("data/edu/media/ipad-splash.png");
						}
						
						if(f.exists())
						{
							BufferedImage img = ImageUtil.readRasterImage(f);
							GameImageWriter.cacheImage(img, "ipad-splash-sb", true);
						}
					}
					
					// Template generation here also depends on the dirty check.
					if(!GameImageWriter.isDirty("ipad-splash-sb"))
					{
						BufferedImage img = IOSLaunchStoryboardTemplateGenerator.generate(this.orientation, Game.AppType.TABLET_ONLY, iosLaunchScreenScaleMode);
						GameImageWriter.cacheImage(img, "ipad-splash-sb", true);
					}
				} catch(IOException ex) {
					log.error(ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * Rotates an image a quarter turn clockwise only when the project is landscape and the image
	 * is taller than wide. Example: 768x1024 becomes 1024x768; portrait projects are never
	 * rotated.
	 */
	private BufferedImage fixOrientation(Orientation orientation, BufferedImage img)
	{
		if (orientation == Game.Orientation.LANDSCAPE && img.getHeight() > img.getWidth())
		{
			img = ImageUtil.rotateCW90(img);
		}

		return img;		
	}
	
	/**
	 * Creates a getter and a setter block for every game attribute, once per load.
	 */
	public void loadAttributes()
	{
		for(GameAttribute a : attributes.values())
		{
			SnippetDesigner.createGameVarGetter(a);
			SnippetDesigner.createGameVarSetter(a);
		}
	}

	//-------------------------------------------------------------------------------
	// Resource Management
	//-------------------------------------------------------------------------------

	public Resource getResource(int ID)
	{
		// Requires masterPack to exist, so this fails before load or loadNew and after unload.
		return masterPack.getResource(ID);
	}

	public void addResource(Resource r)
	{
		masterPack.addResource(r);
	}

	public void removeResource(Resource r)
	{
		// Removal is by the resource's ID.
		masterPack.removeResource(r.getID());
	}

	public ResourceList getResources()
	{
		return masterPack;
	}

	/**
	 * The ID choice is left to the master resource list.
	 */
	public int getNextResourceID()
	{
		return masterPack.nextID();
	}
	
	/**
	 * Picks one more than the highest pack ID. Example: IDs 0 and 3 give 4; no packs give 0.
	 */
	public int getNextPackID()
	{
		int max = -1;

		for(Pack p : getResourcePacks())
		{
			max = Math.max(max, p.getID());
		}

		return max + 1;
	}

	/**
	 * Returns the live view of the pack map, so later adds and removes show through.
	 */
	public Collection<Pack> getResourcePacks()
	{
		return resourcePacks.values();
	}

	public Pack getResourcePack(int ID)
	{
		return resourcePacks.get(ID);
	}

	public void addResourcePack(Pack p)
	{
		resourcePacks.put(p.getID(), p);
	}

	public void removeResourcePack(int ID)
	{
		resourcePacks.remove(ID);
	}

	public HashMap<Integer,IControl> getNewController()
	{
		return newInputMap;
	}

	public HashMap<String,GameAttribute> getAttributes()
	{
		return attributes;
	}
	
	/**
	 * Removal is by name, matching the map key.
	 */
	public void removeAttribute(GameAttribute a)
	{
		attributes.remove(a.getName());
	}
	
	/**
	 * An attribute with an existing name replaces the old one.
	 */
	public void addAttribute(GameAttribute a)
	{
		attributes.put(a.getName(), a);
	}

	public HashMap<Integer,AttributeCategory> getAttributeCategories()
	{
		return attributeCategories;
	}
	
	/**
	 * Filters by the type's resource class and returns a new list sorted by ascending ID.
	 */
	public ArrayList<Resource> getResourcesOfType(ResourceType type)
	{
		ArrayList<Resource> toReturn = new ArrayList<Resource>();

		for (Resource r : masterPack.getResources())
		{
			if (type.getResourceClass().isInstance(r))
			{
				toReturn.add(r);
			}
		}

		// Sorting makes the order independent of the master list's internal order.
		Collections.sort(toReturn, resourceIDComparator);
		return toReturn;
	}

	//Resources that are instances of the given class, sorted by ID
	public ArrayList<Resource> getResourcesOfArbitraryType(Class<?> type)
	{
		// Same filter as getResourcesOfType but for any class, returning Resource elements.
		ArrayList<Resource> toReturn = new ArrayList<Resource>();

		for (Resource r : masterPack.getResources())
		{
			if (type.isInstance(r))
			{
				toReturn.add(r);
			}
		}

		Collections.sort(toReturn, resourceIDComparator);
		return toReturn;	
	}

	//Resources of the given class, cast to it and sorted by ID
	public <T extends Resource> ArrayList<T> getResourcesOfType(Class<T> type)
	{
		// The generic form casts each match, so callers get a typed list sorted by ID.
		ArrayList<T> toReturn = new ArrayList<T>();

		for (Resource r : masterPack.getResources())
		{
			if (type.isInstance(r))
			{
				toReturn.add(type.cast(r));
			}
		}

		Collections.sort(toReturn, resourceIDComparator);
		return toReturn;	
	}

	/**
	 * The shortcuts below all go through the generic typed filter and so return ID-sorted lists.
	 */
	public ArrayList<IActorType> getAllActorTypes()
	{
		return getResourcesOfType(IActorType.class);
	}
	
	public ArrayList<EditableTileset> getAllTilesets()
	{
		return getResourcesOfType(EditableTileset.class);
	}
	
	public ArrayList<EditableBackground> getAllBackgrounds()
	{
		return getResourcesOfType(EditableBackground.class);
	}

	public ArrayList<ISoundClip> getAllSounds()
	{
		return getResourcesOfType(ISoundClip.class);
	}
	
	public ArrayList<EditableFont> getAllFonts()
	{
		return getResourcesOfType(EditableFont.class);
	}

    //This method cannot be replaced by getResourcesOfType, because AtlasResource is an interface.
    public ArrayList<AtlasResource> getAllAtlasResources()
    {
    	// Unlike the typed helpers, this list is not sorted.
    	ArrayList<AtlasResource> toReturn = new ArrayList<AtlasResource>();

        for(Resource r : masterPack.getResources())
        {
        	if(r instanceof AtlasResource)
        	{
        		toReturn.add((AtlasResource)r);
        	}
        }

        return toReturn;
    }

	/**
	 * Returns the first actor type whose name matches exactly, case-sensitive, or null when none
	 * does.
	 */
	public IActorType getActorTypeByName(String name)
	{
		for(Resource r : masterPack.getResources())
		{
			if(r instanceof IActorType)
			{
				IActorType type = (IActorType) r;
				if(type.getName().equals(name))
				{
					return type;
				}
			}
		}

		return null;
	}

	/**
	 * Case-sensitive match over scene headers; with duplicate names, which one is returned follows
	 * HashMap order.
	 */
	public SceneModel getSceneByName(String name)
	{
		for(SceneModel s : scenes.values())
		{
			if(s.getName().equals(name))
			{
				return s;
			}
		}

		return null;
	}

	/**
	 * Delegates the name lookup to the master resource list.
	 */
	public boolean hasResourceWithName(String name)
	{
		return (masterPack.getResourceWithName(name) != null);
	}

	/**
	 * Orders resources by ascending ID; every sorted list in this class uses it.
	 */
	public static final Comparator<Resource> resourceIDComparator = new Comparator<Resource>()
	{
		@Override
		public int compare(Resource r1, Resource r2)
		{
			return new CompareToBuilder().append(r1.getID(), r2.getID()).toComparison();
		}
	};

	/**
	 * Returns the live shape map, which also notifies listeners such as the scene tile combiner.
	 */
	public HashMap<Integer, ShapeEntry> getShapeMap()
	{
		return this.shapes;
	}

	/**
	 * Scene behaviors only; attached scene events are left out.
	 */
	public Collection<ISnippet> getSceneSnippets()
	{
		ArrayList<ISnippet> list = new ArrayList<ISnippet>();

		for(ISnippet s : getSnippets())
		{
			if (s.isScene() && !s.isAttachedEvent())
			{
				list.add(s);
			}
		}

		return list;
	}

	/**
	 * Actor behaviors only; attached actor events are left out.
	 */
	public Collection<ISnippet> getActorSnippets()
	{
		ArrayList<ISnippet> list = new ArrayList<ISnippet>();

		for (ISnippet s : getSnippets())
		{
			if (s.isActor() && !s.isAttachedEvent())
			{
				list.add(s);
			}
		}

		return list;
	}

	/**
	 * Unlike the scene and actor lists, attached events are not excluded here.
	 */
	public Collection<ISnippet> getArbitrarySnippets()
	{
		ArrayList<ISnippet> list = new ArrayList<ISnippet>();

		for (ISnippet s : getSnippets())
		{
			if (s.isArbitrary())
			{
				list.add(s);
			}
		}

		return list;
	}

	/**
	 * Returns the first snippet whose class name matches, ignoring case, or null.
	 */
	public ISnippet getSnippetByClassname(String classname)
	{
		for(ISnippet s : getSnippets())
		{
			if(s.getClassname().equalsIgnoreCase(classname))
			{
				return s;
			}
		}

		return null;
	}

	/**
	 * Returns the live view of the snippet map.
	 */
	public Collection<ISnippet> getSnippets()
	{
		return snippets.values();
	}
	
	public NotifierHashMap<Integer, ISnippet> getSnippetList()
	{
		return snippets;
	}
	
	/**
	 * The match ignores case, so "Jump" and "jump" count as the same name; null entries are
	 * skipped.
	 */
	public boolean hasSnippetWithName(String name)
	{
		for (ISnippet s : getSnippets())
		{
			if (s != null && s.getName().equalsIgnoreCase(name)) return true;
		}
		
		return false;
	}

	/**
	 * Same case-insensitive match as hasSnippetWithName, returning the snippet itself.
	 */
	public ISnippet getSnippetWithName(String name)
	{
		for(ISnippet s : getSnippets())
		{
			if(s != null && s.getName().equalsIgnoreCase(name))
			{
				return s;
			}
		}

		return null;
	}

	/**
	 * ID selection is left to Util.nextID over the current snippet map.
	 */
	public int getNextSnippetID()
	{
		return Util.nextID(snippets);
	}

	public int getNextShapeID()
	{
		return Util.nextID(shapes);
	}

	/**
	 * Builds a new list each call, so changes to it do not affect the stored categories.
	 */
	public Collection<SnippetCategory> getCategories()
	{
		ArrayList<SnippetCategory> toReturn = new ArrayList<SnippetCategory>();
		for(SnippetCategory c : snippetCategories.values())
		{
			//Skip the 'Scene Snippets' category
			if(c.getID() != -1)
			{
				toReturn.add(c);
			}
		}
		return toReturn;
	}

	public SnippetCategory getCategory(int ID)
	{
		return snippetCategories.get(ID);
	}

	/**
	 * The scene category is added first under -1, then the categories file fills the rest; an
	 * entry in the file with ID -1 would replace it.
	 */
	public void loadCategories()
	{
		snippetCategories.put(-1, new SnippetCategory(-1, "snip.cat.ss", "scene"));
		
		try
		{
			// The file is read from the editor's data folder, not the project folder.
			Document doc = FileHelper.readXMLFromFile(new File("data/snippet-categories/categories.xml"));
			Element root = doc.getDocumentElement();
			NodeList itemList = root.getChildNodes();
			for(int i = 0; i < itemList.getLength(); i++)
			{
				if (itemList.item(i) instanceof Element)
				{
					Element e = (Element)itemList.item(i);
					int ID = AbstractReader.readInt(e, "id");
					String key = AbstractReader.readString(e, "key");
					String type = AbstractReader.readString(e, "type");
					snippetCategories.put(ID, new SnippetCategory(ID, key, type));
				}
			}
		}
		catch (IOException e) {
			// A read failure is only logged, leaving just the scene category.
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Any read error here propagates out of the constructor and so out of create.
	 */
	private void loadSnippets(String gameLocation) throws IOException
	{
		Document doc = FileHelper.readXMLFromFileWithBackup(gameLocation + Locations.SNIPPETS_LIST);
		Element root = doc.getDocumentElement();
		
		NodeList itemList = root.getChildNodes();
		for(int i = 0; i < itemList.getLength(); i++)
		{
			if (itemList.item(i) instanceof Element)
			{
				Element e = (Element) itemList.item(i);
				ISnippet currSnippet = loadSnippet(gameLocation, this, e);
				// Snippets are keyed by their ID; a repeated ID keeps the last one.
				snippets.put(currSnippet.getID(), currSnippet);
			}
		}
	}
	
	/**
	 * Builds one snippet with its blocks, events and variables from an element in the snippet
	 * list; an element with category 0 or more is also placed in the matching snippet folder of
	 * the given game.
	 */
	public static ISnippet loadSnippet(String gameLocation, Game game, Element e)
	{
		int elementID = AbstractReader.readInt(e, "id");
		String elementName = AbstractReader.readString(e, "name");

		String classname = AbstractReader.readString(e, "class");

		int drawOrder = AbstractReader.readInt(e, "drawOrder");		
		String description = AbstractReader.readString(e, "description");
		String type = AbstractReader.readString(e, "type");
		// Uppercasing with Locale.ENGLISH keeps "actor" as ACTOR on every default locale; an
		// unknown type makes valueOf throw IllegalArgumentException.
		ISnippet.SnippetType stype = ISnippet.SnippetType.valueOf(type.toUpperCase(Locale.ENGLISH));

		String packageName = AbstractReader.readString(e, "package");

		boolean designMode = false;
		boolean arbitraryMode = false;

		boolean attachedEvent = false;
		int sceneID = -1;
		int actorID = -1;

		// Missing categories become -2, which is below the 0 threshold and so gets no folder.
		int elementCategory = AbstractReader.readInt(e, "category", -2);

		designMode = AbstractReader.readBool(e, "design");
		arbitraryMode = AbstractReader.readBool(e, "arbitrary");

		attachedEvent = AbstractReader.readBool(e, "attachedevent");

		// For attached events the owner ID is the second '_'-separated part of the name. Example:
		// "Event_12" gives 12, and a name without '_' throws ArrayIndexOutOfBoundsException.
		if(attachedEvent)
		{
			if(stype == ISnippet.SnippetType.SCENE)
			{
				sceneID = Integer.parseInt(elementName.split("_")[1]);
			}

			else if(stype == ISnippet.SnippetType.ACTOR)
			{
				actorID = Integer.parseInt(elementName.split("_")[1]);
			}
		}

		//Sharing info
		boolean shared = AbstractReader.readBool(e, "shared");
		// -1 marks a snippet without an online ID.
		int onlineID = AbstractReader.readInt(e, "oid", -1);

		//Create the base snippet and add it to the existing game
		ISnippet currSnippet = new ISnippet(elementID, elementName, classname, elementCategory, description, shared, onlineID, drawOrder, stype, sceneID, actorID, designMode, arbitraryMode, packageName);
		// Set after construction because the constructor call above takes no attached-event flag.
		currSnippet.setAttachedEvent(attachedEvent);

		// The folder is looked up or created before the snippet is linked to it and its ID added
		// to the folder's children.
		if(elementCategory >= 0)
		{
			Folder f = convertCategoryToFolder(game, elementCategory);
			f.getChildren().add(elementID);
			currSnippet.setParentFolder(f);
		}

		//Parse all fields, attributes, and events

		NodeList fieldList = e.getChildNodes();
		for(int j = 0; j < fieldList.getLength(); j++)
		{
			if (fieldList.item(j) instanceof Element)
			{
				Element field = (Element) fieldList.item(j);
				String tag = field.getTagName();
				if(tag.equals("snippets"))
				{
					//Ignored
				}

				else if(tag.equals("blocks"))
				{
					// Block data is handed to IOHelper, which fills the snippet in place.
					IOHelper.handleSnippetRead(currSnippet, field);
				}

				else if(tag.equals("events"))
				{
					NodeList flist = field.getChildNodes();
					for (int k = 0; k < flist.getLength(); k++) {
						if (flist.item(k) instanceof Element)
						{
							Element f = (Element) flist.item(k);

							// Event properties
							int ID = AbstractReader.readInt(f, "id");
							int order = AbstractReader.readInt(f, "order");
							String internalName = AbstractReader.readString(f, "name");
							String displayName = AbstractReader.readString(f, "displayName");
							// Events missing "repeats" or "enabled" default to true.
							boolean repeats = AbstractReader.readBool(f, "repeats", true);
							boolean enabled = AbstractReader.readBool(f, "enabled", true);
							
							currSnippet.getEvents().put(ID, new BehaviorEvent(ID, displayName, internalName, repeats, order, enabled));
						}
					}
				}

				else
				{
					//Any other tag is read as an IVariable
					AttributeType attributeType = AttributeType.fromTag(tag);

					// Any tag other than snippets, blocks and events is treated as a variable
					// whose type comes from the tag.
					int ID = AbstractReader.readInt(field, "id");
					String fieldName = AbstractReader.readString(field, "name");
					String fullName = AbstractReader.readString(field, "fullname");
					String desc = AbstractReader.readString(field, "desc");
					String dropdown = AbstractReader.readString(field, "dropdown");
					String defaultValue = AbstractReader.readString(field, "default");
					boolean isHidden = AbstractReader.readBool(field, "hidden");
					int order = AbstractReader.readInt(field, "order", 0);

					//Read based on attribute type
					IVariable var = new IVariable(ID, order, fieldName, fullName, desc, attributeType, defaultValue, isHidden, dropdown);
					// Stored by ID before its value is set, so a later variable with the same ID
					// replaces it.
					currSnippet.getVariables().put(ID, var);
					// Only LIST and MAP variables get a parsed value here; other types keep the
					// default text given to the constructor.
					if(attributeType == AttributeType.LIST)
					{
						var.setRealValue(ActorTypeReader.readList(field));
					}

					else if(attributeType == AttributeType.MAP)
					{
						var.setRealValue(ActorTypeReader.readMap(field));
					}
				}
			}
		}
		
		return currSnippet;
	}

	/**
	 * Finds the snippet folder named after the category's localized key, or creates one. The
	 * category must exist in the game, since its key is read without a null check.
	 */
	public static Folder convertCategoryToFolder(Game game, int category)
	{
		SnippetCategory sc = game.getCategory(category);

		// The folder name is the translated key, so matching depends on the current language.
		String folderName = lang.get(sc.getKey());
		int contained = -1;

		//Essentially a map-merge operation
		for(Folder f : game.getFolders().getTypedFolders(ResourceTypes.snippet).values())
		{
			// The first snippet folder with exactly that name is reused.
			if(f.getName().equals(folderName))
			{
				contained = f.getID();
				break;
			}
		}

		if(contained == -1)
		{
			// A new folder is created through getGame rather than the game argument; during
			// construction both are the same instance because the constructor registered itself
			// first.
			Folder f = Folder.createNewFolder(folderName, "", ResourceTypes.snippet, getGame().getFolders().getNextID());
			getGame().getFolders().addFolder(f);
			return f;
		}

		else
		{
			// Looks the found folder up again by ID in the same typed map.
			return game.getFolders().getTypedFolders(ResourceTypes.snippet).get(contained);
		}
	}
	
	//-------------------------------------------------------------------------------
	// Miscellaneous
	//-------------------------------------------------------------------------------

	public int getDefaultScene()
	{
		return defaultScene;
	}

	/**
	 * No check is made that a scene with this ID exists.
	 */
	public void setDefaultScene(int defaultScene)
	{
		this.defaultScene = defaultScene;
	}

	public Collection<SceneModel> getScenes()
	{
		return scenes.values();
	}

	public Map<Integer, SceneModel> getSceneMap()
	{
		return scenes;
	}

	public SceneModel getScene(int ID)
	{
		return scenes.get(ID);
	}
	
	/**
	 * A null scene is ignored; a scene with an existing ID replaces the old header.
	 */
	public void addScene(SceneModel data)
	{
		if (data != null)
		{
			scenes.put(data.getID(), data);
		}
	}

	/**
	 * A null scene is ignored.
	 */
	public void removeScene(SceneModel data)
	{
		if (data != null)
		{
			scenes.remove(data.getID());
		}
	}

	public void addGroup(ActorGroup g)
	{
		groups.put(g.getID(), g);
	}

	/**
	 * The collision table is not rebuilt, so groups added or removed later do not change what
	 * collides reports.
	 */
	public void removeGroup(ActorGroup g)
	{
		groups.remove(g.getID());
	}

	/**
	 * Also removes the built-in groups the constructor added.
	 */
	public void clearGroups()
	{
		groups.clear();
	}

	/**
	 * True when some other group, one not equal to the given one, already uses the name. Excluding
	 * the group itself lets it keep its own name.
	 */
	public boolean containsGroup(ActorGroup group, String name)
	{
		for (ActorGroup g : groups.values())
		{
			if (!(g.equals(group)) && g.getName().equals(name))
			{
				return true;
			}
		}

		return false;
	}
	
	public HashMap<Integer, ActorGroup> getActorGroups()
	{
		return groups;
	}

	public boolean collides(int g1, int g2)
	{
		// Reads the table built in the constructor; indices outside it throw
		// ArrayIndexOutOfBoundsException.
		return col[g1][g2];
	}

	/**
	 * Removes collision pairs whose groups no longer exist; the collision table itself is left as
	 * it is.
	 */
	public void cleanupCollisionGroups()
	{
		ArrayList<CollisionGroup> toRemove = new ArrayList<CollisionGroup>();
		for(CollisionGroup cg : cgroups)
		{
			int g1 = cg.getGroup1();
			int g2 = cg.getGroup2();

			// A pair is dropped if either of its two groups is missing.
			if(!groups.containsKey(g1) || !groups.containsKey(g2))
			{
				toRemove.add(cg);
			}
		}

		// Removal happens after the scan so the list is not modified while it is being iterated.
		for(CollisionGroup cg : toRemove)
		{
			cgroups.remove(cg);
		}
	}

	/**
	 * Duplicates are not checked here; containsCollisionGroup is available for that.
	 */
	public void addCollisionGroup(CollisionGroup g)
	{
		cgroups.add(g);
	}

	public void clearCollisionGroups()
	{
		cgroups.clear();
	}

	public boolean containsCollisionGroup(CollisionGroup g)
	{
		return cgroups.contains(g);
	}

	public int getID()
	{
		return ID;
	}

	public void setID(int id)
	{
		this.ID = id;
	}

	public int getOnlineID()
	{
		return onlineID;
	}

	public void setOnlineID(int id)
	{
		this.onlineID = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Version getFormatVersion()
	{
		return formatVersion;
	}

	public void setFormatVersion(Version formatVersion)
	{
		this.formatVersion = formatVersion;
	}

	public int getScreenHeight()
	{
		return height;
	}
	
	public int getScreenWidth()
	{
		return width;
	}

	public void setScreenWidth(int width)
	{
		this.width = width;
	}
	
	public void setScreenHeight(int height)
	{
		this.height = height;
	}
	
	public int getWebScaledWidth()
	{
		// Example: width 321 with webScale X15 gives 481.5, truncated to 481.
		return (int)(width * webScale.value);
	}
	
	public int getWebScaledHeight()
	{
		return (int)(height * webScale.value);
	}
	
	public boolean isKit()
	{
		return isKit;
	}
	
	public void setKit(boolean isKit)
	{
		this.isKit = isKit;
	}

	public int getGameID()
	{
		return this.gameID;
	}
	/**
	 * Independent of ID, even though create starts both with the same value.
	 */
	public void setGameID(int ID)
	{
		this.gameID = ID;
	}

	public String getAuthor()
	{
		return author;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public ArrayList<CollisionGroup> getCollisionGroups()
	{
		return cgroups;
	}

	/**
	 * For kit projects this is the fixed gravity map from the constructor, otherwise the
	 * properties read from game.xml.
	 */
	public HashMap<String,Object> getKitProperties()
	{
		return gameKitProps;
	}

	public FolderMap getFolders()
	{
		return folders;
	}
	
	public HashMap<Integer,Library> getLibraries()
	{
		return libraries;
	}

	public HashMap<Integer,Atlas> getAtlases()
	{
		return atlases;
	}

    public Atlas getAtlas(int id)
    {
    	return atlases.get(id);
    }
    
    public Map<Integer,AutotileFormat> getAutotileFormats()
    {
    	return autotileFormats;
    }
    
    public AutotileFormat getAutotileFormat(int id)
    {
    	return autotileFormats.get(id);
    }

    //There is no index of resources by atlas, so loop over all atlas resources.
	public ArrayList<Resource> getResourcesForAtlas(int atlasID)
	{
		// Collects every atlas resource with the given atlas ID, in master list order.
		ArrayList<Resource> resources = new ArrayList<Resource>();

		for(AtlasResource r : getAllAtlasResources())
		{
			if(r.getAtlasID() == atlasID)
			{
				// Each AtlasResource here came from the master resource list, so the cast back to
				// Resource holds.
				resources.add((Resource) r);
			}
		}

		return resources;
	}

	/**
	 * Finds where a behavior is used: actor types for actor behaviors, scenes for any other kind.
	 */
	public List<AbstractResource> getResourcesForBehavior(ISnippet s)
	{
		ArrayList<AbstractResource> l = new ArrayList<AbstractResource>();

		// An actor type is added once, at its first instance of the behavior.
		if (s.isActor()) {
			for(IActorType actor : getAllActorTypes()){
				for(SnippetInstance i:actor.getSnippets().values()){
					if(i.getSnippet().getID() == s.getID()){
						l.add(actor);
						break;
					}
				}
			}
		} else {
			// Each scene's full data is loaded to inspect its behavior list, which can be slow for
			// many scenes.
			for(SceneModel scene: scenes.values())
			{
				// Null scene entries are skipped.
				if(scene == null) continue;
				MbsScene mbs = scene.loadMbs();
				// This local list shadows the snippets field for the rest of the loop.
				MbsList<MbsSnippet> snippets = mbs.getSnippets();
				for (int i = 0; i < snippets.length(); i++)
				{
					// Entries are read by repeated getNextObject calls, one per index.
					MbsSnippet si = snippets.getNextObject();
					// The scene is added once, then the inner loop stops.
					if(si.getId() == s.getID()) {
						l.add(scene);
						break;
					}
				}
			}
		}

		return l;
	}

	public HashMap<String,ExtensionInstance> getExtensions()
	{
		return extensions;
	}
	
	/**
	 * The same Issues object lives for the whole life of the game.
	 */
	public Issues getIssues()
	{
		return issues;
	}

	/**
	 * Every store has an entry after construction, so the getters below never return null unless
	 * an entry is removed later.
	 */
	public BundleInfo getMacBundle()
	{
		return bundles.get(AppStore.MAC_APP_STORE);
	}

	public BundleInfo getIosBundle()
	{
		return bundles.get(AppStore.APP_STORE);
	}

	public BundleInfo getAndroidBundle()
	{
		return bundles.get(AppStore.GOOGLE_PLAY);
	}

	public WindowsStoreBundleInfo getWindowsBundle()
	{
		// The constructor always stores a WindowsStoreBundleInfo for this store, so the cast holds
		// for bundles it filled.
		return (WindowsStoreBundleInfo)bundles.get(AppStore.WINDOWS_STORE);
	}
	
	//-------------------------------------------------------------------------------
	// Enum Helpers
	//-------------------------------------------------------------------------------
	
	private final static String[] DEFAULT_ATLASES = { "Main Atlas", "Atlas 2", "Atlas 3", "Atlas 4" };
	
	/**
	 * Adds an every-scene, non-pvr, dirty atlas under the next free ID. Example: next ID 4 gives
	 * "Atlas 5".
	 */
	public Atlas createAtlas()
	{
		int nextID = Util.nextID(atlases);
		Atlas atlas = new Atlas(nextID, "Atlas " + (nextID + 1), "", true, false, 0, 0, true);
		atlases.put(nextID, atlas);
		return atlas;
	}
	
	/**
	 * Asset scale factors, stored in game.xml by name and in older files by numeric value.
	 */
	public enum Scale
	{
		X1(1f, "1x"),
		X15(1.5f, "1.5x"),
		X2(2f, "2x"),
		X3(3f, "3x"),
		X4(4f, "4x");

		public final float value;
		public final String name;

		Scale(float value, String name)
		{
			this.value = value;
			this.name = name;
		}

		public String getSuffix()
		{
			return this == X1 ? "" : "@" + name;
		}

		@Override
		public String toString()
		{
			return name;
		}

		/**
		 * Exact, case-sensitive name match; anything else throws IllegalArgumentException, which
		 * create uses to switch to numeric parsing.
		 */
		public static Scale fromName(String name)
		{
			for (Scale scale : values())
			{
				if(scale.name.equals(name))
				{
					return scale;
				}
			}

			throw new IllegalArgumentException("Unknown scale name: " + name);
		}

		/**
		 * Compares floats exactly; all five values are exactly representable, so "1.5" matches
		 * X15, while 1.6 throws.
		 */
		public static Scale fromValue(float value)
		{
			for (Scale scale : values())
			{
				if(scale.value == value)
				{
					return scale;
				}
			}

			throw new IllegalArgumentException("Unknown scale value: " + value);
		}
	}

	/**
	 * Per-scale enabled flags; a scale missing from the map counts as disabled.
	 */
	public static final class ScaleSettings
	{
		/**
		 * EnumMap iterates in declaration order, so getMaxScale and the enabled sets see scales
		 * from X1 to X4.
		 */
		private final EnumMap<Scale, Boolean> settings;

		public ScaleSettings()
		{
			settings = new EnumMap<Scale, Boolean>(Scale.class);
		}

		public void setScale(Scale scale, boolean value)
		{
			settings.put(scale, value);
		}

		/**
		 * Copies each checkbox's selection; scales without a checkbox keep their current flag.
		 */
		public void setScales(EnumMap<Scale, JCheckBox> scaleFields)
		{
			for(Map.Entry<Scale, JCheckBox> entry : scaleFields.entrySet())
			{
				settings.put(entry.getKey(), entry.getValue().isSelected());
			}
		}

		/**
		 * Marks all five scales enabled, the starting state for every scale set in create.
		 */
		public void enableAllScales()
		{
			for(Scale scale : Scale.values())
			{
				settings.put(scale, true);
			}
		}
		
		public boolean isScaleEnabled(Scale scale)
		{
			// The containsKey check treats absent scales as disabled instead of unboxing a null.
			return (settings.containsKey(scale) && settings.get(scale));
		}

		/**
		 * Returns a new set, so callers may change it freely.
		 */
		public EnumSet<Scale> getEnabledScales()
		{
			EnumSet<Scale> enabled = EnumSet.noneOf(Scale.class);

			for(Map.Entry<Scale, Boolean> entry : settings.entrySet())
			{
				if(entry.getValue())
				{
					enabled.add(entry.getKey());
				}
			}

			return enabled;
		}
		
		/**
		 * Same as getEnabledScales but never includes X1.
		 */
		public EnumSet<Scale> getEnabledHidefScales()
		{
			EnumSet<Scale> enabled = EnumSet.noneOf(Scale.class);

			for(Map.Entry<Scale, Boolean> entry : settings.entrySet())
			{
				if(entry.getKey() != Scale.X1 && entry.getValue())
				{
					enabled.add(entry.getKey());
				}
			}

			return enabled;
		}
		
		public Scale getMaxScale()
		{
			// Starts at X1, so an empty or fully disabled set still returns X1.
			Scale max = Scale.X1;

			for(Map.Entry<Scale, Boolean> entry : settings.entrySet())
			{
				if(entry.getValue() && entry.getKey().value > max.value)
				{
					max = entry.getKey();
				}
			}

			return max;
		}
		
		/**
		 * Falls back to X1 even when X1 itself is disabled.
		 */
		public Scale getScaleIfEnabled(Scale scale)
		{
			if(isScaleEnabled(scale))
			{
				return scale;
			}
			
			return Scale.X1;
		}

		/**
		 * Only disables: any scale the other set marks false becomes false here, and scales it
		 * lacks or enables are left alone.
		 */
		public void limitToEnabledScales(ScaleSettings otherSet)
		{
			for(Map.Entry<Scale, Boolean> entry : otherSet.settings.entrySet())
			{
				if(!entry.getValue())
				{
					settings.put(entry.getKey(), false);
				}
			}
		}
	}

	/**
	 * Screen scaling modes stored in game.xml by int value, shown through a language key.
	 */
	public enum ScaleMode
	{
		NO_SCALING(0, "NO_SCALING", "mobile.settings.basic.scale.none"),
		FULLSCREEN(1, "FULLSCREEN", "mobile.settings.basic.scale.full"),
		STRETCH_TO_FIT(2, "STRETCH_TO_FIT", "mobile.settings.basic.scale.stretch"),
		SCALE_TO_FIT_LETTERBOX(3, "SCALE_TO_FIT_LETTERBOX", "mobile.settings.basic.scale.scale1"),
		SCALE_TO_FIT_FILL(4, "SCALE_TO_FIT_FILL", "mobile.settings.basic.scale.scale2"),
		SCALE_TO_FIT_FULLSCREEN(5, "SCALE_TO_FIT_FULLSCREEN", "mobile.settings.basic.scale.scale3");

		public final int value;
		/**
		 * code is a stable text form of the mode, independent of the language.
		 */
		public final String code;
		public final String langKey;

		ScaleMode(int value, String code, String langKey)
		{
			this.value = value;
			this.code = code;
			this.langKey = langKey;
		}

		@Override
		public String toString()
		{
			return lang.get(this.langKey);
		}

		/**
		 * Unknown numbers fall back to NO_SCALING instead of throwing.
		 */
		public static ScaleMode fromValue(int i)
		{
			for (ScaleMode mode : values())
			{
				if(mode.value == i)
				{
					return mode;
				}
			}

			return NO_SCALING;
		}
	}

	/**
	 * Builds a new array in declaration order on every call.
	 */
	public static ScaleMode[] getScaleModes()
	{
		return new ScaleMode[]
		{
			ScaleMode.NO_SCALING,
			ScaleMode.FULLSCREEN,
			ScaleMode.STRETCH_TO_FIT,
			ScaleMode.SCALE_TO_FIT_LETTERBOX,
			ScaleMode.SCALE_TO_FIT_FILL,
			ScaleMode.SCALE_TO_FIT_FULLSCREEN,
		};
	}

	/**
	 * Web preloader styles stored by int value; unknown values map to NORMAL.
	 */
	public enum PreloaderStyle
	{
		NORMAL(0, "globals.default"),
		CUSTOM_SWF(1, "web.swf"),
		CPMSTAR(2, "web.ad.cpm"),
		NEWGROUNDS(3, "web.ad.ng"),
		CUSTOM_HAXE(4, "web.custom.haxe");

		public final int value;
		public final String langKey;

		PreloaderStyle(int value, String langKey)
		{
			this.value = value;
			this.langKey = langKey;
		}

		@Override
		public String toString()
		{
			return lang.get(this.langKey);
		}

		public static PreloaderStyle fromValue(int i)
		{
			for (PreloaderStyle mode : values())
			{
				if(mode.value == i)
				{
					return mode;
				}
			}

			return NORMAL;
		}
	}

	/**
	 * Device orientation stored by int value; code feeds the education splash file names in
	 * updateSplashScreenToStoryboard.
	 */
	public enum Orientation
	{
		PORTRAIT(0, "portrait", "mobile.settings.basic.orient.portrait"),
		LANDSCAPE(1, "landscape", "mobile.settings.basic.orient.landscape");

		public final int value;
		public final String code;
		public final String langKey;
		
		Orientation(int value, String code, String langKey)
		{
			this.value = value;
			this.code = code;
			this.langKey = langKey;
		}

		@Override
		public String toString()
		{
			return lang.get(this.langKey);
		}

		/**
		 * Unknown numbers fall back to PORTRAIT.
		 */
		public static Orientation fromValue(int i)
		{
			for (Orientation orientation : values())
			{
				if(orientation.value == i)
				{
					return orientation;
				}
			}
			return PORTRAIT;
		}
	}

	/**
	 * Target device class; the splash templates use PHONE_ONLY and TABLET_ONLY.
	 */
	public enum AppType
	{
		UNIVERSAL(0, "mobile.settings.basic.apptype.universal"),
		TABLET_ONLY(1, "mobile.settings.basic.apptype.tablet"),
		PHONE_ONLY(2, "mobile.settings.basic.apptype.phone");

		public final int value;
		public final String langKey;

		AppType(int value, String langKey)
		{
			this.value = value;
			this.langKey = langKey;
		}

		@Override
		public String toString()
		{
			return lang.get(this.langKey);
		}

		/**
		 * Unknown numbers fall back to UNIVERSAL.
		 */
		public static AppType fromValue(int i)
		{
			for (AppType appType : values())
			{
				if (appType.value == i)
				{
					return appType;
				}
			}

			return UNIVERSAL;
		}
	}
}
