/*
 * Saves an edited scene as an XML header, a binary tile file and an MBS script, and when
 * auto-update is on it sends the binary and MBS files to the game interface server. write runs
 * writeXML, then writeData, then SceneWriterMbs.write; the auto-update step reads back files those
 * calls have just written, so it must come last. The binary file is a table of per-layer byte
 * lengths followed by each interactive layer as run-length encoded 8-byte tile entries. The XML
 * header gathers scene attributes, backgrounds and layers, joints, regions, terrain regions,
 * actors with their snippets, terrain polygons and atlas membership. overwriteAtlases rewrites
 * only the atlases element of an existing header.
 */
package callera.sw.io.write.resource;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.jbox2d.collision.CircleDef;
import org.jbox2d.collision.PolygonDef;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.joints.DistanceJointDef;
import org.jbox2d.dynamics.joints.PrismaticJointDef;
import org.jbox2d.dynamics.joints.RevoluteJointDef;
import org.phys2d.BaseShape;
import org.phys2d.IPoly;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import callera.core.engine.snippet.IVariable;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.lib.Atlas;
import callera.core.lib.Game;
import callera.core.lib.actor.ActorInstance;
import callera.core.lib.background.Background;
import callera.core.lib.background.ColorBackground;
import callera.core.lib.background.GradientBackground;
import callera.core.lib.io.GameAttributeWriter;
import callera.core.lib.io.IOHelper;
import callera.core.lib.joints.CalleraJointDef;
import callera.core.lib.scene.BackgroundLayer;
import callera.core.lib.scene.InteractiveLayer;
import callera.core.lib.scene.LayerBase;
import callera.core.lib.scene.Region;
import callera.core.lib.scene.SceneModel;
import callera.core.lib.scene.SceneTileCombiner;
import callera.core.lib.scene.TerrainRegion;
import callera.core.lib.scene.TileData;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.gamecontroller.GameInterfaceServer;
import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.layerviews.InteractiveLayerView;
import callera.sw.editors.scene.layerviews.LayerView;
import callera.sw.editors.scene.liteview.LiteDesigner;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.select.TileSelection;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.gfx.BlendMode;

/**
 * Writes files having to do with scenes.
 */
public final class SceneWriter 
{
	/**
	 * Private so the class cannot be instantiated; every member is static.
	 */
	private SceneWriter()
	{		
	}
	
	private static final Logger log = Logger.getLogger(SceneWriter.class);

	/**
     * Writes all of the files - XML, Data, MBS script.
     */
	public static void write(EditorSceneModel model, Game game)
	{	
		// The XML header is written before the tile data and the script, and all three are written
		// before the auto-update block reads files back from disk.
		writeXML(model, game);
		writeData(model, game);
		SceneWriterMbs.write(model, game);
		
		//Auto update
		if (Session.instance().isGCIAutoupdateEnabled())
    	{
    		try
			{
		        // Same path writeData used, so the bytes sent are the tile file just written.
		        String url = Locations.getSceneDataLocation(model.getModel().getID());
				File sceneFile = new File(Locations.getGameLocation(game) + url);
				String tilesAssetID = "assets/data/scene-" + model.getModel().getID() + ".scn";
		    	// If this read fails, the catch below skips sending the MBS asset as well, because
		    	// both sends share one try block.
		    	byte[] tileData = Files.readAllBytes(sceneFile.toPath());
				SW.get().getGameInterfaceServer().sendAsset(
						tilesAssetID,
						GameInterfaceServer.AssetType.BINARY,
						tileData
				);
		        url = Locations.getSceneMbsLocation(model.getModel().getID());
			    sceneFile = new File(Locations.getGameLocation(game) + url);
			    String sceneAssetID = "assets/data/scene-" + model.getModel().getID() + ".mbs";
			    byte[] sceneData = Files.readAllBytes(sceneFile.toPath());
				SW.get().getGameInterfaceServer().sendAsset(
					sceneAssetID,
					GameInterfaceServer.AssetType.BINARY,
					sceneData
				);
			}
			catch (IOException e)
			{
				// I/O failures are only logged; the caller is not told that the push to the
				// running game failed.
				log.error(e.getMessage(), e);
			}
    	}
	}

