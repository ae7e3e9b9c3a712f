/*
 * Copies a game's resources into an OpenFL project tree and generates the project's Haxe sources
 * and configuration files. The constructor derives every project directory from the game's
 * location. write() then creates those directories and runs a fixed sequence: icons, splashes and
 * joystick images, whose failures are only logged; then graphics and sounds, data files, generated
 * Haxe sources, game-config.json, project.xml, the toolchain configs, default assets, the
 * SplashBox class and the preload list; and finally the extension hooks. Most generated files come
 * from Template contexts filled with string values. Design-mode behaviors are compiled on a
 * four-thread pool, and a failure there ends the build.
 */
package callera.sw.io;

import com.polydes.common.util.ColorUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mbs.io.MbsListBase;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import callera.core.engine.actor.IActorType;
import callera.core.engine.input.IControl;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.Atlas;
import callera.core.lib.AtlasResource;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.background.Background;
import callera.core.lib.bundle.BundleInfo;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.ExtensionException;
import callera.sw.app.Platform;
import callera.sw.app.tasks.buildgame.GameBuilder;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableBackground;
import callera.sw.data.EditableFont;
import callera.sw.data.EditableSprite;
import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;
import callera.sw.editors.game.advanced.ExtensionInstance;
import callera.sw.ext.BaseExtension;
import callera.sw.io.Template.TemplateContext;
import callera.sw.io.mbs.scene.MbsScene;
import callera.sw.io.write.GameFileWriterMbs;
import callera.sw.io.write.resource.FontWriter;
import callera.sw.io.write.resource.SnippetsWriter;
import callera.sw.loc.LanguagePack;
import callera.sw.prefs.runconfigs.BuildConfig;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.Util;
import callera.sw.util.gfx.ImageUtil;
import callera.sw.util.platform.haxe.HXCPP;
import callera.sw.util.platform.haxe.OpenFL;

/**
 * An object responsible for getting all the game's various assets into
 * the OpenFL project directory.
 * 
 * It also writes the generated sources and configuration files of the
 * project (preloader, project.xml, toolchain config).
 *
 */
public class GameAssets
{
    private static final Logger log = Logger.getLogger( GameAssets.class );
    /**
     * Shared language pack that supplies the localized titles and messages of the build errors
     * shown through the GameBuilder.
     */
    private static final LanguagePack lang = LanguagePack.get();
    
    /**
     * A reference to the current game being built.
     */
    private final Game game;
    
    /** Build configuration */
    private final BuildConfig buildConfig;
    
    /** Platform being built for. */
    private final Platform platform;
    
    /**
     * Directory paths built once in the constructor. The code appends file names to them by plain
     * string concatenation, so each is used as a prefix for the files written into it.
     */
    public final String projectDir;
    public final String sourceDir;
    public final String sourceScriptsDir;
    public final String assetsDir;
    public final String dataDir;        // Assets/data
    public final String graphicsDir;
    public final String musicDir;
    public final String sfxDir;
    public final String configDir;
    public final String gameDir;
    public final String iconDir;
    public final String splashDir;
    
    
    /**
     * Creates a new GameAssets object, useful for accessing assets.
     * 
     * @param game  the game to build (required)
     */
    public GameAssets(Game game, BuildConfig buildConfig, Platform platform)
    {
        this.game = game;
        this.buildConfig = buildConfig;
        this.platform = platform;
        
        // Get all necessary project directories.
        projectDir = Locations.getHXProjectDir(game);
        // Every other directory is nested under projectDir, so projectDir is computed first.
        // Source/scripts receives both generated and copied Haxe classes.
        sourceDir = Locations.getPath(projectDir, "Source");
        sourceScriptsDir = Locations.getPath(sourceDir, "scripts");
        assetsDir = Locations.getPath(projectDir, "Assets");
        dataDir = Locations.getPath(assetsDir, "data");
        graphicsDir = Locations.getPath(assetsDir, "graphics");
        musicDir = Locations.getPath(assetsDir, "music");
        sfxDir = Locations.getPath(assetsDir, "sfx");
        configDir = Locations.getPath(projectDir, "Config");
        // gameDir is the game's own location and the source side of most copies; the other fields
        // are the destination side inside the project.
        gameDir = Locations.getGameLocation(game);
        
        // Images is only a parent of icon and splash, so it stays a local.
        String imagesDir = Locations.getPath(projectDir, "Images");
        iconDir = Locations.getPath(imagesDir, "icon");
        splashDir = Locations.getPath(imagesDir, "splash");
    }
    
