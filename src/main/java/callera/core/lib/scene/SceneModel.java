/*
 * Keeps a scene's header values and, once loaded, its layers, actors, joints, regions, behavior
 * instances and atlases in ID-keyed maps. load fills everything through SceneReader, headerLoad
 * fills only the header, and unload empties the collections again. The thumbnail is cached on
 * demand, and loadMbs reads the saved binary form separately without touching these fields. copy
 * and setTo duplicate layers, actors and behavior instances but share joints, regions and atlases
 * between the two scenes. The constructor, load, headerLoad and checkForEvents all go through
 * Game.getGame(), the open game.
 */
package callera.core.lib.scene;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import mbs.io.MbsReader;
import mbs.io.MbsWriter;

import org.apache.log4j.Logger;

import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.lib.AbstractResource;
import callera.core.lib.Atlas;
import callera.core.lib.Game;
import callera.core.lib.actor.ActorInstance;
import callera.core.lib.background.Background;
import callera.core.lib.io.read.SceneReader;
import callera.core.lib.joints.CalleraJointDef;
import callera.sw.io.mbs.Typedefs;
import callera.sw.io.mbs.scene.MbsScene;
import callera.sw.util.Locations;
import callera.sw.util.gfx.ImageUtil;

/**
 * A scene. scenes.xml gives only its ID, name and description; load() reads the rest from its
 * header XML (scenes/&lt;id&gt;.xml) and tile data (scenes/&lt;id&gt;.scn) through SceneReader. Sizes are in
 * pixels.
 */
public class SceneModel extends AbstractResource
{
	private static final Logger log = Logger.getLogger(SceneModel.class);

	private int width, height;
	/**
	 * These 32x32 defaults and depth 1 stay until setTileSize or setTileDepth replace them, and
	 * they are the divisors in getWidthInTiles and getHeightInTiles.
	 */
	private int tileWidth = 32, tileHeight = 32, tileDepth = 1;
	private int extX, extY, extWidth, extHeight;
	private float xGravity, yGravity;
	/**
	 * -1 means no event behavior, and checkForEvents resets to it before searching.
	 */
	private int eventSnippetID = -1;
	private String revision = "";
	private int saveCount;

	private Background colorBackground;
	/**
	 * LinkedHashMap keeps insertion order, which getInteractiveLayers depends on to return layers
	 * in the order they were put in.
	 */
	private LinkedHashMap<Integer,LayerBase> layers = new LinkedHashMap<Integer,LayerBase>();
	private LinkedHashMap<Integer,ActorInstance> actors = new LinkedHashMap<Integer,ActorInstance>();
	private LinkedHashMap<Integer,CalleraJointDef> joints = new LinkedHashMap<Integer,CalleraJointDef>();
	private LinkedHashMap<Integer,Region> regions = new LinkedHashMap<Integer,Region>();
	private LinkedHashMap<Integer,TerrainRegion> terrainRegions = new LinkedHashMap<Integer,TerrainRegion>();
	private HashMap<Integer,SnippetInstance> snippets = new HashMap<Integer,SnippetInstance>();
	private boolean retainsAtlases;
	/**
	 * The set keeps each Atlas once, in the order it was first added.
	 */
	private LinkedHashSet<Atlas> atlases = new LinkedHashSet<Atlas>();

	/**
	 * getThumbnail caches the image here, and unload and clearThumbnail set it back to null so the
	 * next call reads the file again.
	 */
	private BufferedImage thumbnail;

	/**
	 * A scene of the open game's screen size (before anything is read).
	 */
	public SceneModel(int ID, String name, String description)
	{
		super(ID, name, description);

		// Without an open game the size stays 0x0, so both tile counts are 0 until setSize is
		// called.
		if(Game.getGame() != null)
		{
			width = Game.getGame().getScreenWidth();
			height = Game.getGame().getScreenHeight();
		}
	}

	//-------------------------------------------------------------------------------
	// Loading
	//-------------------------------------------------------------------------------

	/**
	 * Reads the header and the tiles.
	 */
	@Override
	public void load() throws IOException
	{
		// super.load runs only if reading did not throw, since an IOException leaves the method
		// before it.
		SceneReader.read(Game.getGame(), this);
		super.load();
	}

	/**
	 * Reads the header alone (everything but the tiles) and returns this scene; a read error is
	 * logged and leaves the scene empty.
	 */
	public SceneModel headerLoad()
	{
		try
		{
			SceneReader.readHeader(Game.getGame(), this);
		}
		catch(IOException e)
		{
			// A failure is only logged, so the return value is the same for a failed read as for a
			// successful one.
			log.error(e.getMessage(), e);
		}

		return this;
	}