	/**
	 * Builds the file as the layer block from layersToByte followed by one trailing byte, then
	 * writes it to the scene data location. IOException is logged and not rethrown, so a failed
	 * write leaves any previous file as it was, or missing.
	 */
	private static void writeData(EditorSceneModel model, Game game)
	{
		try
		{			
			ByteBuffer layerBuffer = ByteBuffer.wrap(layersToByte(model));
			
			final int LAYER_BYTE_COUNT = layerBuffer.array().length;
			
			// The one-byte fragment section is never filled, so that trailing byte is always zero.
			byte[] fragments = new byte[1];
			ByteBuffer fragBuffer = ByteBuffer.wrap(fragments);
			
			final int FRAGMENT_BYTE_COUNT = 1;

			// Total length is the layer block plus that single byte; e.g. a 72-byte layer block
			// gives a 73-byte file.
			byte[] finalResult = new byte[LAYER_BYTE_COUNT + FRAGMENT_BYTE_COUNT];
			ByteBuffer finalBuffer = ByteBuffer.wrap(finalResult);
			
			finalBuffer.put(layerBuffer.array());
			finalBuffer.put(fragBuffer.array());			
			
			String url = Locations.getSceneDataLocation(model.getModel().getID());		
	        String sceneURL = Locations.getGameLocation(game) + url;
	        
	        // Commons IO creates missing parent directories and replaces any existing file here.
	        FileUtils.writeByteArrayToFile(new File(sceneURL), finalBuffer.array());
		}
		
		catch (IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Lays out a header of numLayers ints, each the byte length of one layer record, followed by
	 * the records in the same order. ByteBuffer writes ints big-endian by default. Example: two
	 * layers of 40 and 24 bytes give an 8-byte header holding 40 and 24, then 64 bytes of records,
	 * 72 bytes in all.
	 */
	private static byte[] layersToByte(EditorSceneModel model)
	{
		int numLayers = model.getNumTileLayers();
		
		int[] layerLengths = new int[numLayers];
		ByteBuffer[] layerData = new ByteBuffer[numLayers];
		int totalLayerByteCount = 0;
		
		int i = 0;		
		// Only interactive layer views fill a slot, and i counts them, so slot order follows
		// getSortedLayers.
		for(LayerView layer: model.getSortedLayers())
		{
			if(layer instanceof InteractiveLayerView == false)
			{
				continue;
			}
			
			layerData[i] = ByteBuffer.wrap(layerToByte(model.getModel(), (InteractiveLayerView) layer));	
			
			int layerSize = layerData[i].array().length;
			layerLengths[i] = layerSize;
			totalLayerByteCount += layerSize;
			
			i++;
		}
		
		// Each length entry is a 4-byte int, hence 4 bytes per layer on top of the record bytes.
		byte[] finalResult = new byte[totalLayerByteCount + (4 * numLayers)];
		ByteBuffer finalBuffer = ByteBuffer.wrap(finalResult);
		
		for(i = 0; i < numLayers; i++)
		{
			finalBuffer.putInt(layerLengths[i]);
		}

		for(i = 0; i < numLayers; i++)
		{
			finalBuffer.put(layerData[i].array());
		}
		
		return finalBuffer.array();
	}
	
	/**
	 * Produces one layer record: the layer ID and z-order as ints, then run-length entries from
	 * tilesToByte while scanning cells row by row. The buffer is sized for the case where every
	 * cell starts a new run (8 header bytes plus 8 per cell), and the result is trimmed to the
	 * bytes actually written.
	 */
	private static byte[] layerToByte(SceneModel scene, InteractiveLayerView layer)
	{
		TileData lastSeen = null;
		
		int runCounter = 0;
		
		int width = scene.getWidthInTiles();
		int height = scene.getHeightInTiles();
		
		final int EXTRA = 8;
		byte[] tileData = new byte[EXTRA + 8 * width * height];
		ByteBuffer tileBuffer = ByteBuffer.wrap(tileData);
		
		tileBuffer.putInt(layer.getID());
		tileBuffer.putInt(layer.getZOrder());
		
		// Seeding lastSeen from cell (0,0) makes the first cell continue a run instead of flushing
		// an empty entry. Trace for a 3x1 row A A B: the first two cells give run 2, then B
		// flushes (A,2), starts run 1, and being the last cell also writes (B,1).
		TileSelection s = layer.getTileAt(0, 0);
		
		if(s != null)
		{
			lastSeen = s.getTileData();
		}
		
		for(int row = 0; row < height; row++)
		{
			for(int col = 0; col < width; col++)
			{
				s = layer.getTileAt(col, row);
				
				TileData currentTile = null;
				
				if(s != null)
				{
					currentTile = s.getTileData();
				}
				
				// Consecutive empty cells extend a run whose tile is null; tilesToByteShort writes
				// these as empty entries.
				if(currentTile == null && lastSeen == null)
				{
					runCounter++;
				}

				else if(currentTile != null && currentTile.equals(lastSeen))
				{
					runCounter++;
					
					// At the final cell no later change will flush the open run, so it is written
					// here, counting this cell.
					if(row + 1 == height && col + 1 == width)
					{
						tileBuffer.put(tilesToByte(currentTile, runCounter));
					}
				}

				else
				{
					// A change of tile, or a switch between empty and filled, flushes the previous
					// run (lastSeen may be null for an empty run) and starts a new run of one
					// cell.
					tileBuffer.put(tilesToByte(lastSeen, runCounter));
					
					runCounter = 1;
					lastSeen = currentTile;
					
					if(row + 1 == height && col + 1 == width)
					{
						tileBuffer.put(tilesToByte(currentTile, runCounter));
					}
				}
			}
		}
		
		// position() marks how far entries were written; only that prefix is copied into the
		// returned array.
		byte[] toCopy = tileBuffer.array();
		int finalSize = tileBuffer.position();
		byte[] finalArray = new byte[finalSize];
		
		for(int i = 0; i < finalSize; i++)
			finalArray[i] = toCopy[i];
		
		return finalArray;
	}

	/**
	 * Each 8-byte entry stores its run length in two bytes, so a run above Short.MAX_VALUE becomes
	 * several entries for the same tile. Example: 70000 gives ceil(70000/32767) = 3 entries with
	 * runs 32767, 32767 and 4466.
	 */
	private static byte[] tilesToByte(TileData tile, int runLength)
	{
		//Runs longer than a short can hold are split into several 8-byte entries.
		if(runLength <= Short.MAX_VALUE)
			return tilesToByteShort(tile, runLength);
		
		byte[] splitRunLengths = new byte[(int)Math.ceil((float)runLength / (float)Short.MAX_VALUE) * 8];
		
		for(int curRun = 0; curRun < splitRunLengths.length; curRun+=8)
		{
			// The last sub-run takes whatever remains after full 32767-cell chunks are subtracted.
			int tilesInSubrun = Math.min(Short.MAX_VALUE, runLength);
			System.arraycopy(tilesToByteShort(tile, tilesInSubrun), 0, splitRunLengths, curRun, 8);
			
			runLength -= Short.MAX_VALUE;
		}		
		
		return splitRunLengths;
	}
	
	/**
	 * Encodes one run as four two-byte fields via FileHelper.intToDoubleByte: autotile index,
	 * tileset (parent) ID, tile ID, run length. An empty run is written as autotile 0, tileset -1
	 * and tile -1.
	 */
	private static byte[] tilesToByteShort(TileData tile, int runLength)
	{
		byte[] RLETile = new byte[8];
		
		if(tile == null)
		{
			RLETile[0] = FileHelper.intToDoubleByte(0)[0];
			RLETile[1] = FileHelper.intToDoubleByte(0)[1];
			
			RLETile[2] = FileHelper.intToDoubleByte(-1)[0];
			RLETile[3] = FileHelper.intToDoubleByte(-1)[1];
			
			RLETile[4] = FileHelper.intToDoubleByte(-1)[0];
			RLETile[5] = FileHelper.intToDoubleByte(-1)[1];
		}
		
		else
		{
			// An explicit autotile index is stored as -index-1, so 0 becomes -1 and 5 becomes -6,
			// keeping it apart from non-negative automatic indices.
			short writeAutotileIndex = tile.explicitAutotileIndex ? (short) (-tile.autotileIndex - 1) : tile.autotileIndex;
			
			RLETile[0] = FileHelper.intToDoubleByte(writeAutotileIndex)[0];
			RLETile[1] = FileHelper.intToDoubleByte(writeAutotileIndex)[1];
			
			RLETile[2] = FileHelper.intToDoubleByte(tile.tile.getParent().getID())[0];
			RLETile[3] = FileHelper.intToDoubleByte(tile.tile.getParent().getID())[1];
			
			RLETile[4] = FileHelper.intToDoubleByte(tile.tile.getID())[0];
			RLETile[5] = FileHelper.intToDoubleByte(tile.tile.getID())[1];
		}
		
		// Callers keep runLength at or below Short.MAX_VALUE, so it fits the two bytes.
		RLETile[6] = FileHelper.intToDoubleByte(runLength)[0];
		RLETile[7] = FileHelper.intToDoubleByte(runLength)[1];

		return RLETile;
	}
	
	/**
	 * Builds the scene header as a DOM tree rooted at a scene element and writes it to the header
	 * location; IOException is logged only. depth is the number of tile layers, and format records
	 * the game's format version.
	 */
	private static void writeXML(EditorSceneModel model, Game game)
	{
		try
		{
			SceneModel sceneModel = model.getModel();

			Document document = FileHelper.newDocument();
	
			Element scene = document.createElement("scene");
			scene.setAttribute("id",     String.valueOf(sceneModel.getID()));
			scene.setAttribute("name",   sceneModel.getName());
			scene.setAttribute("desc",   sceneModel.getDescription());
			scene.setAttribute("type",   "standard");
			
			scene.setAttribute("width",  String.valueOf(model.getWidth()));
			scene.setAttribute("height", String.valueOf(model.getHeight()));
			scene.setAttribute("depth",  String.valueOf(model.getNumTileLayers()));
			
			scene.setAttribute("extx",  		String.valueOf(model.getExtX()));
			scene.setAttribute("exty", 			String.valueOf(model.getExtY()));
			
			scene.setAttribute("extwidth",  	String.valueOf(model.getExtWidth()));
			scene.setAttribute("extheight", 	String.valueOf(model.getExtHeight()));
			
			scene.setAttribute("tilew",  String.valueOf(model.getTileWidth()));
			scene.setAttribute("tileh",  String.valueOf(model.getTileHeight()));		
			scene.setAttribute("tiled",  String.valueOf(sceneModel.getTileDepth()));
		
			scene.setAttribute("gravx",  String.valueOf(model.getModel().getXGravity()));
			scene.setAttribute("gravy",  String.valueOf(model.getModel().getYGravity()));
			
			scene.setAttribute("eventsnippetid", String.valueOf(model.getModel().getEventSnippetID()));
	
			scene.setAttribute("revision",   	 sceneModel.getRevision());
			scene.setAttribute("savecount",  	 String.valueOf(sceneModel.getSaveCount()));
			
			scene.setAttribute("format",  	 	 game.getFormatVersion().toString());
			
			// The scene-level color background is written first inside layers, as color-bg for a
			// solid color or grad-bg for a two-color gradient.
			Element layers = document.createElement("layers");
			Background color = sceneModel.getColorBackground();
	
			if(color != null)
			{
				if(color instanceof ColorBackground)
				{
					Element e = document.createElement("color-bg");
					ColorBackground cb = (ColorBackground) color;
	
					e.setAttribute("red",   String.valueOf(cb.getRed()));
					e.setAttribute("green", String.valueOf(cb.getGreen()));
					e.setAttribute("blue",  String.valueOf(cb.getBlue()));
					
					// An empty color background overwrites the components just set with -1 for
					// red, green and blue.
					if(cb.isEmpty())
					{
						e.setAttribute("red",   String.valueOf(-1));
						e.setAttribute("green", String.valueOf(-1));
						e.setAttribute("blue",  String.valueOf(-1));
					}

					layers.appendChild(e);
				}
				else if(color instanceof GradientBackground)
				{
					Element e = document.createElement("grad-bg");
					GradientBackground gb = (GradientBackground) color;
	
					e.setAttribute("r1",   	String.valueOf(gb.getR1()));
					e.setAttribute("g1", 	String.valueOf(gb.getG1()));
					e.setAttribute("b1",  	String.valueOf(gb.getB1()));
					
					e.setAttribute("r2",   	String.valueOf(gb.getR2()));
					e.setAttribute("g2", 	String.valueOf(gb.getG2()));
					e.setAttribute("b2",  	String.valueOf(gb.getB2()));
					
					layers.appendChild(e);
				}
			}
	
			// Layers are written in reverse sort order, each taking the current value before it is
			// decremented. Example: with 4 sorted layers the written layers get 2, 1, 0 in turn; a
			// skipped background layer takes no number.
			int order = model.getSortedLayers().size() - 2;
	
			for(LayerView lv : model.getReverseSortedLayers())
			{
				LayerBase l = lv.model;
				
				Element e = null;
				
				if(l instanceof InteractiveLayer)
				{
					e = document.createElement("layer");
				}
				
				else if(l instanceof BackgroundLayer)
				{
					Background b = ((BackgroundLayer) l).getBackground();
					
					// Layers whose background is a color or gradient get no element of their own
					// here.
					if(b instanceof ColorBackground || b instanceof GradientBackground)
					{
						continue;
					}
					
					e = document.createElement("background");
				}
				
				e.setAttribute("id",     	String.valueOf(l.getID()));
				e.setAttribute("name",      l.getName());
				e.setAttribute("order", 	String.valueOf(order--));
				e.setAttribute("opacity", 	String.valueOf(l.getOpacity()));
				// A layer without a blend mode is saved with the Normal key.
				e.setAttribute("blendMode", l.getBlendMode() == null ? BlendMode.Normal.getKey() : l.getBlendMode().getKey());
				e.setAttribute("scrollFactorX", String.valueOf(l.getScrollFactorX()));
				e.setAttribute("scrollFactorY", String.valueOf(l.getScrollFactorY()));
				e.setAttribute("visible",	String.valueOf(l.isVisible()));
				e.setAttribute("locked",	String.valueOf(l.isLocked()));
				
				if(l instanceof InteractiveLayer)
				{
					// The interactive layer's handle color is stored as one "r,g,b" string, for
					// example "255,128,0".
					e.setAttribute("color",	
						((InteractiveLayer) l).getHandleColor().getRed() + ","
						+ ((InteractiveLayer) l).getHandleColor().getGreen() + ","
						+ ((InteractiveLayer) l).getHandleColor().getBlue());
				}				
				
				if(l instanceof BackgroundLayer)
				{
					Background b = ((BackgroundLayer) l).getBackground();
					
					// A background layer with no background resource gets rid -1.
					if(b == null)
					{
						e.setAttribute("rid", "-1");
					}
					
					else
					{
						e.setAttribute("rid", String.valueOf(b.getID()));
					}
					
					e.setAttribute("customScrollFactor", String.valueOf(((BackgroundLayer) l).isCustomScrollFactor()));
				}
	
				layers.appendChild(e);
			}
	
			scene.appendChild(layers);
	
			// Joints, regions and terrain regions each go into their own container element, one
			// child per item in model order.
			Element joints = document.createElement("joints");
			
			for(CalleraJointDef j : model.getJoints())
			{
				joints.appendChild(writeJoint(document, j));
			}
			
			scene.appendChild(joints);
			
			Element regions = document.createElement("regions");
			
			for(Region r : model.getRegions())
			{
				regions.appendChild(writeRegion(document, r));
			}
			
			scene.appendChild(regions);
			
			Element terrainRegions = document.createElement("terrainRegions");
			
			for(TerrainRegion r : model.getTerrainRegions())
			{
				terrainRegions.appendChild(writeTerrainRegion(document, r));
			}
			
			scene.appendChild(terrainRegions);
	
			Element actors = document.createElement("actors");
			
			for(ActorSelection s : model.getActors())
			{
				ActorInstance a = s.getActor();
				
				Element ref = document.createElement("actor");
				ref.setAttribute("aid",   	String.valueOf(a.getID()));
				ref.setAttribute("name", 	a.getName());
				ref.setAttribute("x", 	  	String.valueOf(a.getX()));
				ref.setAttribute("y", 	  	String.valueOf(a.getY()));
				// z holds the selection's layer ID rather than a numeric depth.
				ref.setAttribute("z", 	  	String.valueOf(s.getLayerID()));
				ref.setAttribute("order", 	String.valueOf(a.getOrderInLayer()));
				ref.setAttribute("a", 	  	String.valueOf(s.getAngle()));
				ref.setAttribute("c",	  	String.valueOf(a.isCustomized()));
				ref.setAttribute("sx",	  	String.valueOf(s.getScaleX()));
				ref.setAttribute("sy",	  	String.valueOf(s.getScaleY()));
	
				// Only customized actors carry their own snippet list, filtered as actor snippets
				// by passing true.
				if(a.isCustomized())
				{
					ref.appendChild(writeSnippets(document, a.getSnippets(), game, true));
				}
				
				if(a.getActorType() != null)
				{
					ref.setAttribute("group",	  	String.valueOf(a.getActorType().getGroupID()));
				}
				
				else
				{
					// An actor without an actor type is saved with group 3 and a warning giving
					// its position.
					log.warn("Writing out actor with no actor type. Is it a newly created one? (" + s.getX() + "," 
						+ s.getY() + ")");
						
					ref.setAttribute("group",	  	String.valueOf(3));
				}
				
				ref.setAttribute("id",	  	a.getActorReference().toString());
				actors.appendChild(ref);
			}
	
			scene.appendChild(actors);
	
			// Scene snippets are filtered with isActor false, dropping actor-only snippets.
			scene.appendChild(writeSnippets(document, sceneModel.getSnippets(), game, false));
			
			log.debug("Writing terrain.");
			Element terrain = document.createElement("terrain");			
			// Each shape from SceneTileCombiner.processScene is cast to IPoly, so every shape it
			// returns must implement that interface or the cast fails.
			ArrayList<BaseShape> list = SceneTileCombiner.processScene(game, model);
			
			for(BaseShape b : list)
			{
				terrain.appendChild(writePoly(document, (IPoly) b));
			}
			
			scene.appendChild(terrain);
			
			Element atlases = document.createElement("atlases");
			atlases.setAttribute("retainAtlases", String.valueOf(sceneModel.isRetainsAtlases()));
		
			StringBuilder atlasList = new StringBuilder();
			
			// Every atlas ID is followed by a comma, giving for example "3,7," and an empty string
			// when there are no atlases.
			for(Atlas a : sceneModel.getAtlases())
			{
				atlasList.append(a.getAtlasID()).append(",");
			}
			
			atlases.setAttribute("members", atlasList.toString());
			
			scene.appendChild(atlases);
		
			document.appendChild(scene);
	
			String url = Locations.getSceneHeaderLocation(model.getModel().getID());		
	        File sceneFile = new File(Locations.getGameLocation(game) + url);
	        FileHelper.writeXMLToFile(document, sceneFile);
		}
		 
		catch (IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Reads the existing header, takes out its atlases element, moves the root into a fresh
	 * document, appends a new atlases element built from the model and writes the result. The old
	 * element is removed only when exactly one is found. IOException is logged only.
	 */
	public static void overwriteAtlases(SceneModel model, Game game)
	{
		try
		{
			String url = Locations.getSceneHeaderLocation(model.getID());
	
			Document doc = IOHelper.readXMLFromResource(url);
			Element root = doc.getDocumentElement();
			
			Document document = FileHelper.newDocument();
			
			Node atlasNode = null;
			
			NodeList nl = root.getElementsByTagName("atlases");
		
			if(nl.getLength() == 1)
			{
				atlasNode = nl.item(0);
			}
			
			if(atlasNode != null)
			{
				root.removeChild(atlasNode);
			}
			
			// adoptNode moves the root and its subtree into the new document, so elements created
			// by that document can be appended to it.
			root = (Element) document.adoptNode(root);
		
			Element atlases = document.createElement("atlases");
			atlases.setAttribute("retainAtlases", String.valueOf(model.isRetainsAtlases()));
		
			StringBuilder atlasList = new StringBuilder();
			
			for(Atlas a : model.getAtlases())
			{
				atlasList.append(a.getAtlasID()).append(",");
			}
			
			atlases.setAttribute("members", atlasList.toString());
			
			root.appendChild(atlases);
			
			document.appendChild(root);
	
	        // The output path is the game location plus the same relative URL used for reading.
	        File sceneFile = new File(Locations.getGameLocation(game) + url);
	        FileHelper.writeXMLToFile(document, sceneFile);
		}
		 
		catch (IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Builds a snippets element with one child per kept entry; the map key becomes the child's id.
	 * Entries are dropped when the instance or its snippet is null, when the game's snippet list
	 * has no snippet with that ID, or when the snippet is for the other kind of owner. An empty
	 * map yields an empty snippets element.
	 */
	public static Element writeSnippets(Document document, Map<Integer, SnippetInstance> snips, Game game, boolean isActor)
	{
		Element snippets = document.createElement("snippets");
		
		for(Map.Entry<Integer, SnippetInstance> entry : snips.entrySet())
		{
			Integer i = entry.getKey();
			SnippetInstance snip = entry.getValue();

			if(snip == null || snip.getSnippet() == null || game.getSnippetList().get(snip.getSnippet().getID()) == null)
			{
				log.debug("ignoring null snippet");
				continue;
			}

			if (isActor && snip.getSnippet().isScene())
			{
				log.debug("ignoring scene snippet that is linked to actor");
				continue;
			}
			
			if (!isActor && snip.getSnippet().isActor())
			{
				log.debug("ignoring actor snippet that is linked to scene");
				continue;
			}
			
			Element snippet = writeSnippet(document, snip, i);
			snippets.appendChild(snippet);
		}
		return snippets;
	}

	/**
	 * Writes an s element with the slot ID and enabled flag, then one prop per stored value. The
	 * list attribute is 0 for plain values, 1 for lists and 2 for maps; lists and maps become
	 * child elements from GameAttributeWriter with an empty val.
	 */
	private static Element writeSnippet(Document document, SnippetInstance snip, int i)
	{
		Element snippet = document.createElement("s");
		snippet.setAttribute("id", String.valueOf(i));
		snippet.setAttribute("enabled", String.valueOf(snip.isEnabled()));

		
		for(int propID : snip.getValues().keySet() )
		{
			Object obj = snip.getValues().get(propID);
			Element child = document.createElement("prop");
			child.setAttribute("id", String.valueOf(propID));
			// Defaults to plain; it changes only when the variable's declared type and the stored
			// object both match below.
			child.setAttribute("list", "0");
			boolean isList = false;
			boolean isMap = false;
			// A property whose variable is missing from the snippet is written as a plain value.
			IVariable var = snip.getSnippet().getVariables().get(propID);
			
			if (var != null)
			{
				isList = (var.getType() == AttributeType.LIST);
				isMap = (var.getType() == AttributeType.MAP);
			}
			
			if (isMap || isList)
			{
				if (isList && obj instanceof ArrayList)
				{
					child.setAttribute("list", "1");
					ArrayList<Element> elements = GameAttributeWriter.writeList(document, (ArrayList) obj);
					for (Element elt : elements) child.appendChild(elt);
				}
				else if (isMap && obj instanceof ArrayList)
				{
					// Map values are expected as an ArrayList as well, and
					// GameAttributeWriter.writeMap turns it into child elements.
					child.setAttribute("list", "2");
					ArrayList<Element> elements = GameAttributeWriter.writeMap(document, (ArrayList) obj);
					for (Element elt : elements) child.appendChild(elt);
				}
				child.setAttribute("val", "");
			}
			else
			{
				if (obj instanceof Color)
				{
					Color color = (Color) obj;
					// Colors keep their alpha as a fourth component, for example opaque red is
					// "255,0,0,255".
					child.setAttribute("val", color.getRed()+","+color.getGreen()+","+color.getBlue()+","+color.getAlpha());
				}
				else
				{
					// Other values use String.valueOf, so a null value is written as the text
					// "null".
					child.setAttribute("val", String.valueOf(obj));
				}
			}
			snippet.appendChild(child);


		}
		return snippet;
	}

	/**
	 * Writes a terrain polygon as a p element whose x and y are its minimum corner and whose pts
	 * are relative to that corner. Example: vertices (10,20), (30,20), (30,40) give x=10.0, y=20.0
	 * and pts "3,20.0,20.0,20.0,0.0,0.0,0.0".
	 */
	private static Element writePoly(Document document, IPoly p)
	{
		Element shape = document.createElement("p");
		
		Vec2 min = getMinXY(p);
		
		shape.setAttribute("x", String.valueOf(min.x));
		shape.setAttribute("y", String.valueOf(min.y));
		
		// Moves the vertices themselves, so the polygon is left shifted after it is written.
		translate(p, -min.x, -min.y);
		shape.setAttribute("pts", pointsToString(p.getVertices()));

		return shape;
	}
	
	/**
	 * Returns the smallest x and smallest y over all vertices, which may come from different
	 * vertices. With no vertices both stay Float.MAX_VALUE.
	 */
	public static Vec2 getMinXY(IPoly p)
	{
		Vec2 result = new Vec2();
		
		float minX = Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		
		Vec2[] vertices = p.getVertices();
		
		for(Vec2 v : vertices)
		{
			minX = Math.min(v.x, minX);
			minY = Math.min(v.y, minY);
		}
		
		result.x = minX;
		result.y = minY;
		
		return result;
	}

	/**
	 * Adds dx and dy to every vertex in place; nothing is copied.
	 */
	private static void translate(IPoly p, float dx, float dy)
	{
		Vec2[] v = p.getVertices();
		
		for(int i = 0; i < v.length; i++)
		{
			v[i].x += dx;
			v[i].y += dy;
		}
	}

	/**
	 * Names the element after the joint type enum and writes the shared attributes; collide is
	 * always written as "false". The three subtype checks are separate ifs, each adding its own
	 * limit, motor and axis fields.
	 */
	private static Element writeJoint(Document d, CalleraJointDef j)
	{
		Element e = d.createElement(j.type.name());
		e.setAttribute("id",	 String.valueOf(j.ID));
		e.setAttribute("name",	 j.name);
		e.setAttribute("a1",	 String.valueOf(j.actor1));	
		e.setAttribute("a2",	 String.valueOf(j.actor2));
		e.setAttribute("collide", "false"); 
		
		if (j instanceof DistanceJointDef) 
		{		
			DistanceJointDef stick = (DistanceJointDef) j;
			
			e.setAttribute("damping", String.valueOf(stick.dampingRatio));
			e.setAttribute("freq", String.valueOf(stick.frequencyHz));
		}
		
		if (j instanceof RevoluteJointDef) 
		{		
			RevoluteJointDef hinge = (RevoluteJointDef) j;
			
			e.setAttribute("limit", String.valueOf(hinge.enableLimit));
			e.setAttribute("motor", String.valueOf(hinge.enableMotor));
			e.setAttribute("lower", String.valueOf(hinge.lowerAngle));
			e.setAttribute("upper", String.valueOf(hinge.upperAngle));
			e.setAttribute("torque", String.valueOf(hinge.maxMotorTorque));
			e.setAttribute("speed", String.valueOf(hinge.motorSpeed));			
		}	
		
		if (j instanceof PrismaticJointDef) 
		{
			PrismaticJointDef slide = (PrismaticJointDef) j;
			
			e.setAttribute("limit", String.valueOf(slide.enableLimit));
			e.setAttribute("motor", String.valueOf(slide.enableMotor));
			e.setAttribute("lower", String.valueOf(slide.lowerTranslation));
			e.setAttribute("upper", String.valueOf(slide.upperTranslation));
			e.setAttribute("force", String.valueOf(slide.maxMotorForce));
			e.setAttribute("speed", String.valueOf(slide.motorSpeed));
			
			e.setAttribute("x", String.valueOf(slide.localAxis1.x));
			e.setAttribute("y", String.valueOf(slide.localAxis1.y));
		}		
		
		return e;
	}
	
	/**
	 * Circle shapes force type "circle" and store only the radius; any other shape is cast to
	 * PolygonDef and stores width, height and vertex points. The color goes in separate r, g, b
	 * attributes.
	 */
	private static Element writeRegion(Document d, Region r)
	{
		Element e = d.createElement("region");
		
		String type = r.getType();
		
		if(r.getShape() instanceof CircleDef)
		{
			type = "circle";
			e.setAttribute("rad", String.valueOf(((CircleDef) r.getShape()).radius));
		}
		
		else
		{
			e.setAttribute("w",   String.valueOf(r.getWidth()));
			e.setAttribute("h",   String.valueOf(r.getHeight()));
	
			PolygonDef p = (PolygonDef) r.getShape();
			e.setAttribute("pts", pointsToString(p.getVertexArray()));
		}
		
		e.setAttribute("id", String.valueOf(r.getID()));
		e.setAttribute("name", r.getName());
		e.setAttribute("type", type);
		
		e.setAttribute("r", String.valueOf(r.getColor().getRed()));
		e.setAttribute("g", String.valueOf(r.getColor().getGreen()));
		e.setAttribute("b", String.valueOf(r.getColor().getBlue()));
				
		e.setAttribute("x", String.valueOf(r.getX()));
		e.setAttribute("y", String.valueOf(r.getY()));		
		
		return e;
	}
	
	/**
	 * Same layout as writeRegion, plus the terrain region's group ID.
	 */
	private static Element writeTerrainRegion(Document d, TerrainRegion r)
	{
		Element e = d.createElement("terrainRegion");
		
		String type = r.getType();
		
		if(r.getShape() instanceof CircleDef)
		{
			type = "circle";
			e.setAttribute("rad", String.valueOf(((CircleDef) r.getShape()).radius));
		}
		
		else
		{
			e.setAttribute("w",   String.valueOf(r.getWidth()));
			e.setAttribute("h",   String.valueOf(r.getHeight()));
	
			PolygonDef p = (PolygonDef) r.getShape();
			e.setAttribute("pts", pointsToString(p.getVertexArray()));
		}
		
		e.setAttribute("id", String.valueOf(r.getID()));
		e.setAttribute("name", r.getName());
		e.setAttribute("group", String.valueOf(r.getGroupID()));
		e.setAttribute("type", type);
		
		e.setAttribute("r", String.valueOf(r.getColor().getRed()));
		e.setAttribute("g", String.valueOf(r.getColor().getGreen()));
		e.setAttribute("b", String.valueOf(r.getColor().getBlue()));
				
		e.setAttribute("x", String.valueOf(r.getX()));
		e.setAttribute("y", String.valueOf(r.getY()));		
		
		return e;
	}	

	/**
	 * Writes the vertex count, then x,y pairs from the last vertex to the first; for example two
	 * vertices (0,0) and (1,2) give "2,1.0,2.0,0.0,0.0". An empty array gives "0,".
	 */
	private static String pointsToString(Vec2[] li)
	{
		StringBuilder points = new StringBuilder();
		points.append(li.length).append(",");

		for(int i = li.length - 1; i >= 0; i--)
		{
			points.append(li[i].x).append(",").append(li[i].y);

			if(i > 0)
			{
				points.append(",");
			}
		}

		return points.toString();
	}
	
	/**
	 * Saves the designer's thumbnail to the scene's thumbnail path, then clears the thumbnail
	 * cached on the scene model.
	 */
	public static void saveThumbnailToDisk(Game game, Designer c)
	{
		String sceneURL = Locations.getGameLocation(game) + Locations.getSceneThumbLocation(c.getModel().getModel().getID());
		
		c.captureThumbnail(sceneURL);
		c.getModel().getModel().clearThumbnail();
	}
	
	/**
	 * Same steps as the Designer overload, for the lite designer.
	 */
	public static void saveThumbnailToDisk(Game game, LiteDesigner c)
	{
		String sceneURL = Locations.getGameLocation(game) + Locations.getSceneThumbLocation(c.getModel().getModel().getID());
		
		c.captureThumbnail(sceneURL);
		c.getModel().getModel().clearThumbnail();
	}
}