    /**
     * Creates all assets for the target project.
     */
    public File write(GameBuilder hxw)
    {
        // Create directories that may not exist
        new File(sourceScriptsDir).mkdirs();
        // mkdirs does nothing for folders that already exist, so repeated builds reuse the tree.
        // Its result is not checked; a folder that could not be made shows up later as a copy
        // error.
        new File(dataDir).mkdirs();
        new File(graphicsDir).mkdirs();
        new File(musicDir).mkdirs();
        new File(sfxDir).mkdirs();
        new File(configDir).mkdirs();
        new File(iconDir).mkdirs();
        new File(splashDir).mkdirs();
        
        // Icon and splash images prepared in the game's .cache folder are the sources for the
        // subscriber branches below.
        String gameIconCache = Locations.getGamePath(Game.getGame(), ".cache", "images", "icon");
        String gameSplashCache = Locations.getGamePath(Game.getGame(), ".cache", "images", "splash");
        
        //Copy desktop icons
        try
        {
            // Subscriber sessions get their own cached 32, 24 and 16 pixel desktop icons, and
            // others get bundled default icons. An IOException on any one copy skips the rest of
            // this group, but the build goes on.
            if(Session.instance().isFlashSubscriber())
            {
                FileUtils.copyFile(new File(gameIconCache + "Icon-32.png"), new File(iconDir + "Icon-32.png"));
                FileUtils.copyFile(new File(gameIconCache + "Icon-24.png"), new File(iconDir + "Icon-24.png"));
                FileUtils.copyFile(new File(gameIconCache + "Icon-16.png"), new File(iconDir + "Icon-16.png"));
            }
            else
            {
                FileHelper.writeResourceToFile("res/snippet/i32.png", iconDir + "Icon-32.png");
                FileHelper.writeResourceToFile("res/snippet/i24.png", iconDir + "Icon-24.png");
                FileHelper.writeResourceToFile("res/snippet/i16.png", iconDir + "Icon-16.png");
            }
        }
        catch (IOException e1)
        {
            log.error("Coulnd not copy icons.", e1);
        }
        
        //Copy phone splashes
        try
        {
            // The whole cached splash folder is copied as is. A missing or unreadable cache is
            // only logged and does not stop the build.
            FileUtils.copyDirectory(new File(gameSplashCache), new File(splashDir));
        }
        catch (IOException e1)
        {
            log.error("Could not copy splash images.", e1);
        }
        
        //Copy icons
        try
        {
            // Mobile icon set: non-subscribers get thirteen bundled defaults, and subscribers get
            // cached images mapped onto the same thirteen target names. For example,
            // ios-icon-half.png becomes Icon.png, and the game's master-icon.png becomes
            // Icon-1024.png.
            if(!Session.instance().isSomeKindOfSubscriber())
            {
                FileHelper.writeResourceToFile("res/snippet/i57.png", iconDir + "Icon.png");
                FileHelper.writeResourceToFile("res/snippet/i114.png", iconDir + "Icon@2x.png");
                FileHelper.writeResourceToFile("res/snippet/i72.png", iconDir + "Icon-72.png");
                FileHelper.writeResourceToFile("res/snippet/i144.png", iconDir + "Icon-72@2x.png");
                FileHelper.writeResourceToFile("res/snippet/i48.png", iconDir + "Icon-48.png");
                FileHelper.writeResourceToFile("res/snippet/i76.png", iconDir + "Icon-76.png");
                FileHelper.writeResourceToFile("res/snippet/i96.png", iconDir + "Icon-96.png");
                FileHelper.writeResourceToFile("res/snippet/i120.png", iconDir + "Icon-120.png");
                FileHelper.writeResourceToFile("res/snippet/i128.png", iconDir + "Icon-128.png");
                FileHelper.writeResourceToFile("res/snippet/i152.png", iconDir + "Icon-152.png");
                FileHelper.writeResourceToFile("res/snippet/i256.png", iconDir + "Icon-256.png");
                FileHelper.writeResourceToFile("res/snippet/i512.png", iconDir + "Icon-512.png");
                FileHelper.writeResourceToFile("res/snippet/i1024.png", iconDir + "Icon-1024.png");
            }
            
            else
            {
                FileUtils.copyFile(new File(gameIconCache + "ios-icon-half.png"), new File(iconDir + "Icon.png"));
                FileUtils.copyFile(new File(gameIconCache + "ios-icon.png"), new File(iconDir + "Icon@2x.png"));
                FileUtils.copyFile(new File(gameIconCache + "ipad-icon-half.png"), new File(iconDir + "Icon-72.png"));
                FileUtils.copyFile(new File(gameIconCache + "ipad-icon.png"), new File(iconDir + "Icon-72@2x.png"));
                FileUtils.copyFile(new File(gameIconCache + "Icon-48.png"), new File(iconDir + "Icon-48.png"));
                FileUtils.copyFile(new File(gameIconCache + "Icon-76.png"), new File(iconDir + "Icon-76.png"));
                FileUtils.copyFile(new File(gameIconCache + "Icon-96.png"), new File(iconDir + "Icon-96.png"));
                FileUtils.copyFile(new File(gameIconCache + "Icon-120.png"), new File(iconDir + "Icon-120.png"));
                FileUtils.copyFile(new File(gameIconCache + "Icon-128.png"), new File(iconDir + "Icon-128.png"));
                FileUtils.copyFile(new File(gameIconCache + "Icon-152.png"), new File(iconDir + "Icon-152.png"));
                FileUtils.copyFile(new File(gameIconCache + "Icon-256.png"), new File(iconDir + "Icon-256.png"));
                FileUtils.copyFile(new File(gameIconCache + "Icon-512.png"), new File(iconDir + "Icon-512.png"));
                FileUtils.copyFile(new File(gameDir + "master-icon.png"), new File(iconDir + "Icon-1024.png"));
            }
        }
        catch (IOException e1)
        {
            log.error("Could not copy icons.", e1);
        }
        
        try
        {
            // For each joystick image, one file per enabled project scale is copied into
            // Assets/data (see copyScaledFiles).
            copyScaledFiles(gameDir, dataDir, "inner-joystick", "png");
            copyScaledFiles(gameDir, dataDir, "outer-joystick", "png");
        }
        catch (IOException e1)
        {
            log.error("Could not copy joystick images.", e1);
        }
        
        try
        {
            // From here on, failures stop the build. A resource error reported by
            // writeGraphicsAndSounds returns null at once, and an IOException from any later step
            // is logged, shown as a generic error and also returns null, so null from write()
            // means a failed build.
            boolean hasError = writeGraphicsAndSounds(hxw);
            if(hasError)
                return null;
            
            // writeSource returns only after its worker threads finish, so none of the steps after
            // it runs alongside behavior compilation.
            writeData();
            writeMyScripts();
            // generateGameConfig is static and reads the game through Game.getGame(). It may also
            // clear the build config's one-shot starting-scene override.
            FileHelper.writeStringToFile(configDir + "game-config.json", generateGameConfig(buildConfig));
            writeAPIKeys();
            writePreloader();
            writeSource();
            writeNMML();
            writeToolchainConfig();
            writeDefaultAssets();
            writePaywall();
            writeAtlasList();
            
            // Extension hook for project build (OpenFL)
            for(BaseExtension e : SW.get().getExtensionManager().getActiveExtensions().values())
            {
            	// Each active extension's onGameBuild runs after all project files are written.
            	// Any Throwable is wrapped in ExtensionException, which this method does not
            	// catch, so write() ends without a result and extensions later in the iteration do
            	// not run.
            	try
            	{
            		e.onGameBuild(game);
            	}
            	catch(Throwable ex)
            	{
            		throw new ExtensionException(e, ex);
            	}
            }
        }
        catch(IOException e)
        {
        	log.error(e.getMessage(), e);
        	hxw.showGenericError();
        	return null;
        }
        
        // On success the caller gets the project folder; every reported failure above returns null
        // instead.
        return new File(projectDir);
    }
    
    
    /**
     * @param hxw  only for errors
     * @return true if there has been an error.
     * @throws IOException if a file I/O error occurred.
     */
    private boolean writeGraphicsAndSounds(GameBuilder hxw) throws IOException
    {
        //Do not copy sounds that won't be used.
        boolean usingOGG = (buildConfig.usingOGG() || platform == Platform.HTML5);
        // HTML5 gets both formats. Other platforms get exactly one: OGG when the build config asks
        // for it, MP3 otherwise. For example, usingOGG() false on Android gives usingOGG=false and
        // usingMP3=true.
        boolean usingMP3 = (!buildConfig.usingOGG() || platform == Platform.HTML5);
        
        //Copy each resource of the game into the project.
        for(Resource r : game.getResources().getResources())
        {
            // getFilename returns the destination name, or an empty string for resource types that
            // are not copied; those are skipped here.
            String fileName = getFilename(r);
            
            if(fileName.isEmpty())
            {
                log.debug("Skipping... " + r.getName());
                continue;
            }
            
            // Extension of the destination name, such as .png, used to locate the per-scale source
            // image. Sound names still end in .SOUND_EXT here and are renamed in
            // checkAndCopySound.
            String ext = "." + FilenameUtils.getExtension(fileName);

            // A sound may be copied twice, once per format, into music or sfx depending on whether
            // it streams.
            if(r instanceof ISoundClip)
            {
                if (usingOGG)
                {
                    // A missing sound file has already been reported when false comes back, and
                    // returning true ends the whole pass, so the remaining resources are not
                    // copied.
                    if(!checkAndCopySound(r, fileName, true, hxw))
                        return true;
                }
                if (usingMP3)
                {
                    if(!checkAndCopySound(r, fileName, false, hxw))
                        return true;
                }
            }
            
            //Scale graphics
            else
            {
                // Graphics are copied once per enabled project scale into graphics/<scale name>,
                // and scaled sources lose their suffix in the copy, so every scale folder holds
                // the same set of file names.
                for(Game.Scale scale : game.projectScales.getEnabledScales())
                {
                    log.debug("Copying graphics for scale: " + scale);
                    
                    // Source path of the resource's main image for this scale, built from the
                    // scale suffix plus the extension. Tilesets use it for their sheet.
                    String localNameWithScale = Locations.getResourceLocation(game, r, scale.getSuffix() + ext, false, false);
                    String graphicsScaleDir = Locations.getPath(graphicsDir, scale.name);
                    
                    new File(graphicsScaleDir).mkdirs();
                    
                    if(r instanceof EditableSprite)
                    {
                        EditableSprite s = (EditableSprite)r;
                        
                        for(EditableAnimation a : s.getAnimations())
                        {
                            try
                            {
                                // Each animation has its own image named <resource id>-<animation
                                // id><suffix>.png in the resources folder, copied as
                                // sprite-<id>-<animation id>.png. A failure here shows an error
                                // naming the actor and animation and stops the pass.
                                FileUtils.copyFile(new File(Locations.getPath(gameDir, "resources") + r.getID() + "-" + a.getID() + scale.getSuffix() + ".png"), new File(graphicsScaleDir + "sprite-" + r.getID() + "-" + a.getID() + ".png"));
                            }
                            catch(IOException e)
                            {
                            	log.error(e.getMessage(), e);
                                hxw.showError(lang.get("build.hx.error.actor"), lang.get("build.hx.error.actor.i", s.getName(), a.getName()));
                                
                                return true;
                            }
                        }
                    }
                    
                    else if(r instanceof Background)
                    {
                        EditableBackground s = (EditableBackground) r;
                        
                        for(int i = 0; i < s.getAnimation().getNumFrames(); i++)
                        {
                            // One file per background frame, indexed from 0. Copy failures here
                            // are not caught locally and reach write() as an IOException.
                            FileUtils.copyFile(
                                new File(Locations.getPath(gameDir, "resources") + r.getID() + "-" + i + scale.getSuffix() + ".png"),
                                new File(graphicsScaleDir + "background-" + r.getID() + "-" + i + ".png")
                            );
                        }
                    }
    
                    else if(r instanceof EditableTileset)
                    {
                        EditableTileset tset = (EditableTileset) r;
                        
                        for(EditableTile t : tset.getTiles())
                        {
                            // Only tiles with more than one frame, or autotiles, have their own
                            // image. Plain tiles exist only in the tileset sheet copied after the
                            // loop.
                            if(t.getAnimation().getNumFrames() > 1 || t.isAutotile())
                            {
                                FileUtils.copyFile(
                                    new File(Locations.getPath(gameDir, "resources") + r.getID() + "-" + t.getID() + scale.getSuffix() + ".png"),
                                    new File(graphicsScaleDir + "tileset-" + r.getID() + "-" + t.getID() + ".png")
                                );
                            }
                        }
                        
                        FileUtils.copyFile(new File(localNameWithScale), new File(graphicsScaleDir + fileName));
                    }
                    
                    else if(r instanceof EditableFont)
                    {
                        // Fonts need both a .fnt and a .png, and generateFont may regenerate
                        // missing files before copying them.
                        boolean hasError = generateFont(hxw, graphicsScaleDir, (EditableFont)r, scale);
                        if (hasError)
                        	return true;
                    }
                    
                    else
                    {
                        FileUtils.copyFile(new File(localNameWithScale), new File(graphicsScaleDir + fileName));
                    }
                }
                
            }
        }
		
		// false tells write() that every resource was copied.
		return false;
    }
    
