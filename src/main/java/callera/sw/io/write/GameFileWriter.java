/*
 * Saves a game project as a game.xml document and refreshes the icon and splash images derived
 * from its cached source images. write first fills in any missing derivative files through
 * ensureDerivativesCached, then flushes modified cached images through a callback that resizes
 * each known source into its target sizes. After that it builds a DOM tree of settings, keys,
 * scales, folders, packs, groups, input, shapes, autotile formats, atlases and libraries. It
 * writes the tree to the iOS project, the HX project or the game folder, depending on its flags.
 * The public writeExtensions and writePack helpers build single subtrees against a caller's
 * Document.
 */
package callera.sw.io.write;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import misc.gfx.GraphicsUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jbox2d.collision.CircleDef;
import org.jbox2d.collision.PolygonDef;
import org.jbox2d.collision.ShapeDef;
import org.jbox2d.common.Vec2;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.engine.actor.ActorGroup;
import callera.core.engine.actor.CollisionGroup;
import callera.core.engine.input.IControl;
import callera.core.lib.Atlas;
import callera.core.lib.AttributeCategory;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.core.lib.Library;
import callera.core.lib.Pack;
import callera.core.lib.Resource;
import callera.core.lib.bundle.AppStore;
import callera.core.lib.bundle.BundleInfo;
import callera.core.lib.io.GameAttributeWriter;
import callera.core.lib.tile.AutotileFormat;
import callera.sw.editors.game.advanced.ExtensionInstance;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.Util;
import callera.sw.util.gfx.ImageUtil;

/**
 * Static-only utility; the private constructor below keeps it from being instantiated.
 */
public final class GameFileWriter 
{
	private GameFileWriter()
	{
		// Prevent instantiation
	}

	private static final Logger log = Logger.getLogger(GameFileWriter.class);
	
	/**
	 * Converts the image to a BufferedImage, shrinks it to exactly w by h with createThumbnail,
	 * and writes the result as a PNG under the given name.
	 */
	private static void writeRescaledPNG(Image image, int w, int h, String name) throws IOException
	{
		GameImageWriter.writePNG(GraphicsUtilities.createThumbnail(ImageUtil.getBufferedImageNoFallback(image), w, h), name);
	}
	