	/**
	 * Drops what load() read; the header fields stay.
	 */
	@Override
	public void unload()
	{
		layers.clear();
		actors.clear();
		joints.clear();
		regions.clear();
		terrainRegions.clear();
		snippets.clear();
		atlases.clear();
		// The thumbnail is dropped as well, so getThumbnail reads the PNG again after an unload.
		thumbnail = null;
		super.unload();
	}

	/**
	 * Reads the scene's MBS file (written when the scene is saved) into a new object each call, so
	 * its list cursors start at the beginning. A missing or unreadable file gives an empty scene.
	 */
	public MbsScene loadMbs()
	{
		File f = new File(Locations.getCurrentGameLocation() + Locations.getSceneMbsLocation(ID));

		try
		{
			MbsReader r = new MbsReader(Typedefs.instance, false);
			r.readFile(f);
			return (MbsScene) r.getRoot();
		}
		catch(IOException e)
		{
			// Only the message is logged, without the stack trace, and the method falls through to
			// build an empty scene.
			log.error("Could not read " + f + ": " + e.getMessage());
		}

		// The fallback is given snippet and atlas lists created with size 0 and retainAtlases set
		// to false, so callers can treat it like a scene read from a file.
		MbsScene empty = new MbsScene(new MbsWriter(Typedefs.instance, false));
		empty.allocateNew();
		empty.createSnippets(0);
		empty.createAtlasMembers(0);
		empty.setRetainAtlases(false);
		return empty;
	}

	/**
	 * Finds the scene's attached event behavior when the stored ID names none.
	 */
	public void checkForEvents()
	{
		// A stored ID that still names a snippet is kept; otherwise the field is reset to -1 and
		// the game's snippets are searched.
		if(Game.getGame().getSnippetList().get(eventSnippetID) != null)
		{
			return;
		}

		eventSnippetID = -1;

		// The first snippet attached as a scene event to this scene's ID wins, and if there is
		// none the ID stays -1.
		for(ISnippet s : Game.getGame().getSnippets())
		{
			if(s.isAttachedSceneEvent() && s.getSceneID() == ID)
			{
				eventSnippetID = s.getID();
				break;
			}
		}
	}

	//-------------------------------------------------------------------------------
	// Thumbnail
	//-------------------------------------------------------------------------------

	/**
	 * The saved thumbnail (scenes/&lt;id&gt;.png), or null when there is none.
	 */
	public BufferedImage getThumbnail()
	{
		// A file that was read is cached, but a missing or unreadable file leaves the cache null,
		// so every later call checks the disk again.
		if(thumbnail == null)
		{
			File f = new File(Locations.getCurrentGameLocation() + Locations.getSceneThumbLocation(ID));

			if(f.exists())
			{
				try
				{
					thumbnail = ImageUtil.readRasterImage(f);
				}
				catch(IOException e)
				{
					// The warning names only the file, without the exception, and null is
					// returned.
					log.warn("Could not read thumbnail " + f);
				}
			}
		}

		return thumbnail;
	}

	public void clearThumbnail()
	{
		thumbnail = null;
	}

	//-------------------------------------------------------------------------------
	// Properties
	//-------------------------------------------------------------------------------

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public int getTileWidth()
	{
		return tileWidth;
	}

	public int getTileHeight()
	{
		return tileHeight;
	}

	public void setTileSize(int tileWidth, int tileHeight)
	{
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
	}

	public int getWidthInTiles()
	{
		// Integer division drops a partial tile, so 650 pixels with 32-pixel tiles gives 20
		// columns. A tile size of 0 or less returns 0 instead of dividing by zero.
		return tileWidth <= 0 ? 0 : width / tileWidth;
	}

	public int getHeightInTiles()
	{
		return tileHeight <= 0 ? 0 : height / tileHeight;
	}

	public int getTileDepth()
	{
		return tileDepth;
	}

	public void setTileDepth(int tileDepth)
	{
		this.tileDepth = tileDepth;
	}

	public int getExtX()
	{
		return extX;
	}

	public int getExtY()
	{
		return extY;
	}

	public int getExtWidth()
	{
		return extWidth;
	}

	public int getExtHeight()
	{
		return extHeight;
	}

	public void setExtended(int extX, int extY, int extWidth, int extHeight)
	{
		this.extX = extX;
		this.extY = extY;
		this.extWidth = extWidth;
		this.extHeight = extHeight;
	}

	public float getXGravity()
	{
		return xGravity;
	}

	public float getYGravity()
	{
		return yGravity;
	}

	public void setGravity(float xGravity, float yGravity)
	{
		this.xGravity = xGravity;
		this.yGravity = yGravity;
	}

	public int getEventSnippetID()
	{
		return eventSnippetID;
	}

	public void setEventSnippetID(int eventSnippetID)
	{
		this.eventSnippetID = eventSnippetID;
	}

	public String getRevision()
	{
		return revision;
	}