    /**
     * @return true if no error. Shows error dialog and opens sound resource on error.
     * @throws IOException
     */
    private boolean checkAndCopySound(Resource r, String fileName, boolean ogg, GameBuilder hxw) throws IOException
    {
    	// localName is the sound's source in the chosen format. The rename below drops the nine
    	// characters of SOUND_EXT, so sound-12.SOUND_EXT becomes sound-12.ogg or sound-12.mp3.
    	String localName = Locations.getResourceLocation(game, r, ogg ? ".ogg" : ".mp3", false, false);
    	// Replace the "SOUND_EXT" placeholder, keeping the dot
    	fileName = fileName.substring(0, fileName.length() - 9) + (ogg ? "ogg" : "mp3");
        
        // A missing file in either format fails the build. The error is logged and shown, the
        // sound resource is opened in the workspace, and false makes the caller stop copying.
        if(!new File(localName).exists())
        {
        	if(ogg)
        	{
                log.error(lang.get("build.hx.error.sound.ogg") + ": " + r.getName());
                hxw.showError(lang.get("build.hx.error.sound.ogg"), lang.get("build.hx.error.sound.ogg.i", r.getName()));
                
                SW.get()
                  .getWorkspace()
                  .openResource(r, false);
                
                return false;
        	}
        	else
        	{
                log.error(lang.get("build.hx.error.sound.mp3") + ": " + r.getName());
                hxw.showError(lang.get("build.hx.error.sound.mp3"), lang.get("build.hx.error.sound.mp3.i", r.getName()));
                
                SW.get()
                  .getWorkspace()
                  .openResource(r, false);
                
                return false;
        	}
        }
        
        // Streamed clips go to music and the rest to sfx. writeAtlasList follows the same split
        // and lists only non-streamed clips under assets/sfx.
        if(((ISoundClip)r).isStream())
        {
            FileUtils.copyFile(new File(localName), new File(musicDir + fileName));
        }
        else
        {
            FileUtils.copyFile(new File(localName), new File(sfxDir + fileName));
        }
        
        return true;
    }
    
    /**
     * Fills Assets/data: user extras first, then the serialized game, resource, scene and behavior
     * lists, then one .mbs and one .scn per scene. The extras go first, so a generated file with
     * the same name overwrites an extras file.
     */
    private void writeData() throws IOException
    {
        //User-provided extras.
        String extras = Locations.getPath(gameDir, "extras");
        File extrasDir = new File(extras);
        
        if(extrasDir.exists() && extrasDir.isDirectory())
        {
            FileHelper.copyDirectory(extrasDir, new File(dataDir));
        }
        
        // Serializes the game before the copies below read game.mbs from projectDir and the lists
        // from .cache/mbs.
        GameFileWriterMbs.write(false, true, game);
        String mbsLoc = Locations.getPath(gameDir, ".cache", "mbs");
        
        FileUtils.copyFile(new File(projectDir + "game.mbs"), new File(dataDir + "game.mbs"));
        // The cached files are renamed in data: data.mbs becomes resources.mbs, and the snippets
        // list.mbs becomes behaviors.mbs.
        FileUtils.copyFile(new File(Locations.getPath(mbsLoc, "resources") + "data.mbs"), new File(dataDir + "resources.mbs"));
        FileUtils.copyFile(new File(Locations.getPath(mbsLoc, "scenes") + "scenes.mbs"), new File(dataDir + "scenes.mbs"));
        FileUtils.copyFile(new File(Locations.getPath(mbsLoc, "snippets") + "list.mbs"), new File(dataDir + "behaviors.mbs"));

        for (SceneModel s : game.getScenes())
        {
            // For scene 5 this copies scene-5.mbs from the cache and scene-5.scn from the game's
            // scenes folder.
            FileUtils.copyFile(new File(Locations.getPath(mbsLoc, "scenes") + s.getID() + ".mbs"), new File(dataDir + "scene-" + s.getID() + ".mbs"));
            FileUtils.copyFile(new File(Locations.getPath(gameDir, "scenes") + s.getID() + ".scn"), new File(dataDir + "scene-" + s.getID() + ".scn"));
        }
    }

    /**
     * Writes MyScripts.hx, whose YOUR_CLASSES slot receives one import line per snippet from
     * generateClasses.
     */
    private void writeMyScripts() throws IOException
    {
    	Template.TemplateContext ctx = new TemplateContext();
    	ctx.put("YOUR_CLASSES", generateClasses());
    	
    	FileHelper.writeStringToFile(sourceScriptsDir + "MyScripts.hx", Template.process("code/MyScripts.hx", ctx)); 
    }
    
    public static String generateGameConfig(BuildConfig bc)
    {
    	// Booleans and numbers reach the template through String.valueOf, so it receives text such
    	// as true or false.
    	Template.TemplateContext ctx = new TemplateContext();
    	Game game = Game.getGame();

        ctx.put("FULLSCREEN_DESKTOP", String.valueOf(game.startInFullScreenDesktop));
        ctx.put("FULLSCREEN_WEB", String.valueOf(game.startInFullScreenWeb));
        // true when the orientation is LANDSCAPE, false for any other value.
        ctx.put("ORIENTATION_MOBILE", String.valueOf(game.orientation == Game.Orientation.LANDSCAPE));
        ctx.put("AUTOROTATE_MOBILE", String.valueOf(game.autoRotate));
        ctx.put("SCALEMODE_ANDROID", game.scaleModeAndroid.code);
        ctx.put("SCALEMODE_IOS", game.scaleModeIOS.code);
        ctx.put("SCALEMODE_DESKTOP", game.scaleModeDesktop.code);
        ctx.put("SCALEMODE_FLASH", game.scaleModeWeb.code);

        //Override the starting scene (once) only when GCI is disabled.
        ctx.put("STARTINGSCENE", String.valueOf(game.getDefaultScene()));
        // With GCI disabled, a one-shot override replaces the default scene, and
        // bc.overrideStartingScene is reset to -1 so the next call uses the default again. For
        // example, an override of 3 writes STARTINGSCENE 3 and leaves -1 behind; -1 means no
        // override.
        if(!SW.get().getAppCapabilities().gciEnabled())
        {
            String sceneID = String.valueOf(bc.overrideStartingScene);

            if (!sceneID.equals("-1"))
            {
            	ctx.put("STARTINGSCENE", sceneID);
                bc.overrideStartingScene = -1;
            }
        }

        // physicsMode 0 selects NORMAL_PHYSICS, and every other value selects SIMPLE_PHYSICS.
        ctx.put("PHYSICS", game.physicsMode == 0 ? "NORMAL_PHYSICS" : "SIMPLE_PHYSICS");
        ctx.put("GAMESCALE_DESKTOP", String.valueOf(game.desktopScale.value));
        ctx.put("GAMESCALE_WEB", String.valueOf(game.webScale.value));
        ctx.put("DISPOSE_IMAGES", String.valueOf(game.disposeImages));
        ctx.put("FORCE_HI_RES_ASSETS", String.valueOf(game.forceHiResAssets));
        ctx.put("ANTIALIAS", String.valueOf(game.antialias));
        ctx.put("PIXELSNAP", String.valueOf(game.pixelsnap));
        // true only when adsPosition is 0.
        ctx.put("ADPOSITION_MOBILE", String.valueOf(game.adsPosition == 0));
        ctx.put("TESTADS_MOBILE", String.valueOf(game.testAds));
        // RELEASEMODE follows publishing, while SHOWCONSOLE, SHOWDEBUG and USE_GCI_LOGGING come
        // from session flags rather than from the game.
        ctx.put("RELEASEMODE", String.valueOf(bc.isPublishing()));
        ctx.put("SHOWCONSOLE", String.valueOf(Session.instance().fetchBool(Session.RUN_MONITOR)));
        ctx.put("SHOWDEBUG", String.valueOf(Session.instance().fetchBool(Session.PREVIEW_DEBUG_DRAW)));
        ctx.put("USE_GCI_LOGGING", String.valueOf(Session.instance().fetchBool(Session.USE_GCI_LOGGING)));
        ctx.put("BACKBUTTON_ANDROID", String.valueOf(game.disableBackButton));
        ctx.put("WIDTH", String.valueOf(game.getScreenWidth()));
        ctx.put("HEIGHT", String.valueOf(game.getScreenHeight()));
        // CONTROLS and the SCALES_* values are ready-made JSON fragments (see generateControls and
        // generateScalesList).
        ctx.put("CONTROLS", generateControls());
        ctx.put("SCALES_DESKTOP", generateScalesList(game.desktopScales));
        ctx.put("SCALES_ANDROID", generateScalesList(game.androidScales));
        ctx.put("SCALES_IOS", generateScalesList(game.iOSScales));
        ctx.put("SCALES_WEB", generateScalesList(game.webScales));
        ctx.put("TOOLSET_INTERFACE_HOST", "localhost");
        // Desktop builds reach the toolset on localhost and mobile builds on this machine's local
        // IPv4 address. The port below is the game interface server's port only when GCI is
        // enabled, otherwise -1.
        ctx.put("TOOLSET_INTERFACE_HOST_MOBILE", Util.getLocalIpv4Address());
        
        if(SW.get().getAppCapabilities().gciEnabled())
        {
            ctx.put("TOOLSET_INTERFACE_PORT", String.valueOf(SW.get().getGameInterfaceServer().getPort()));
        }
        else
        {
            ctx.put("TOOLSET_INTERFACE_PORT", "-1");
        }

        // The whole build config is embedded as JSON alongside the separate keys.
        ctx.put("BUILD_CONFIG", bc.toJSON());
        return Template.process("game-config.json", ctx);
    }

    /**
     * Generates APIKeys.hx
     */
    private void writeAPIKeys() throws IOException
    {
    	// Values are passed to the template exactly as stored on the game.
    	Template.TemplateContext ctx = new TemplateContext();
    	
        ctx.put("ADWHIRL", game.whirlKey);
        ctx.put("ADWHIRL1", game.whirlKey1);
        ctx.put("IOSADWHIRL", game.ioswhirlKey);
        ctx.put("IOSADWHIRL1", game.ioswhirlKey1);
        ctx.put("CPMSTAR", game.cpmID);
        ctx.put("NEWGROUNDS", game.ngID);
        ctx.put("NEWGROUNDS2", game.ngKey);
        ctx.put("ANDROID_PUBLIC_KEY", game.androidPublicKey);

        // APIKeys.hx lives in package com.callera, so its folder is created under Source first.
        new File(sourceDir + "com/callera").mkdirs();
        FileHelper.writeStringToFile(sourceDir + "com/callera/APIKeys.hx", Template.process("code/APIKeys.hx", ctx));
    }