	private static void writePNGAtAllResolutions(Image image, String name) throws IOException
	{
		GameImageWriter.writePNG(image, name + "@4x");
		for (Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
		{
			// Skipping X4 stops the unscaled copy from being written a second time through the
			// rescaling path.
			if (scale == Game.Scale.X4) continue; // done above
			int w = (int) (image.getWidth(null) / Game.Scale.X4.value * scale.value);
			int h = (int) (image.getHeight(null) / Game.Scale.X4.value * scale.value);
			writeRescaledPNG(image, w, h, name + scale.getSuffix());
		}
	}

	/**
	 * Regenerates derived images, then serialises the whole game to XML. ios selects the iOS
	 * project directory as the destination and skips the backup. hx drops the keys element and
	 * selects the HX project directory when ios is false. With both false, the existing game.xml
	 * is backed up first and then overwritten in the game folder. I/O failures are logged, not
	 * thrown.
	 */
	public static void write(boolean ios, boolean hx, Game game)
	{
		if(!ios)
		{
			FileHelper.createBackup(Locations.getGameLocation(game) + "game.xml");
		}
		
		// Cache paths are relative to the current game location and are also used as name prefixes
		// when derivative PNGs are written in the callback below.
		String iconCache = Locations.getPath(".cache", "images", "icon");
		String splashCache = Locations.getPath(".cache", "images", "splash");
		File iconCacheDir = new File(Locations.getCurrentGameLocation(), iconCache);
		File splashCacheDir = new File(Locations.getCurrentGameLocation(), splashCache);
		(new File(Locations.getCurrentGameLocation(), iconCache)).mkdirs();
		(new File(Locations.getCurrentGameLocation(), splashCache)).mkdirs();
		
		// If the source image wasn't modified but any of its derivatives
		// are missing from the cache, re-cache the source so that they
		// get written out again.
		ensureDerivativesCached("master-icon", iconCacheDir,
			"Icon-16.png", "Icon-24.png",
			"Icon-32.png", "Icon-48.png",
			"Icon-76.png", "Icon-96.png",
			"Icon-120.png", "Icon-128.png",
			"Icon-152.png", "Icon-256.png",
			"Icon-512.png", "ios-icon.png",
			"ios-icon-half.png", "ipad-icon.png",
			"ipad-icon-half.png");
		// The iPhone storyboard splash needs 1x, 2x and 3x files, all produced from the single
		// source in the callback.
		ensureDerivativesCached("iphone-splash-sb", splashCacheDir,
			"iphone-splash-sb.png", "iphone-splash-sb@2x.png",
			"iphone-splash-sb@3x.png");
		ensureDerivativesCached("ipad-splash-sb", splashCacheDir,
			"ipad-splash-sb.png", "ipad-splash-sb@2x.png");
		
		// Each modified cached image is passed to this callback by key. It returns true for keys
		// it knows and writes, and false for any other key or after logging an IOException; what
		// flushModifiedCache does with that result is decided inside it.
		GameImageWriter.flushModifiedCache((key, img) -> {
			try
			{
				switch (key)
				{
				// The master icon is forced to 1024 by 1024 and saved, then every platform icon is
				// rescaled from that square copy, so each derivative comes from the same
				// normalised image.
				case "master-icon":
				{
					// ----------------------------------------------
					// Idea is we always write out a 1024x1024 version
					// of icon, and then resize to the sizes we need for
					// individual targets as we need them.
					// ----------------------------------------------
					
					img = ImageUtil.ensureSize(img, 1024, 1024);
					GameImageWriter.writePNG(img, "master-icon");
					
					writeRescaledPNG(img, 144, 144, iconCache + "ipad-icon");
					writeRescaledPNG(img, 114, 114, iconCache + "ios-icon");
					writeRescaledPNG(img, 72, 72, iconCache + "ipad-icon-half");
					writeRescaledPNG(img, 57, 57, iconCache + "ios-icon-half");
					
					writeRescaledPNG(img, 16, 16, iconCache + "Icon-16");
					writeRescaledPNG(img, 24, 24, iconCache + "Icon-24");
					writeRescaledPNG(img, 32, 32, iconCache + "Icon-32");
					writeRescaledPNG(img, 48, 48, iconCache + "Icon-48");
					writeRescaledPNG(img, 76, 76, iconCache + "Icon-76");
					writeRescaledPNG(img, 96, 96, iconCache + "Icon-96");
					writeRescaledPNG(img, 120, 120, iconCache + "Icon-120");
					writeRescaledPNG(img, 128, 128, iconCache + "Icon-128");
					writeRescaledPNG(img, 152, 152, iconCache + "Icon-152");
					writeRescaledPNG(img, 256, 256, iconCache + "Icon-256");
					writeRescaledPNG(img, 512, 512, iconCache + "Icon-512"); 
					
					return true;
				}
				// The source is treated as the 3x splash: it is saved as-is under both the key and
				// the @3x name. The @2x copy is two thirds and the 1x copy one third of its size;
				// a 1242 by 2208 source gives 828 by 1472 and 414 by 736.
				case "iphone-splash-sb":
				{
					GameImageWriter.writePNG(img, key);
					GameImageWriter.writePNG(img, splashCache + "iphone-splash-sb@3x");
					
					// The float factor makes the multiplication happen before truncation, so 1242
					// * 2/3 gives 828 rather than being lost to integer division.
					writeRescaledPNG(img, (int) (img.getWidth() * (float) 2 / 3), (int) (img.getHeight() * (float) 2 / 3), splashCache + "iphone-splash-sb@2x");
					
					writeRescaledPNG(img, (int) (img.getWidth() * (float) 1 / 3), (int) (img.getHeight() * (float) 1 / 3), splashCache + "iphone-splash-sb");
					
					return true;
				}
				// The iPad splash source is treated as 2x: it is saved under the key and the @2x
				// name, and the 1x copy is half its size, for example 2048 by 1536 becomes 1024 by
				// 768.
				case "ipad-splash-sb":
				{
					GameImageWriter.writePNG(img, key);
					GameImageWriter.writePNG(img, splashCache + "ipad-splash-sb@2x");
					
					writeRescaledPNG(img, img.getWidth() / 2, img.getHeight() / 2, splashCache + "ipad-splash-sb");
					
					return true;
				}
				// Joystick sources are cached under their @4x key; the suffix is dropped here
				// because writePNGAtAllResolutions adds the per-scale suffixes itself.
				case "inner-joystick@4x":
				{
					writePNGAtAllResolutions(img, "inner-joystick");
					return true;
				}
				case "outer-joystick@4x":
				{
					writePNGAtAllResolutions(img, "outer-joystick");
					return true;
				}
				default:
					return false;
				}
			}
			catch (IOException ex)
			{
				log.error(ex.getMessage(), ex);
				return false;
			}
		});
		
		try
		{
			Document document = FileHelper.newDocument();
			Element root = document.createElement("game");
			root.setAttribute("name", game.getName());
			root.setAttribute("desc", game.getDescription());
			root.setAttribute("format", game.getFormatVersion().toString());
			root.setAttribute("width", String.valueOf(game.getScreenWidth()));
			root.setAttribute("height", String.valueOf(game.getScreenHeight()));
			root.setAttribute("defaultProjectScale", String.valueOf(game.defaultProjectScale.name));
			root.setAttribute("physicsMode", String.valueOf(game.physicsMode));
			root.setAttribute("kit", String.valueOf(game.isKit()));
			root.setAttribute("author", game.getAuthor());			
			root.setAttribute("gameid", String.valueOf(game.getGameID()));
			
			// The checksum attribute is always written as the fixed text "none".
			root.setAttribute("checksum", "none");
			
			root.setAttribute("defaultSceneID", String.valueOf(game.getDefaultScene()));
			
			// The keys element carries the signing and service credentials, and it is left out
			// entirely when writing for the HX project.
			if(!hx)
			{
				Element keyRoot = document.createElement("keys");
				keyRoot.setAttribute("ngID", game.ngID);
				keyRoot.setAttribute("ngKey", game.ngKey);
				keyRoot.setAttribute("cpmID", game.cpmID);
				keyRoot.setAttribute("whirlKey", game.whirlKey);
				keyRoot.setAttribute("whirlKey1", game.whirlKey1);
				keyRoot.setAttribute("ioswhirlKey", game.ioswhirlKey);
				keyRoot.setAttribute("ioswhirlKey1", game.ioswhirlKey1);
				keyRoot.setAttribute("p12", game.p12);
				keyRoot.setAttribute("p12pwd", game.p12Password);
				keyRoot.setAttribute("prov-store", game.mobileProvisionStore);
				keyRoot.setAttribute("prov-adhoc", game.mobileProvisionAdHoc);
				keyRoot.setAttribute("iosTeamID", game.iosTeamID);
				keyRoot.setAttribute("androidCert", game.androidCert);
				keyRoot.setAttribute("androidPassword", game.androidPassword);
				keyRoot.setAttribute("androidAlias", game.androidAlias);
				keyRoot.setAttribute("androidPublicKey", game.androidPublicKey);
				root.appendChild(keyRoot);
			}
			
			root.setAttribute("swfloc", game.swfLoc);
			root.setAttribute("preloaderstyle", String.valueOf(game.preloaderStyle.value));
			root.setAttribute("swfX", String.valueOf(game.swfX));
			root.setAttribute("swfY", String.valueOf(game.swfY));
			root.setAttribute("swfWidth", String.valueOf(game.swfWidth));
			root.setAttribute("swfHeight", String.valueOf(game.swfHeight));
			
			root.setAttribute("cws-name", game.cwsName);
			root.setAttribute("cws-desc", game.cwsDesc);
			root.setAttribute("cws-version", game.cwsVersion);
			root.setAttribute("cws-icon16", game.cwsIcon16);
			root.setAttribute("cws-icon128", game.cwsIcon128);
			
			root.setAttribute("backgroundColor", String.valueOf(game.backgroundColor.getRGB()));
			root.setAttribute("barColor", String.valueOf(game.barColor.getRGB()));
			root.setAttribute("barBackgroundColor", String.valueOf(game.barBackgroundColor.getRGB()));
			root.setAttribute("borderColor", String.valueOf(game.borderColor.getRGB()));
			
			root.setAttribute("borderThickness", String.valueOf(game.borderThickness));
			
			root.setAttribute("barWidth", String.valueOf(game.barWidth));
			root.setAttribute("barHeight", String.valueOf(game.barHeight));
			root.setAttribute("barLocation", String.valueOf(game.barLocation));
			root.setAttribute("barOffsetX", String.valueOf(game.barOffsetX));
			root.setAttribute("barOffsetY", String.valueOf(game.barOffsetY));
			
			root.setAttribute("barOffsetXPhone", String.valueOf(game.barOffsetXPhone));
			root.setAttribute("barOffsetYPhone", String.valueOf(game.barOffsetYPhone));
			root.setAttribute("barScalePhone", String.valueOf(game.barScalePhone));
			
			root.setAttribute("barOffsetXTablet", String.valueOf(game.barOffsetXTablet));
			root.setAttribute("barOffsetYTablet", String.valueOf(game.barOffsetYTablet));
			root.setAttribute("barScaleTablet", String.valueOf(game.barScaleTablet));
			
			root.setAttribute("authorURL", game.authorURL);
			root.setAttribute("lockURL", game.lockURL);
			
			root.setAttribute("splashStyle", String.valueOf(game.splashStyle));
			root.setAttribute("orientation", String.valueOf(game.orientation.value));
			root.setAttribute("defaultFramerate", String.valueOf(game.defaultFramerate));
			root.setAttribute("accelFramerate", String.valueOf(game.accelFramerate));
			root.setAttribute("appType", String.valueOf(game.appType.value));
			
			// The maximum scales are read from the Game.getGame() instance, while every other
			// attribute comes from the game parameter.
			root.setAttribute("maxScaleWeb", Game.getGame().webScales.getMaxScale().toString());
			root.setAttribute("maxScaleDesktop", Game.getGame().desktopScales.getMaxScale().toString());
			root.setAttribute("maxScaleIOS", Game.getGame().iOSScales.getMaxScale().toString());
			root.setAttribute("maxScaleAndroid", Game.getGame().androidScales.getMaxScale().toString());
			
			root.setAttribute("scaleModeWeb", String.valueOf(game.scaleModeWeb.value));
			root.setAttribute("scaleModeDesktop", String.valueOf(game.scaleModeDesktop.value));
			root.setAttribute("scaleModeIOS", String.valueOf(game.scaleModeIOS.value));
			root.setAttribute("scaleModeAndroid", String.valueOf(game.scaleModeAndroid.value));
			root.setAttribute("webScale", game.webScale.toString());
			root.setAttribute("desktopScale", game.desktopScale.toString());
			root.setAttribute("startInFullScreenDesktop", String.valueOf(game.startInFullScreenDesktop));
			root.setAttribute("startInFullScreenWeb", String.valueOf(game.startInFullScreenWeb));
			root.setAttribute("forceHiResAssets", String.valueOf(game.forceHiResAssets));
			
			root.setAttribute("iosLaunchScaleMode", String.valueOf(game.iosLaunchScreenScaleMode.value));
			root.setAttribute("iosLaunchBackground", String.valueOf(game.iosLaunchScreenBackground.getRGB()));
			root.setAttribute("simulatorOS", String.valueOf(game.iosRootSDK));
			root.setAttribute("simulatorTargetOS", String.valueOf(game.iosTargetSDK));

			root.setAttribute("androidMinVersion", String.valueOf(game.androidMinVersion.code));
			root.setAttribute("androidTargetVersion", String.valueOf(game.androidTargetVersion.code));

			root.setAttribute("enablePurchases", String.valueOf(game.enablePurchases));
			root.setAttribute("enableGPG", String.valueOf(game.enableGPG));
			root.setAttribute("showAds", String.valueOf(game.showAds));
			root.setAttribute("testAds", String.valueOf(game.testAds));
			root.setAttribute("adsPosition", String.valueOf(game.adsPosition));
			root.setAttribute("disableBackButton", String.valueOf(game.disableBackButton));
			root.setAttribute("autoRotate", String.valueOf(game.autoRotate));
			root.setAttribute("multitouch", String.valueOf(game.multitouch));
			root.setAttribute("products", game.products);

			root.setAttribute("googleAppID", game.googleAppID);
			
			root.setAttribute("atlasBindingDefault", String.valueOf(game.atlasBindingDefault));
			root.setAttribute("bindAllAtlasesDefault", String.valueOf(game.bindAllAtlasesDefault));
			root.setAttribute("antialias", String.valueOf(game.antialias));
			root.setAttribute("pixelsnap", String.valueOf(game.pixelsnap));
			root.setAttribute("disposeImages", String.valueOf(game.disposeImages));

			root.setAttribute("telemetry", String.valueOf(game.telemetry));
			
			root.setAttribute("haxeExtras", game.haxeExtras);
			root.setAttribute("openflExtras", game.openflExtras);
			
			// An online ID of -1 means none is set, so the attribute is omitted rather than
			// written as -1.
			if(game.getOnlineID() != -1)
			{
				root.setAttribute("onlineID", String.valueOf(game.getOnlineID()));
			}
			
			// The root is attached to the document before child subtrees are appended; all
			// children are built with this same document, so they can be added afterwards in any
			// order.
			document.appendChild(root);
			root.appendChild(writeExtensions(game, document));
			
			Element bundles = document.createElement("bundles");
			// Each store's bundle element is tagged with the store name, and BundleInfo adds its
			// own attributes to it.
			for (Map.Entry<AppStore, BundleInfo> bundleEntry : game.bundles.entrySet())
			{
				Element bundle = document.createElement("bundle");
				bundle.setAttribute("store", bundleEntry.getKey().name);
				bundleEntry.getValue().writeToXML(bundle);
				bundles.appendChild(bundle);
			}
			root.appendChild(bundles);
			
			// A DOMException while building any scale element is logged and abandons the remaining
			// scale elements, but the rest of the file is still written.
			try
			{
				Element scales = document.createElement("scales");
				// The scale's position in Game.Scale.values() is used as its id, so reordering
				// that enum changes the ids written here.
				for(int r = 0; r < Game.Scale.values().length; r++)
				{
					Element e = document.createElement("scale");
					e.setAttribute("id", String.valueOf(r));
					e.setAttribute("size", String.valueOf(Game.Scale.values()[r].value));
					e.setAttribute("name", Game.Scale.values()[r].name);
					e.setAttribute("detailed", Game.Scale.values()[r].name);
					scales.appendChild(e);
				}
				root.appendChild(scales);
				
				Element project = document.createElement("projectScales");
				writeScales(document, project, game.projectScales);
				root.appendChild(project);
				
				Element web = document.createElement("webScales");
				writeScales(document, web, game.webScales);
				root.appendChild(web);
				
				Element desktop = document.createElement("desktopScales");
				writeScales(document, desktop, game.desktopScales);
				root.appendChild(desktop);
				
				Element iOS = document.createElement("iOSScales");
				writeScales(document, iOS, game.iOSScales);
				root.appendChild(iOS);
				
				Element android = document.createElement("androidScales");
				writeScales(document, android, game.androidScales);
				root.appendChild(android);
			}
			catch (DOMException ex)
			{
				log.error("Error saving scales", ex);
			}
			
			Element folders = document.createElement("folders");
			// Each folder lists its members as child r elements holding only the member ids.
			for(Folder folder : game.getFolders().getAllFolders())
			{
				Element e = document.createElement("group");
				e.setAttribute("id", String.valueOf(folder.getID()));
				e.setAttribute("name", folder.getName());
				e.setAttribute("desc", folder.getDescription());
				e.setAttribute("type", folder.getType().getId());
				
				for(Integer i : folder.getChildren())
				{
					Element child = document.createElement("r");
					child.setAttribute("id", i.toString());
					e.appendChild(child);
				}
				
				folders.appendChild(e);
			}
			root.appendChild(folders);
			
			Element packs = document.createElement("packs");
			for(Pack p : game.getResourcePacks())
			{
				packs.appendChild(writePack(p, document));
			}
			root.appendChild(packs);
			
			Element groups = document.createElement("groups");
			// An element is built for every actor group, but only non-default groups are appended,
			// so default groups never appear in the file.
			for(ActorGroup group : game.getActorGroups().values())
			{
				Element e = document.createElement("group");
				e.setAttribute("id", String.valueOf(group.getID()));
				e.setAttribute("name", group.getName());
				e.setAttribute("desc", group.getDescription());
				
				if(!group.isDefault())
				{
					groups.appendChild(e);
				}
			}
			root.appendChild(groups);
			
			Element cgroups = document.createElement("cgroups");
			for(CollisionGroup group : game.getCollisionGroups())
			{
				Element e = document.createElement("cgroup");
				e.setAttribute("g1", String.valueOf(group.getGroup1()));
				e.setAttribute("g2", String.valueOf(group.getGroup2()));
				
				// A collision pair is dropped when either of its group ids is no longer a key in
				// the actor group map, so pairs that refer to removed groups are not saved.
				if(!game.getActorGroups().containsKey(group.getGroup1()) || !game.getActorGroups().containsKey(group.getGroup2()))
				{
					continue;
				}
				
				cgroups.appendChild(e);
			}
			root.appendChild(cgroups);
			
			Element input = document.createElement("input");
			// vk and keyname hold only the control's first key (index 0), while vks lists all of
			// its keys joined with commas.
			for (IControl control: game.getNewController().values())
			{
				Element e = document.createElement("key");
				
				e.setAttribute("name", control.getName());
				
				//A default key.
				e.setAttribute("vk", String.valueOf(control.getKey(0)));
				e.setAttribute("keyname", Util.javaToHXKey(control.getKey(0)));
				
				e.setAttribute("id", String.valueOf(control.getID()));
				e.setAttribute("vks", StringUtils.join(control.getKeys(), ","));
				input.appendChild(e);
			}
			root.appendChild(input);
			
			Element attCats = document.createElement("attcats");
			for(AttributeCategory cat : game.getAttributeCategories().values())
			{
				Element e = document.createElement("cat");
				e.setAttribute("id", String.valueOf(cat.getID()));
				e.setAttribute("name", cat.getName());
				attCats.appendChild(e);
			}
			root.appendChild(attCats);
			
			Element props = document.createElement("props");
			for(String name : game.getKitProperties().keySet())
			{
				Element e = document.createElement("p");
				e.setAttribute("name", name);
				// A null property value is written as an empty string instead of the text "null".
				e.setAttribute("value", Objects.toString(game.getKitProperties().get(name), ""));
				props.appendChild(e);
			}
			root.appendChild(props);
			
			root.appendChild(GameAttributeWriter.write(document, game));
			
			//Collision Shapes
			Element collisions = document.createElement("collisions");
			// The element name comes from the shape's class: circles store radius r, and polygons
			// store their vertices as "x,y" pairs joined by "#". A triangle (0,0),(1,0),(0,1) is
			// written as 0.0,0.0#1.0,0.0#0.0,1.0.
			for(Integer i : game.getShapeMap().keySet())
			{
				ShapeDef shape = game.getShapeMap().get(i).getShape();
				String type = "";
				
				if(shape instanceof CircleDef)
				{
					type = "circle";	
				}
				else if(shape instanceof PolygonDef)
				{
					type = "poly";
				}
				
				Element sNode = document.createElement(type);
				sNode.setAttribute("id", i.toString());
				sNode.setAttribute("name", game.getShapeMap().get(i).getName());
				
				if(shape instanceof CircleDef)
				{
					CircleDef c = (CircleDef) shape;
					sNode.setAttribute("r", String.valueOf(c.radius));
				}
				else if(shape instanceof PolygonDef)
				{
					PolygonDef p = (PolygonDef) shape;
					StringBuilder data = new StringBuilder();
					Vec2[] pts = p.getVertexArray();
					for(int n = 0; n < pts.length; n++)	
					{
						data.append(pts[n].x).append(",").append(pts[n].y);
						
						// The separator goes only between pairs, so the last vertex has no
						// trailing "#".
						if(n + 1 < pts.length)	
						{
							data.append("#");
						}
					}
					sNode.setAttribute("pts", data.toString());
				}
				
				collisions.appendChild(sNode);
			}
			root.appendChild(collisions);
			

			Element autotileFormats = document.createElement("autotileFormats");
			
			for(Integer i : game.getAutotileFormats().keySet())
			{

				AutotileFormat atf = game.getAutotileFormat(i);
				Element format = document.createElement("format");
				format.setAttribute("id", "" + atf.id);
				format.setAttribute("name", atf.name);
				format.setAttribute("across", "" + atf.tilesAcross);
				format.setAttribute("down", "" + atf.tilesDown);
				
				// For each animation slot, the loop collects every flag value from 0 to 255 whose
				// animIndex equals that slot and writes them as comma-separated runs. A run of one
				// flag is written alone, and a longer run as "low-high". For example, if flags 3,
				// 4, 5 and 9 map to the slot, the result is "3-5,9".
				for (int animIndex = 0; animIndex < atf.autotileArrayLength; animIndex++)
				{
					AutotileFormat.Corners corners = atf.animCorners[animIndex];
					String flagRange = "";
					int low = -1;
					
					for (int flag = 0; flag <= 0xff; flag++)
					{
						// low is -1 outside a run. The first matching flag opens a run and writes
						// its start, preceded by a comma when this is not the first run.
						if (atf.animIndex[flag] == animIndex)
						{
							if (low == -1)
							{
								low = flag;
								
								if (!flagRange.isEmpty())
								{
									flagRange += ",";
								}
								
								flagRange += low;
							}
						}
						else
						{
							// The first non-matching flag closes the open run, and "-end" is added
							// only when the run covered more than one flag.
							if (low != -1)
							{
								if (low < flag - 1)
								{
									flagRange += "-" + (flag - 1);
								}
								
								low = -1;
							}
						}
					}
					
					// A run still open after flag 255 is closed here, since no mismatching flag
					// followed it; a run that is only flag 255 gets no suffix.
					if (low != -1 && low < 0xff)
					{
						flagRange += "-" + 0xff;
					}

					Element autotile = document.createElement("autotile");
					autotile.setAttribute("corners", corners.toXMLString());
					autotile.setAttribute("flag", flagRange);
					format.appendChild(autotile);
				}

				autotileFormats.appendChild(format);				
			}
			root.appendChild(autotileFormats);

			
			Element atlases = document.createElement("atlases");
			for(Atlas a : game.getAtlases().values())
			{
				Element e = document.createElement("atlas");
				e.setAttribute("id", String.valueOf(a.getAtlasID()));
				e.setAttribute("name", a.getName());
				e.setAttribute("desc", a.getDescription());
				
				e.setAttribute("allScenes", String.valueOf(a.isEveryScene()));
				
				e.setAttribute("pvr", String.valueOf(a.isPVR()));
				
				e.setAttribute("resize", String.valueOf(a.getResizeMethod()));
				e.setAttribute("target", String.valueOf(a.getTarget()));
				
				e.setAttribute("dirty", String.valueOf(a.isDirty()));
				
				StringBuilder members = new StringBuilder();
				
				// Member ids are each followed by a comma, so a non-empty list ends with a comma
				// and an atlas with no resources gets an empty string.
				ArrayList<Resource> children = game.getResourcesForAtlas(a.getAtlasID()); 
				
				for(Resource r : children)
				{
					members.append(r.getID()).append(",");
				}
				
				e.setAttribute("members", members.toString());
				
				atlases.appendChild(e);
			}
			root.appendChild(atlases);
			
			Element libraries = document.createElement("libraries");
			for(Library lib : game.getLibraries().values())
			{
				Element e = document.createElement("library");
				e.setAttribute("id", String.valueOf(lib.getID()));
				e.setAttribute("name", lib.getName());
				e.setAttribute("fileName", lib.getFileName());
				e.setAttribute("type", lib.getType());
				e.setAttribute("imports", lib.getImportList());
				
				try
				{
					// When a library has a file, it is copied into the project. Flash libraries go
					// to libraries/flash and iOS libraries to libraries/ios, with the folder
					// created first; for other types newLoc stays empty, so the target is just the
					// file name.
					if(lib.getLibraryFile() != null)
					{ 
						String newLoc = "";
						
						if(lib.getType().equals("Flash"))
						{
							newLoc = Locations.getGamePath(Game.getGame(), "libraries", "flash");
							File fLoc = new File(newLoc);
							fLoc.mkdirs();
						}
						
						else if(lib.getType().equals("iOS"))
						{
							newLoc = Locations.getGamePath(Game.getGame(), "libraries", "ios");
							File fLoc = new File(newLoc);
							fLoc.mkdirs();
						}
	
						if(lib.getFileName() != null && !lib.getFileName().isEmpty())
						{
							newLoc = newLoc + lib.getFileName();
							
							File fLoc = new File(newLoc);							
							
							// The copy happens only when the current file differs from the target,
							// and the library is then pointed at the copied file, so a later save
							// finds them equal and does not copy again.
							if(!lib.getLibraryFile().equals(fLoc))
							{
								log.info("copy " + lib.getLibraryFile() + " to " + newLoc);						
								FileUtils.copyFile(lib.getLibraryFile(), fLoc);
								lib.setLibraryFile(fLoc);
							}
						}
					}
				}
				
				catch (IOException ex)
				{
					// A failed copy is logged at info level, and the library element is still
					// written with its original attributes.
					log.info("Failed to copy library over.", ex);
				}
				
				libraries.appendChild(e);
			}
			root.appendChild(libraries);
			
			File loc;
			
			// ios takes precedence over hx when both are true, and the game folder is used only
			// when neither is set.
			if(ios)
			{
				loc = new File(Locations.getIOSProjectDir(game) + "game.xml");
			}
			else if(hx)
			{
				loc = new File(Locations.getHXProjectDir(game) + "game.xml");
			}
			else
			{
				loc = new File(Locations.getGameLocation(game) + "game.xml");
			}
			
			FileHelper.writeXMLToFile(document, loc);
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Builds an exts element with one child per extension instance, using writeExtension for each.
	 */
	public static Element writeExtensions(Game g, Document document)
	{
		Element e = document.createElement("exts");

		for(ExtensionInstance inst : g.getExtensions().values())
		{
			e.appendChild(writeExtension(inst, document));
		}

		return e;
	}

	/**
	 * The version attribute is added only for enabled extensions, so disabled ones carry just
	 * their id and enabled flag.
	 */
	public static Element writeExtension(ExtensionInstance inst, Document document)
	{
		Element e = document.createElement("e");
		
		e.setAttribute("id", inst.getExtensionID());
		e.setAttribute("enabled", String.valueOf(inst.isEnabled()));
		
		if(inst.isEnabled())
		{
			e.setAttribute("version", inst.getExtension().getVersion().toString());
		}

		return e;
	}	

	/**
	 * Writes the pack's resource and snippet ids as comma-joined lists with no trailing comma; an
	 * empty list produces an empty attribute.
	 */
	public static Element writePack(Pack p, Document document)
	{
		Element e = document.createElement("pack");
		e.setAttribute("id", String.valueOf(p.getID()));
		e.setAttribute("name", p.getName());		
		e.setAttribute("desc", p.getDescription());
		e.setAttribute("oid", String.valueOf(p.getOnlineID()));
		
		StringBuilder rList = new StringBuilder();
		StringBuilder sList = new StringBuilder();
		
		int counter = 0;
		
		for(int i : p.getResourceList())
		{
			rList.append(i);
			
			// counter tracks how many ids have been appended; breaking at the last index prevents
			// the comma that would otherwise follow the final id. For [4, 7] the result is "4,7".
			if(counter == p.getResourceList().size() - 1)
			{
				break;
			}
			
			rList.append(",");
			counter++;
		}
		
		// The counter is reset so that the snippet list's last-index check starts from zero.
		counter = 0;

		for(int i : p.getSnippetList())
		{
			sList.append(i);
			
			if(counter == p.getSnippetList().size() - 1)
			{
				break;
			}		
			
			sList.append(",");
			counter++;
		}
		
		e.setAttribute("resources", rList.toString());
		e.setAttribute("snippets", sList.toString());
						
		return e;
	}
	
	/**
	 * Every Game.Scale is written under the parent with its enabled state, so each settings
	 * element lists all scales, not only the enabled ones.
	 */
	private static void writeScales(Document document, Element parent, Game.ScaleSettings scales)
	{
		for (Game.Scale scale : Game.Scale.values())
		{
			Element s = document.createElement("scale");
			s.setAttribute("name", scale.name);
			s.setAttribute("enabled", String.valueOf(scales.isScaleEnabled(scale)));
			parent.appendChild(s);
		}
	}
	
	/**
	 * Used only when the source is not already marked dirty. If any expected derivative file is
	 * missing from the folder, the source is re-cached with the flag set so that
	 * flushModifiedCache treats it as modified and rewrites all derivatives. write creates the
	 * cache folders before calling this, so list() is reading an existing directory.
	 */
	private static void ensureDerivativesCached(String source, File derivativesFolder, String... derivatives)
	{
		if (!GameImageWriter.isDirty(source))
		{
			List<String> expectedSet = Arrays.asList(derivatives);
			Set<String> existingSet = new HashSet<>(Arrays.asList(derivativesFolder.list()));
			if (!existingSet.containsAll(expectedSet))
				GameImageWriter.cacheImage(GameImageWriter.getImage(source), source, Boolean.TRUE);
		}
	}
}