	public void setRevision(String revision)
	{
		this.revision = revision;
	}

	public int getSaveCount()
	{
		return saveCount;
	}

	public void setSaveCount(int saveCount)
	{
		this.saveCount = saveCount;
	}

	public Background getColorBackground()
	{
		return colorBackground;
	}

	public void setColorBackground(Background colorBackground)
	{
		this.colorBackground = colorBackground;
	}

	public boolean isRetainsAtlases()
	{
		return retainsAtlases;
	}

	public void setRetainsAtlases(boolean retainsAtlases)
	{
		this.retainsAtlases = retainsAtlases;
	}

	public Collection<Atlas> getAtlases()
	{
		return atlases;
	}

	//-------------------------------------------------------------------------------
	// Contents
	//-------------------------------------------------------------------------------

	/**
	 * Layers by ID (interactive and background layers).
	 */
	public Map<Integer,LayerBase> getLayers()
	{
		return layers;
	}

	/**
	 * The interactive (tile) layers, in layer order.
	 */
	public ArrayList<InteractiveLayer> getInteractiveLayers()
	{
		// A new list is built on each call, so adding to it or removing from it leaves the scene's
		// layers unchanged.
		ArrayList<InteractiveLayer> list = new ArrayList<InteractiveLayer>();

		for(LayerBase l : layers.values())
		{
			if(l instanceof InteractiveLayer)
			{
				list.add((InteractiveLayer) l);
			}
		}

		return list;
	}

	public Map<Integer,ActorInstance> getActors()
	{
		return actors;
	}

	public Map<Integer,CalleraJointDef> getJoints()
	{
		return joints;
	}

	public Map<Integer,Region> getRegions()
	{
		return regions;
	}

	public Map<Integer,TerrainRegion> getTerrainRegions()
	{
		return terrainRegions;
	}

	/**
	 * The scene's behaviors, keyed by behavior ID.
	 */
	public HashMap<Integer,SnippetInstance> getSnippets()
	{
		return snippets;
	}

	//-------------------------------------------------------------------------------
	// Copy
	//-------------------------------------------------------------------------------

	@Override
	public SceneModel copy()
	{
		// The constructor first takes the open game's screen size, and setTo then overwrites it
		// with this scene's size.
		SceneModel s = new SceneModel(ID, name, description);
		s.setTo(this);
		return s;
	}

	/**
	 * Takes over every property; layers, actors and behavior instances are copied, regions and
	 * joints are shared.
	 */
	@Override
	public void setTo(AbstractResource r)
	{
		super.setTo(r);
		SceneModel s = (SceneModel) r;

		width = s.width;
		height = s.height;
		tileWidth = s.tileWidth;
		tileHeight = s.tileHeight;
		tileDepth = s.tileDepth;
		setExtended(s.extX, s.extY, s.extWidth, s.extHeight);
		setGravity(s.xGravity, s.yGravity);
		eventSnippetID = s.eventSnippetID;
		revision = s.revision;
		saveCount = s.saveCount;
		colorBackground = s.colorBackground;
		retainsAtlases = s.retainsAtlases;
		// loaded is copied as well, so a copy of an unloaded scene also reports that it is
		// unloaded.
		loaded = s.loaded;

		layers = new LinkedHashMap<Integer,LayerBase>();

		for(LayerBase l : s.layers.values())
		{
			// InteractiveLayer and BackgroundLayer objects are copied with their own copy(), but
			// any other LayerBase object is put into both scenes as the same instance.
			LayerBase c = l instanceof InteractiveLayer ? ((InteractiveLayer) l).copy() : l instanceof BackgroundLayer ? ((BackgroundLayer) l).copy() : l;
			layers.put(c.getID(), c);
		}

		actors = new LinkedHashMap<Integer,ActorInstance>();

		for(ActorInstance a : s.actors.values())
		{
			actors.put(a.getID(), a.copy());
		}

		// The maps are new, but the joint, region and terrain region objects inside them are the
		// same ones, so editing a region in either scene changes it in both.
		joints = new LinkedHashMap<Integer,CalleraJointDef>(s.joints);
		regions = new LinkedHashMap<Integer,Region>(s.regions);
		terrainRegions = new LinkedHashMap<Integer,TerrainRegion>(s.terrainRegions);

		snippets = new HashMap<Integer,SnippetInstance>();

		for(Map.Entry<Integer,SnippetInstance> e : s.snippets.entrySet())
		{
			// Null instances are kept as null entries rather than skipped, so the copy has the
			// same keys as the source.
			snippets.put(e.getKey(), e.getValue() == null ? null : e.getValue().copy());
		}

		// The atlas set is new but holds the same Atlas objects, and the thumbnail image is shared
		// too.
		atlases = new LinkedHashSet<Atlas>(s.atlases);
		thumbnail = s.thumbnail;
	}
}