    /**
     * Generate preloader file
     */
    private void writePreloader() throws IOException
    {
        // Subscribers may provide their own preloader in the extras folder
        if ((platform.isWeb() || platform.isStandalone()) && Session.instance().isFlashSubscriber()
         || (platform.isMobile() && Session.instance().isIOSSubscriber())) 
        {
            // && binds tighter than ||, so the test reads: (web or standalone with
            // isFlashSubscriber) or (mobile with isIOSSubscriber). In those cases an
            // extras/CalleraPreloader.hx, if present, is copied verbatim and the template is
            // skipped.
            File preloader = new File(gameDir + "/extras/CalleraPreloader.hx");
            
            if (preloader.exists()) {
                FileHelper.writeStringToFile(sourceScriptsDir + "CalleraPreloader.hx", FileUtils.readFileToString(preloader));
                return;
            }
        }
        
        // Otherwise the template is filled by generatePreloaderContext. Passing true makes the
        // background-image flag depend only on whether preloader.png exists.
        Template.TemplateContext ctx = generatePreloaderContext(true);
        
        FileHelper.writeStringToFile(sourceScriptsDir + "CalleraPreloader.hx", Template.process("code/CalleraPreloader.hx", ctx));
    }

    private void writeSource() throws IOException
    {
        // Snippets are handled by kind. Arbitrary classes are copied into their package folder and
        // code-mode behaviors into Source/scripts, both on this thread, so their IOException
        // leaves the method directly. Design-mode behaviors are queued to compileBehavior on a
        // pool of four threads while the loop goes on.
        ExecutorService taskExecutor = Executors.newFixedThreadPool(4);
        // Set from worker threads, so it must be atomic to be seen here after the wait.
        final AtomicBoolean failed = new AtomicBoolean();
        // SnippetsWriter.counter is a shared static counter. It is set here before any task
        // starts, and each compiled behavior adds one to it.
        SnippetsWriter.counter = 4;
        
        try
        {
        for(ISnippet s : game.getSnippets())
        {
            if(s.isArbitrary())
            {
                String classname = s.getClassname();
                String packageName = s.getPackageName();
                // A package such as a.b maps to Source/a/b. quoteReplacement keeps a backslash
                // separator from being read as an escape in the replacement text.
                String packageLocation = Locations.getPath(sourceDir, packageName.replaceAll("\\.", Matcher.quoteReplacement(File.separator)));
                File packageFile = new File(packageLocation);
                File sourceFile = new File(Locations.getPath(gameDir, "code") + classname + ".hx");
                
                if(!packageFile.exists())
                {
                    packageFile.mkdirs();
                }
                
                // If the .hx file is missing, the .as file of the same class is copied under the
                // .hx name.
                if(sourceFile.exists())
                {
                    FileUtils.copyFile(sourceFile, new File(packageLocation + classname + ".hx"));
                }
                else
                {
                    // Assume: We are in AS3. Code mode is .as
                    log.warn("Source file does not exist. Was it an AS3 code mode behavior? " + sourceFile);
                    FileUtils.copyFile(new File(Locations.getPath(gameDir, "code") + classname + ".as"), new File(packageLocation + classname + ".hx"));
                }
            }
            else if(!s.isDesignMode())
            {
                // Non-arbitrary class names carry a scripts. prefix; stripping it gives the file
                // name, so scripts.Walker is read from Walker.hx.
                String classname = s.getClassname().substring("scripts.".length());
                File sourceFile = new File(Locations.getPath(gameDir, "snippets") + classname + ".hx");
                
                if(sourceFile.exists())
                {
                    FileUtils.copyFile(sourceFile, new File(sourceScriptsDir + classname + ".hx"));
                }
                else
                {
                    // Assume: We are in AS3. Code mode is .as
                    log.warn("Source file does not exist. Was it an AS3 code mode behavior? " + sourceFile);
                    FileUtils.copyFile(new File(Locations.getPath(gameDir, "snippets") + classname + ".as"), new File(sourceScriptsDir + classname + ".hx"));
                }
            }
            else
            {
                // Each task catches IOException and UncheckedIOException itself and records them
                // in failed, because an exception thrown inside the pool's Runnable would not
                // reach this thread.
                taskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            compileBehavior(s);
                        }
                        catch(IOException | UncheckedIOException e)
                        {
                        	log.error(e.getMessage(), e);
                        	failed.set(true);
                        }    
                    }
                });
            }
        }
        }
        finally
        {
            // shutdown in finally stops the pool from taking new tasks even if a copy above
            // throws. Tasks already queued still run to the end.
            taskExecutor.shutdown();
        }
        
        try
        {
            // Waits, with no practical time limit, until every queued behavior task has ended. A
            // task's failure is logged, and ends the write after the wait. An interrupt is logged
            // and the method returns without waiting further.
            taskExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        }
        catch(InterruptedException e)
        {
        	log.error(e.getMessage(), e);
        }
        
        // Checked only after the wait, so one failed behavior does not stop the others from
        // compiling.
        if(failed.get())
        {
            throw new IOException("A design-mode behavior could not be compiled.");
        }
    }

    /**
     * Writes the project.xml of the OpenFL project.
     */
    private void writeNMML() throws IOException
    {
    	Template.TemplateContext ctx = new TemplateContext();
        // afs("") resolves to the process's working directory, written with forward slashes.
        ctx.put("CALLERA_INSTALL", afs(""));
        ctx.put("CALLERA_WORKSPACE", afs(Locations.getWorkspaceRoot()));
        ctx.put("ANDROID_BUILDS_PATH", afs(Session.instance().getAndroidBuildPath()));
        
        ctx.put("PROJECT_NAME", game.getName());
        ctx.put("PUBLISHING", String.valueOf(buildConfig.isPublishing()));
        ctx.put("CURRENT_PLATFORM", platform.getBuildString());
        ctx.put("OUTPUT_DIRECTORY", OpenFL.getExportFolderName(buildConfig));

        // PHONE_ONLY maps to iphone, TABLET_ONLY to ipad, and any other app type to universal.
        switch(game.appType)
        {
            case PHONE_ONLY:
                ctx.put("DEVICE", "iphone");
                break;
                                
            case TABLET_ONLY:
                ctx.put("DEVICE", "ipad");
                break;
                
            default:
                ctx.put("DEVICE", "universal");
                break;
        }
        
        //BiConsumer - BundleInfo, Type (android/ios/mac)
        BiConsumer<BundleInfo,String> loadBundleInfo = (bundle,type) -> {
        	// Fills <TYPE>_APP_NAME, _APP_VERSION, _APP_BUNDLEID and _VERSION_CODE for one bundle.
        	// An empty name falls back to the game name, an empty id falls back to a placeholder
        	// id, and the version is padded to three parts.
        	ctx.put(type + "_APP_NAME", !bundle.appName.isEmpty() ? bundle.appName : game.getName());
        	ctx.put(type + "_APP_VERSION", validateBundleVersionFormat(bundle.version));
        	ctx.put(type + "_APP_BUNDLEID", !bundle.id.isEmpty() ? bundle.id : "com.yourcompany.gamename");
        	
        	ctx.put(type + "_VERSION_CODE", String.valueOf(bundle.internalVersion));
        };
        
        // Called for ANDROID, IOS and MAC, which gives keys such as IOS_APP_VERSION.
        loadBundleInfo.accept(game.getAndroidBundle(), "ANDROID");
        loadBundleInfo.accept(game.getIosBundle(), "IOS");
        loadBundleInfo.accept(game.getMacBundle(), "MAC");
        
        //Android minSDK and targetSDK
        ctx.put("ANDROID_MIN", String.valueOf(game.androidMinVersion.getAPI()));
        ctx.put("ANDROID_TARGET", String.valueOf(game.androidTargetVersion.getAPI()));
        
        //Native application window
        ctx.put("DESKTOP_WIDTH", String.valueOf((int)(game.getScreenWidth() * game.desktopScale.value)));
        // Native window sizes are the screen size times the desktop or web scale, truncated by the
        // int cast. For example, a width of 333 at scale 1.5 is 499.5 and becomes 499.
        ctx.put("DESKTOP_HEIGHT", String.valueOf((int)(game.getScreenHeight() * game.desktopScale.value)));
        ctx.put("WEB_WIDTH", String.valueOf((int)(game.getScreenWidth() * game.webScale.value)));
        ctx.put("WEB_HEIGHT", String.valueOf((int)(game.getScreenHeight() * game.webScale.value)));
        ctx.put("ORIENTATION", game.orientation.code);
        
        //Resources
        ctx.put("PROJECT_SCALES", generateScalesList(game.projectScales));
        // Each EXCLUDE_* value lists, separated by |, the scales enabled for the project but
        // disabled for that platform.
        ctx.put("EXCLUDE_DESKTOP_SCALES", generateExcludeScalesListPlain(game.desktopScales));
        ctx.put("EXCLUDE_ANDROID_SCALES", generateExcludeScalesListPlain(game.androidScales));
        ctx.put("EXCLUDE_IOS_SCALES", generateExcludeScalesListPlain(game.iOSScales));
        ctx.put("EXCLUDE_WEB_SCALES", generateExcludeScalesListPlain(game.webScales));
        
        //Add in other extras
        int fps = 65;
        
        ctx.put("FPS", String.valueOf(fps));
        ctx.put("TELEMETRY", String.valueOf(game.telemetry));

        StringBuilder extra = new StringBuilder();

        // Each "-name value" pair of the haxe extras becomes a haxeflag
        String[] flags = game.haxeExtras.split("(^|\\s+)-");

        // The split pattern matches a dash at the start or after whitespace, so flags[0] holds the
        // text before the first flag (empty when the string starts with -) and is skipped. For
        // example, "-D mobile -lib foo bar" gives name -D with value mobile, and name -lib with
        // value foo bar.
        for(int i = 1; i < flags.length; ++i)
        {
            int space = flags[i].indexOf(' ');

            // A flag with no space, such as -debug, has no value and is dropped.
            if(space >= 0)
            {
                String name = flags[i].substring(0, space);
                String value = flags[i].substring(space + 1, flags[i].length());
                extra.append("<haxeflag name=\"-").append(name).append("\" value=\"").append(value).append("\"/>\n\t");
            }
        }
                
        // openflExtras is appended raw, after the generated haxeflags.
        extra.append(game.openflExtras);
        
        ctx.put("EXTRA", extra.toString());
        ctx.put("TELEMETRY_HOST_MOBILE", Util.getLocalIpv4Address());
        ctx.put("SHOW_ADS", String.valueOf(game.showAds));
        ctx.put("ANDROID_PURCHASES", String.valueOf(game.enablePurchases));
        // 0 is written when GPG is disabled.
        ctx.put("GOOGLE_APP_ID", game.enableGPG ? game.googleAppID : "0");
        
        //Extensions
        StringBuilder ext = new StringBuilder();
        for(ExtensionInstance e : game.getExtensions().values())
        {
            if(e.isEnabled())
            {
                // Enabled entries with no loaded extension are logged and skipped; disabled
                // entries are ignored without a log.
                if(e.getExtension() == null)
                {
                    log.debug("This extension does not exist. Skipping: " + e.getExtensionID());
                    continue;
                }
                
                String compatibility = e.getExtension().getCompatibility();
                // A compatibility of all adds no condition. Any other value becomes an if
                // attribute, so android gives if="android".
                String plafPortion = compatibility.equals("all") ? "" : "if=\"" + compatibility + "\"";
                
                ext.append("<include path=\"").append(afs(e.getExtension().getPath())).append("\" ").append(plafPortion).append("/>\n\t");
            }
        }
        ctx.put("EXTENSIONS", ext.toString());
        
        //Hide SWF+JS Config files from mobile
        List<String> resourceList = new ArrayList<String>();
        
        // These Config files are embedded as Haxe resources inside a section that applies to
        // flash, html5 or publishing builds. preloader-bg.png is listed only when the game has
        // preloader.png, which writeDefaultAssets copies to that name.
        resourceList.add("game-config.json");
        resourceList.add("preloadPaths.txt");
        
        if(new File(Locations.getPath(gameDir, "preloader.png")).exists())
        {
            resourceList.add("preloader-bg.png");
        }
        
        if(game.preloaderStyle == Game.PreloaderStyle.CUSTOM_SWF)
        {
            resourceList.add("preloader.swf");
        }
        
        if(!Session.instance().isFlashSubscriber())
        {
            resourceList.add("preloader-badge.png");
        }
        
        String configFolder = "<assets path=\"Config\" rename=\"config\" if=\"testing\" />\n";
        configFolder += "\t<section if=\"flash || html5 || publishing\">\n";

        // Each entry becomes a -resource haxeflag named by flatten. For example,
        // preloader-badge.png gives the value
        // Config/preloader-badge.png@config_preloader_badge_png with unless="html5"; a .swf gets
        // if="flash", and other files get no filter.
        for (String resource : resourceList) 
        {
            boolean isSwf = resource.endsWith(".swf");
            boolean isPng = resource.endsWith(".png");
            String flatname = flatten("Config/" + resource);

            String filter = (isSwf) ? "if=\"flash\" " : (isPng) ? "unless=\"html5\" " : "";

            configFolder += String.format("\t\t<haxeflag name=\"-resource\" value=\"Config/%s@%s\" %s/>\n", resource, flatname, filter);

            if (!isPng)
                continue;

            // html5 gets the Base64 text version of the image
            resource = resource.replace(".png", ".txt");
            // Each PNG gets a second flag for its .txt twin, such as
            // Config/preloader-badge.txt@config_preloader_badge_txt with if="html5".
            flatname = flatten("Config/" + resource);
            filter = "if=\"html5\" ";

            configFolder += String.format("\t\t<haxeflag name=\"-resource\" value=\"Config/%s@%s\" %s/>\n", resource, flatname, filter);
        }
        
        configFolder += "\t</section>\n";
        
        ctx.put("CONFIG_FOLDER", configFolder);
        
        /*
         * iOS specific
         */
        ctx.put("LAUNCH_SB_BG", ColorUtil.encode24(game.iosLaunchScreenBackground, "0x"));
        
	    // The launch screen scale mode maps to the names center, scaleAspectFill, scaleAspectFit
	    // and scaleToFill. Any other mode leaves the key empty.
	    switch(game.iosLaunchScreenScaleMode)
	    {
	        case NO_SCALING:
	            ctx.put("LAUNCH_SB_SCALE", "center");
	            break;
	            
	        case SCALE_TO_FIT_FILL:
	            ctx.put("LAUNCH_SB_SCALE", "scaleAspectFill");
	            break;
	            
	        case SCALE_TO_FIT_LETTERBOX:
	            ctx.put("LAUNCH_SB_SCALE", "scaleAspectFit");
	            break;
	            
	        case STRETCH_TO_FIT:
	            ctx.put("LAUNCH_SB_SCALE", "scaleToFill");
	            break;
        
	        default:
	            ctx.put("LAUNCH_SB_SCALE", "");
	            break;
	    }
        
	    ctx.put("IOS_ROOT_SDK", String.valueOf(game.iosRootSDK));
	    ctx.put("IOS_TARGET_SDK", String.valueOf(game.iosTargetSDK));
	    // A team id yields a certificate element; an empty one leaves the key empty, so no element
	    // is emitted.
	    ctx.put("IOS_TEAM_ID", Game.getGame().iosTeamID.isEmpty() ? "" : "<certificate team-id=\"" + Game.getGame().iosTeamID + "\" />");
	    
	    // Android specific
	    if (buildConfig.isPublishing() && platform.isAndroid()) {
	    	// The signing element is added only for publishing Android builds, and androidPassword
	    	// fills both password attributes.
	    	ctx.put("ANDROID_CERT", 
	    			"<certificate password=\"" + game.androidPassword + "\" " +
	    			             "alias=\"" + game.androidAlias + "\" " +
	    			         "alias-password=\"" + game.androidPassword + "\" " +
	    			              "path=\"" + game.androidCert + "\" " +
	    	        "/>" 
	    );
	    } else {
	    	ctx.put("ANDROID_CERT", "");
	    }
        
        String s = Template.process("project.xml", ctx);
        FileHelper.writeStringToFile(projectDir + "project.xml", s);        
    }
    
    /**
     * Writes .hxcpp_config.xml and .lime_config.xml into the preferences directory and creates the
     * HXCPP compile cache folder. It is static and depends on the session, the OS and Locations,
     * not on a game.
     */
    public static void writeToolchainConfig() throws IOException
    {
    	Template.TemplateContext ctx = new TemplateContext();
    	ctx = new TemplateContext();
    	
        // Android host tag: windows on Windows, linux-x86 on Linux, and darwin-x86 on any other
        // OS.
        if(Util.isWindows())
    	{
            ctx.put("ANDROID_HOST", "windows");
    	}
    	else if(Util.isLinux())
    	{
            ctx.put("ANDROID_HOST", "linux-x86");            
    	}
    	else
    	{
            ctx.put("ANDROID_HOST", "darwin-x86");            
    	}    	
    	
    	//Make sure HXCPP is using our version of Java
    	ctx.put("JAVA_HOME", fs(Session.instance().getJavaHome()));
    	
    	//Android
        ctx.put("ANDROID_FOLDER", afs(Locations.getAndroidFolder()));
    	// fs only turns backslashes into slashes; afs also makes the path absolute first.
    	ctx.put("ANDROID_NDK", fs(Session.instance().getAndroidNDKPath()));
        ctx.put("ANDROID_SDK", fs(Session.instance().getAndroidSDKPath()));
        
    	ctx.put("CALLERA_WORKSPACE", afs(Locations.getWorkspaceRoot()));

        // When the cache is enabled the attribute is empty. Otherwise an if="disabledfeature"
        // condition is spliced into the template element.
        ctx.put("USE_HXCPP_COMPILE_CACHE", HXCPP.isCompileCacheEnabled() ? "" : " if=\"disabledfeature\"");
        ctx.put("HXCPP_COMPILE_CACHE_LOCATION", afs(HXCPP.getCompileCacheLocation()));
        ctx.put("HXCPP_COMPILE_CACHE_MAX_SIZE", String.valueOf(HXCPP.getCompileCacheMaxSize()));
    	
        //Update
        String hxcppConfig = Template.process("hxcpp_config.xml", ctx);
        String url = Locations.getPrefsDirectory() + "/.hxcpp_config.xml";
        
        FileHelper.writeStringToFile(url, hxcppConfig);
        
        //LimeConfig
        if(!Session.instance().fetchString(Session.PROXY_HOST).isEmpty() && !Session.instance().fetchString(Session.PROXY_PORT).isEmpty())
        {
            // The proxy element is written only when both host and port are non-empty. A null
            // username or password becomes an empty string through defaultString.
            ctx.put("PROXY", "<config:proxy user=\"" + StringUtils.defaultString(Session.instance().fetchString(Session.PROXY_AUTH_USERNAME)) + "\" password=\"" + StringUtils.defaultString(Session.instance().fetchString(Session.PROXY_AUTH_PASSWORD)) + "\" host=\"" + Session.instance().fetchString(Session.PROXY_HOST) + "\" port=\"" + Session.instance().fetchString(Session.PROXY_PORT) + "\" />");
        }
        else
        {
            ctx.put("PROXY", "");
        }
        
        String limeConfig = Template.process("lime_config.xml", ctx);
        url = Locations.getPrefsDirectory() + "/.lime_config.xml";
        FileHelper.writeStringToFile(url, limeConfig);
        
        // Created after both configs are written, at the same location passed as
        // HXCPP_COMPILE_CACHE_LOCATION.
        new File(HXCPP.getCompileCacheLocation()).mkdirs();
    }

    /**
     * Convenience method to take a project-relative path and
     * turn it into an underscore_version.lowercase (flat name).
     */
    private static String flatten(String s)
    {
        // For example, Config/preloader-bg.png becomes config_preloader_bg_png. The ENGLISH locale
        // keeps lower-casing independent of the user's locale.
        return Pattern.compile("[\\.\\-/]").matcher(s).replaceAll("_").toLowerCase(Locale.ENGLISH);
    }
    
    private static String fs(String s)
    {
        // quoteReplacement turns the single backslash into an escaped regex, so every backslash
        // becomes a slash: C:\Games\x becomes C:/Games/x.
        return Pattern.compile(Matcher.quoteReplacement("\\")).matcher(s).replaceAll("/");
    }
    
    private static String afs(String s)
    {
        // afs("") therefore yields the working directory.
        return fs(new File(s).getAbsolutePath());
    }
    
    // Pads the bundle version string to three components (e.g. "1" -> "1.0.0")
    private String validateBundleVersionFormat(String bundleVersion)
    {
        // Two parts gain one component, so 1.2 becomes 1.2.0. Three or more parts are returned
        // unchanged.
        if (bundleVersion.split("\\.").length == 1)
        {
            bundleVersion += ".0.0";
        }
        else if (bundleVersion.split("\\.").length == 2)
        {
            bundleVersion += ".0";
        }
        
        return bundleVersion;
    }
    
    /**
     * Writes the default font and the preloader images.
     */
    private void writeDefaultAssets() throws IOException
    {
        //Font stuff
        FileUtils.copyFile(new File("data/fonts/default-font.png"), new File(graphicsDir + "default-font.png"));
        // The default font is read relative to the process working directory, not from the game
        // folder.
        FileUtils.copyFile(new File("data/fonts/default-font.fnt"), new File(graphicsDir + "default-font.fnt"));
     
        //Preloader Images (Border & Splash Logos)
        File preloaderPng = new File(Locations.getPath(gameDir, "preloader.png"));
        if(preloaderPng.exists())
        {
            // The Base64 .txt twin is what html5 builds embed, following the resource list in
            // writeNMML.
            FileUtils.copyFile(preloaderPng, new File(configDir + "preloader-bg.png"));
            
            FileHelper.writeStringToFile(
                configDir + "preloader-bg.txt",
                FileHelper.imageToBase64(preloaderPng)
            );
        }

        // splashStyle 0 and 1 pick the first two bundled badges, and any other value picks the
        // third. The badge is written for every build, while writeNMML lists it only for
        // non-subscribers.
        if(game.splashStyle == 0)
        {
            FileHelper.writeResourceToFile("res/snippet/b1.png", configDir + "preloader-badge.png");
        }
        
        else if(game.splashStyle == 1)
        {
            FileHelper.writeResourceToFile("res/snippet/b2.png", configDir + "preloader-badge.png");
        }
        
        else
        {
            FileHelper.writeResourceToFile("res/snippet/b3.png", configDir + "preloader-badge.png");
        }

        if(game.preloaderStyle == Game.PreloaderStyle.CUSTOM_SWF)
        {
            File swf = new File(game.swfLoc);

            // A missing or empty swfLoc only logs a warning, and a copy failure is only logged, so
            // neither stops the build.
            if(!game.swfLoc.isEmpty() && swf.exists())
            {
                try
                {
                    FileUtils.copyFile(swf, new File(configDir + "preloader.swf"));
                }
                catch (IOException e)
                {
                	log.error("Could not copy custom SWF preloader.", e);
                }
            }
            else
            {
                log.warn("You want a custom SWF preloader but did not provide a SWF.");
            }
        }
        
        //Translate this into Base64 string for display #ifdef html5 in Preloader
        FileHelper.writeStringToFile(
            configDir + "preloader-badge.txt",
            FileHelper.imageToBase64
            (
                new File
                (
                    Locations.getPath(configDir, "preloader-badge.png")
                )
            )
        );
        
        //Copy each preloader for each scale
        
        if(preloaderPng.exists())
        {
            // For each enabled scale other than X1, a preloader<suffix>.png next to preloader.png
            // is used if present. Otherwise one is made by rescaling preloader.png from X1 and
            // written into the game folder, where later builds find it. Either way the file is
            // copied to Config as preloader-bg<suffix>.png.
            for(Game.Scale scale : game.projectScales.getEnabledScales())
            {
                if(scale == Game.Scale.X1)
                    continue;
                
                String source = Locations.getPath(gameDir, "preloader" + scale.getSuffix() + ".png");
                String dest = configDir + "preloader-bg" + scale.getSuffix() + ".png";
                
                if(!new File(source).exists())
                {
                    BufferedImage img = ImageUtil.readRasterImage(preloaderPng);
                    img = ImageUtil.rescaleImage(img, scale, Game.Scale.X1, 2);
                    FileHelper.writeToPNG(source, img);
                }
                
                FileUtils.copyFile(new File(source), new File(dest));
            }
        }
    }

    /**
     * Generates block of code to import all custom classes into the project
     */
    private String generateClasses()
    {
        // An arbitrary snippet in package com.foo with class Bar yields import com.foo.Bar;. Other
        // snippets use getClassname as is, which already carries the scripts. prefix that
        // writeSource strips.
        StringBuilder s = new StringBuilder();
        
        for(ISnippet snip : game.getSnippets())
        {
            if(snip.isArbitrary())
            {
                s.append("import ").append(snip.getPackageName()).append(".").append(snip.getClassname()).append(";\n");
            }
            else
            {
                s.append("import ").append(snip.getClassname()).append(";\n");
            }
        }
        
        return s.toString();
    }

    /**
     * Generate controls list
     */
    private static String generateControls()
    {
        StringBuilder s = new StringBuilder();
        // Controls come from the current game's controller map, in the order its values() gives.
        IControl[] list = Game.getGame().getNewController().values().toArray(new IControl[0]);
        
        for(int i = 0; i < list.length; ++i)
        {
            IControl control = list[i];
            String keysPart = generateControlsHelper(control.getKeys());
            // Each control becomes a JSON member "name": ["key",...], with a comma after every
            // entry except the last.
            String separator = i < list.length - 1 ? "," : "";
            
            s.append(String.format("\"%s\": [%s]%s\n\t\t", control.getName(), keysPart, separator));
        }

        return s.toString();
    }

    private static String generateControlsHelper(List<Integer> list)
    {
        // Keys are converted with Util.javaToHXKey and quoted. An empty key list yields an empty
        // string, which the caller wraps as [].
        StringBuilder result = new StringBuilder();

        for(int i = 0; i < list.size(); ++i)
        {
            result.append("\"").append(Util.javaToHXKey(list.get(i))).append("\"");
            if(i < list.size() - 1)
            {
                result.append(",");
            }
        }

        return result.toString();
    }

    /**
     * Generate a list of all the extra scales to be used
     */
    private static String generateScalesList(Game.ScaleSettings scales)
    {
        // Lists, as a JSON array of names, only the scales enabled both in these settings and in
        // the project scales. If a platform enables two scales but the project enables only one,
        // the array holds one name; if none match, the result is [].
        StringBuilder sb = new StringBuilder();
        
        sb.append("[");
        
        int i = 0;
        
        for(Game.Scale s : scales.getEnabledScales())
        {
            if(Game.getGame().projectScales.isScaleEnabled(s))
            {
                // i++ > 0 puts a comma before every name but the first.
                if(i++ > 0)
                    sb.append(",");
                
                sb.append("\"").append(s.name).append("\"");
            }
        }

        sb.append("]");

        return sb.toString();
    }
    
    /**
     * Generate a list of all the scales not to be used
     */
    private static String generateExcludeScalesListPlain(Game.ScaleSettings scales)
    {
        // Collects the scales the project enables but these settings do not, then joins their
        // names with |. EnumSet iterates in declaration order, so the output order is stable. If
        // there are none, the result is an empty string.
        StringBuilder sb = new StringBuilder();
        EnumSet<Game.Scale> disabled = EnumSet.noneOf(Game.Scale.class);
        
        for(Game.Scale scale : EnumSet.allOf(Game.Scale.class))
        {
            if(Game.getGame().projectScales.isScaleEnabled(scale) && !scales.isScaleEnabled(scale))
            {
                disabled.add(scale);
            }
        }
        
        int i = 0;
        int n = disabled.size();
        
        for(Game.Scale s : disabled)
        {
            sb.append(s.name);
            
            // The bar goes between names, never after the last one.
            if(++i < n)
                sb.append("|");
        }

        return sb.toString();
    }

    /**
     * Writes the SplashBox class, which shows a trial mode label
     * for non-subscribers.
     */
    private void writePaywall() throws IOException
    {
    	// The trial label is added on standalone builds without isFlashSubscriber and on mobile
    	// builds without isIOSSubscriber. Otherwise imports and the constructor body stay empty,
    	// and SplashBox is an empty class.
    	Template.TemplateContext ctx = new TemplateContext();
    	
        String imports = "";
        String message = "";
        
        if((platform.isStandalone() && !Session.instance().isFlashSubscriber()) || (platform.isMobile() && !Session.instance().isIOSSubscriber()))
        {
            imports = "import com.callera.utils.motion.*;\nimport com.callera.Engine;\nimport openfl.text.*;";
            
            // Haxe source for a 120 by 20 label at the top-left corner, added to the engine root
            // through a TweenManager timer of 100.
            message =
                "\t\tvar label:TextField = new TextField();\n" +
                "\t\tvar fnt:TextFormat = new TextFormat(\"Arial\", 12);\n" +
                "\t\tfnt.color = 0xFFFFFF;\n" +
                "\t\tlabel.defaultTextFormat = fnt;\n" +
                "\t\tlabel.text = \"Callera - Trial Mode\";\n" +
                "\t\tlabel.background = true;\n" +
                "\t\tlabel.backgroundColor = 0x333333;\n" +
                "\t\tlabel.x = 0;\n" +
                "\t\tlabel.y = 0;\n" +
                "\t\tlabel.width = 120;\n" +
                "\t\tlabel.height = 20;\n" +
                "\t\tTweenManager.timer(100).doOnComplete(function() {Engine.engine.root.addChild(label);});\n";
        }

        String constructor =
            "public function new()\n" +
            "\t{\n" +
            message +
            "\t}\n";

        // The generic class template is filled with package scripts and class SplashBox.
        ctx.put("PACKAGENAME", "scripts");
        ctx.put("IMPORTS", imports);
        ctx.put("CLASSNAME", "SplashBox");
        ctx.put("FIELDS", "");
        ctx.put("CONSTRUCTOR", constructor);
        ctx.put("FUNCTIONS", "");

        FileHelper.writeStringToFile(sourceScriptsDir + "SplashBox.hx", Template.process("code/hx-blank.hx", ctx));
    }

    /**
     * Writes the list of assets of the initially loaded atlases.
     */
    private void writeAtlasList() throws IOException
    {
        // Builds preloadPaths.txt, with one asset path per line for every resource whose atlas is
        // loaded at start: an every-scene atlas or one of the default scene's atlases.
        StringBuilder s = new StringBuilder();
        
        //Add 'Every Scene' Atlases
        HashSet<Atlas> initiallyLoaded = null;
        
        initiallyLoaded = new HashSet<Atlas>();
        
        for (Atlas a : game.getAtlases().values())
        {
            if (a.isEveryScene())
            {
            	initiallyLoaded.add(a);
            }
        }
        
        //Add the atlases of the default scene
        SceneModel defScene = game.getScene(game.getDefaultScene());
        // The default scene's own atlas list is added only when getRetainAtlases is false. readInt
        // returns the IDs in sequence, and IDs with no atlas are ignored.
        MbsScene mbsScene = defScene.loadMbs();
        if (!mbsScene.getRetainAtlases())
        {
        	MbsListBase.MbsIntList atlasIDs = mbsScene.getAtlasMembers();
            for(int i = 0; i < atlasIDs.length(); ++i)
            {
            	Atlas a = Game.getGame().getAtlas(atlasIDs.readInt());
				if(a != null)
            	{
            		initiallyLoaded.add(a);
            	}
            }
        }
        
        //Add sound effects as well
        for(Resource r : game.getResources().getResources())
        {
            String resourceName = getFilename(r);
            
            if(resourceName.isEmpty())
            {
                continue;
            }
            
            AtlasResource ar = null;
            
            if(r instanceof EditableSprite)
            {
                // A sprite's atlas is taken from its parent actor type; any other AtlasResource
                // uses its own atlas. Resources of neither kind are skipped.
                ar = (IActorType) game.getResource(((EditableSprite)r).getParent());
            }
            else if(r instanceof AtlasResource)
            {
                ar = (AtlasResource)r;
            }
            
            if(ar == null)
            {
                continue;
            }
            
            int atlasID = ar.getAtlasID();
            // Resources whose atlas is missing, or not loaded at start, are skipped.
            Atlas atlas = game.getAtlases().get(atlasID);
            
            if(atlas == null || !initiallyLoaded.contains(atlas))
            {
                continue;
            }
            
            String ext = "." + FilenameUtils.getExtension(resourceName);
            
            // Non-streamed sounds are listed under assets/sfx in the build config's format, and
            // streamed sounds are not listed. For example, sound 4 with OGG gives
            // assets/sfx/sound-4.ogg.
            if(r instanceof ISoundClip && !((ISoundClip)r).isStream())
            {
                ext = buildConfig.usingOGG() ? ".ogg" : ".mp3";
                s.append("assets/sfx/" + "sound-" + r.getID() + ext).append("\n");
            }
            
            else if(r instanceof EditableSprite)
            {
                EditableSprite sprite = (EditableSprite) r;
                
                for(EditableAnimation a : sprite.getAnimations())
                {
                    // IMG_BASE is written literally. The paths mirror the names made by
                    // writeGraphicsAndSounds: sprite 3 with animations 0 and 1 gives
                    // sprite-3-0.png and sprite-3-1.png.
                    s.append("assets/graphics/IMG_BASE/" + "sprite-" + r.getID() + "-" + a.getID() + ext).append("\n");
                }
            }
            
            else if(r instanceof EditableBackground)
            {
                EditableBackground bg = (EditableBackground)r;
                
                for(int i = 0; i < bg.getAnimation().getNumFrames(); i++)
                {
                    s.append("assets/graphics/IMG_BASE/" + "background-" + r.getID() + "-" + i + ext).append("\n");
                }
            }

            else if(r instanceof EditableTileset)
            {
                EditableTileset tset = (EditableTileset) r;
                
                for(EditableTile t : tset.getTiles())
                {
                    if(t.getAnimation().getNumFrames() > 1 || t.isAutotile())
                    {
                        s.append("assets/graphics/IMG_BASE/" + "tileset-" + tset.getID() + "-" + t.getID() + ext).append("\n");
                    }
                }
                
                s.append("assets/graphics/IMG_BASE/" + "tileset-" + tset.getID() + ext).append("\n");
            }
            
            else if(r instanceof EditableFont)
            {
                // Fonts list both of their files with fixed extensions.
                s.append("assets/graphics/IMG_BASE/" + "font-" + r.getID() + ".fnt" + "\n");
                s.append("assets/graphics/IMG_BASE/" + "font-" + r.getID() + ".png" + "\n");
            }
            
            else if(!(r instanceof ISoundClip))
            {
                s.append("assets/graphics/IMG_BASE/" + r.getID() + ext).append("\n");
            }
        }
        
        // Written to Config, and writeNMML lists preloadPaths.txt among the embedded resources.
        FileHelper.writeStringToFile(configDir + "preloadPaths.txt", s.toString());
    }
    
    /**
     * @param hxw  only for errors
     * @return true if there has been an error.
     * @throws IOException if a file I/O error occurred.
     */
    private boolean generateFont(GameBuilder hxw, String rootDir, EditableFont font, Game.Scale scale) throws IOException
    {
        // Destination names carry no scale suffix because rootDir is already the scale folder.
        File destFntFile = new File(rootDir + "font-" + font.getID() + ".fnt");
        File destPngFile = new File(rootDir + "font-" + font.getID() + ".png");
        
        // Prerendered fonts come from the game's resources folder with the scale suffix. Each
        // missing file is regenerated once by FontWriter and checked again; a file still missing
        // shows an error and returns true.
        if(font.isPrerendered())
        {
            String sourceDir = Locations.getPath(Locations.getCurrentGameLocation(), "resources");

            File sourceFntFile = new File(sourceDir + font.getID() + scale.getSuffix() + ".fnt");
            File sourcePngFile = new File(sourceDir + font.getID() + scale.getSuffix() + ".png");
            
            /* Lazy-load prerendered font files. */
            
            if(!sourceFntFile.exists())
            {
            	log.warn("Font file missing for prerendered font \"" + font + "\": " + sourceFntFile + "."); 
                FontWriter.writePrerenderedFontConfig(font, scale, false, false);
            }
            
            if(!sourceFntFile.exists())
            {
                hxw.showError("Font file for prerendered font \"" + font + "\" could not be created.", "Please open the font and save it, then try again.");
                return true;
            }
            
            if(!sourcePngFile.exists())
            {
            	log.warn("Font file missing for prerendered font \"" + font + "\": " + sourcePngFile + " - converting.");
                FontWriter.writePrerenderedFontImage(font, scale, false, false);
            }
            
            if(!sourcePngFile.exists())
            {
                hxw.showError("Font file for prerendered font \"" + font + "\" could not be created.", "Please open the font and save it, then try again.");
                return true;
            }
            
            FileUtils.copyFile(sourceFntFile, destFntFile);
            FileUtils.copyFile(sourcePngFile, destPngFile);
        }
        
        else
        {
            // Other fonts come from .cache/fonts. A missing .fnt triggers convertFontHX before the
            // copy, and an IOException from the copy reaches the caller.
            String sourceDir = Locations.getGamePath(Game.getGame(), ".cache", "fonts");

            File sourceFntFile = new File(sourceDir + "font-" + font.getID() + scale.getSuffix() + ".fnt");
            File sourcePngFile = new File(sourceDir + "font-" + font.getID() + scale.getSuffix() + ".png");
            
            if(!sourceFntFile.exists())
            {
            	log.warn("Font file missing for font \"" + font + "\": " + sourceFntFile + " - converting.");
                FontWriter.convertFontHX(font, scale);
            }

            FileUtils.copyFile(sourceFntFile, destFntFile);
            FileUtils.copyFile(sourcePngFile, destPngFile);
        }

		return false;
    }

    /*
     * Builds the template context of the preloader.
     */
    private Template.TemplateContext generatePreloaderContext(boolean isPublishing)
    {
    	// Fills the preloader template: size, optional custom section, site lock, wall flag and
    	// bar layout. Several values are Haxe expressions rather than numbers; for example, a
    	// barWidth of 200 gives gameScale * Engine.screenScaleX * 200.
    	Template.TemplateContext ctx = new TemplateContext();
    	
        ctx.put("WIDTH", String.valueOf(game.getScreenWidth() * game.webScale.value));
        ctx.put("HEIGHT", String.valueOf(game.getScreenHeight() * game.webScale.value));
        
        ctx.put("CUSTOM", "");
        ctx.put("CUSTOM_IMPL", "");

        // Custom sections apply only when isFlashSubscriber is true: CUSTOM receives the call and
        // CUSTOM_IMPL its body. Three variants render a sub-template from this same context, so
        // their keys, such as SWFX or CODE, are put before Template.process.
        if(Session.instance().isFlashSubscriber())
        {
            if(game.preloaderStyle == Game.PreloaderStyle.CUSTOM_SWF)
            {
                ctx.put("SWFX", String.valueOf(game.swfX));
                ctx.put("SWFY", String.valueOf(game.swfY));
                ctx.put("SWFWIDTH", String.valueOf(game.swfWidth));
                ctx.put("SWFHEIGHT", String.valueOf(game.swfHeight));
                
                ctx.put("CUSTOM", "showCustom();");
                ctx.put("CUSTOM_IMPL", Template.process("code/PreloaderCustom.hx", ctx));
            }
            else if(game.preloaderStyle == Game.PreloaderStyle.CUSTOM_HAXE)
            {
                // A custom-preloader.hx that cannot be read is logged, and CUSTOM stays empty.
                try
                {
                    String custom = FileHelper.readFileToString(new File(Locations.getCurrentGameLocation(), "custom-preloader.hx"));
                    
                    ctx.put("CUSTOM", "showCustom();");
                    ctx.put("CUSTOM_IMPL", custom);
                }
                catch(IOException e)
                {
                	log.error(e.getMessage(), e);
                }
            }
            else if(game.preloaderStyle == Game.PreloaderStyle.CPMSTAR)
            {
                ctx.put("CODE", game.cpmID);

                ctx.put("CUSTOM", "showCPM();");
                ctx.put("CUSTOM_IMPL", Template.process("code/PreloaderCPM.hx", ctx));
            }
            else if(game.preloaderStyle == Game.PreloaderStyle.NEWGROUNDS)
            {
                ctx.put("CODE", game.ngID);
                ctx.put("KEY", game.ngKey);

                ctx.put("CUSTOM", "showNewgrounds();");
                ctx.put("CUSTOM_IMPL", Template.process("code/PreloaderNG.hx", ctx));
            }
        }
        
        ctx.put("PRELOADER", String.valueOf(game.preloaderStyle != Game.PreloaderStyle.NORMAL));
        
        // A non-empty lockURL turns site locking on; the same test feeds siteLock below.
        if(!game.lockURL.isEmpty())
        {
            ctx.put("SITE_LOCKED", "true");
            ctx.put("LOCK_URL", game.lockURL);
        }
        else
        {
            ctx.put("SITE_LOCKED", "false");
            ctx.put("LOCK_URL", "");
        }
        
        // WALL is true for sessions without isFlashSubscriber.
        ctx.put("WALL", String.valueOf(!Session.instance().isFlashSubscriber()));
        ctx.put("URL", game.authorURL);
        
        ctx.put("postLoad", "1");

        ctx.put("backgroundColor", String.valueOf(game.backgroundColor.getRGB()));
        ctx.put("barColor", String.valueOf(game.barColor.getRGB()));
        ctx.put("barBackgroundColor", String.valueOf(game.barBackgroundColor.getRGB()));
        ctx.put("borderColor", String.valueOf(game.borderColor.getRGB()));
        
        ctx.put("borderThickness", "gameScale * " + game.borderThickness);
        ctx.put("barWidth", "gameScale * Engine.screenScaleX * " + game.barWidth);
        ctx.put("barHeight", "gameScale * Engine.screenScaleY * " + game.barHeight);

        // barLocation 0 centers the bar, 1 places it one border thickness below the top, and any
        // other value places it one border thickness above the bottom. The bar is centered
        // horizontally in all three cases.
        if(game.barLocation == 0)
        {
            ctx.put("barX","getWidth() / 2 - barWidth / 2");
            ctx.put("barY","getHeight() / 2 - barHeight / 2");
        }
        else if(game.barLocation == 1)
        {
            ctx.put("barX","getWidth() / 2 - barWidth / 2");
            ctx.put("barY","borderThickness");
        }
        else
        {
            ctx.put("barX","getWidth() / 2 - barWidth / 2");
            ctx.put("barY","getHeight() - barHeight - borderThickness");
        }
        
        ctx.put("barOffsetX", "gameScale * " + game.barOffsetX);
        ctx.put("barOffsetY", "gameScale * " + game.barOffsetY);
        
        // authorURL and lockURL are wrapped in quotes here to form Haxe string literals, while URL
        // above passes authorURL unquoted.
        ctx.put("authorURL", "\"" + game.authorURL + "\"");
        ctx.put("siteLock", String.valueOf(!game.lockURL.isEmpty()));
        ctx.put("lockURL", "\"" + game.lockURL + "\"");
        
        // true only when preloader.png exists and isPublishing is set.
        ctx.put("BACKGROUND_IMAGE", String.valueOf(new File(Locations.getPath(gameDir, "preloader.png")).exists() && isPublishing));
        
        return ctx;
    }
    
    private void compileBehavior(ISnippet s) throws IOException
    {
        // Find the source
    	String classname;
    	
    	// Arbitrary classes use package.Class and others drop the scripts. prefix. This name
    	// selects both the cached .hx file and the output file in Source/scripts.
    	if(s.isArbitrary())
    	{
            classname = s.getPackageName() + "." + s.getClassname();
    	}
    	else
    	{
            classname = s.getClassname().substring("scripts.".length());
    	}
    	
        String sourceLoc = Locations.getGamePath(game, ".cache", "behavior-hx") + classname + ".hx";
        File cache = new File(sourceLoc);
        
        // The cached source is regenerated when the snippet is open in the workspace or has no
        // cache yet; otherwise the cache is reused as is.
        boolean dirty = SW.get().getWorkspace().isResourceOpen(s) || !cache.exists();
        
        if(dirty)
        {
            SnippetsWriter.convert(s, game.getSnippetList().size());
        }
         
        // Copy the cached version
        File out = new File(Locations.getPath(projectDir, "Source", "scripts") + classname + ".hx");
        FileUtils.copyFile(new File(sourceLoc), out);
        // This runs on pool threads, so the shared static counter is incremented under the class
        // lock.
        synchronized(GameAssets.class)
        {
            SnippetsWriter.counter++;
        }
    }

    private String getFilename(Resource r)
    {
        // Destination names by resource type. Sounds get a .SOUND_EXT placeholder, later swapped
        // for ogg or mp3, and every other type returns an empty string, which callers treat as not
        // copied.
        if(r instanceof EditableSprite)
        {
            return "sprite-" + r.getID() + ".png";
        }
        
        else if(r instanceof EditableTileset)
        {
            return "tileset-" + r.getID() + ".png";
        }
        
        else if(r instanceof Background)
        {
            return "background-" + r.getID() + ".png";
        }
        
        else if(r instanceof EditableFont)
        {
            return "font-" + r.getID() + ".fnt";
        }
        
        else if(r instanceof ISoundClip)
        {
            // The extension is replaced per sound format
            return "sound-" + r.getID() + ".SOUND_EXT";
        }
        
        return "";
    }
    
    private void copyScaledFiles(String srcDir, String targetDir, String name, String ext) throws IOException
    {
        // Source and target share the file name, for example inner-joystick plus the scale suffix
        // plus .png. A missing file for any enabled scale throws and skips the remaining scales.
        for(Game.Scale scale : game.projectScales.getEnabledScales())
        {
            String filename = name + scale.getSuffix() + "." + ext;
            FileUtils.copyFile(new File(srcDir + filename), new File(targetDir + filename));
        }
    }
}
