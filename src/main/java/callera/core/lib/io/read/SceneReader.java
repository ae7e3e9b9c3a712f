/*
 * Loads a scene from its two saved files into an existing SceneModel. readHeader empties the
 * model, then fills its properties, layers, joints, regions, actors, behavior instances and
 * atlases from the header XML; readTiles then fills the interactive layers' grids from the binary
 * run-length file. read calls them in that order, and readTiles needs it: it finds layers by ID in
 * the scene's layer map and turns cells into columns with the scene's width in tiles, both set by
 * readHeader.
 */
package callera.core.lib.io.read;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import static callera.core.lib.io.AbstractReader.*;

import org.apache.log4j.Logger;
import org.jbox2d.collision.CircleDef;
import org.jbox2d.collision.PolygonDef;
import org.jbox2d.collision.ShapeDef;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.joints.DistanceJointDef;
import org.jbox2d.dynamics.joints.PrismaticJointDef;
import org.jbox2d.dynamics.joints.RevoluteJointDef;
import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.lib.Atlas;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.actor.ActorInstance;
import callera.core.lib.background.ColorBackground;
import callera.core.lib.background.GradientBackground;
import callera.core.lib.io.IOHelper;
import callera.core.lib.joints.CalleraJointDef;
import callera.core.lib.scene.BackgroundLayer;
import callera.core.lib.scene.InteractiveLayer;
import callera.core.lib.scene.LayerBase;
import callera.core.lib.scene.Region;
import callera.core.lib.scene.SceneModel;
import callera.core.lib.scene.TerrainRegion;
import callera.core.lib.scene.TileData;
import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;
import callera.sw.util.Locations;
import callera.sw.util.gfx.BlendMode;

/**
 * Reads a scene as SceneWriter writes it: the header XML (scenes/&lt;id&gt;.xml) and the run-length
 * tile data (scenes/&lt;id&gt;.scn).
 */
public final class SceneReader
{
	private static final Logger log = Logger.getLogger(SceneReader.class);

	private SceneReader()
	{
	}

	public static void read(Game game, SceneModel scene) throws IOException
	{
		readHeader(game, scene);
		readTiles(game, scene);
	}

	public static void readHeader(Game game, SceneModel scene) throws IOException
	{
		// The model is unloaded first because every section below only puts into or adds to the
		// scene's maps and lists, so it never clears what a previous read left there.
		scene.unload();

		Element root = IOHelper.readXMLFromResource(Locations.getSceneHeaderLocation(scene.getID())).getDocumentElement();

		// A missing name keeps the scene's current one, and a missing tile size or depth gives 32
		// by 32 and 1.
		scene.setName(readString(root, "name", scene.getName()));
		scene.setDescription(readString(root, "desc"));
		scene.setSize(readInt(root, "width"), readInt(root, "height"));
		scene.setTileSize(readInt(root, "tilew", 32), readInt(root, "tileh", 32));
		scene.setTileDepth(readInt(root, "tiled", 1));
		scene.setExtended(readInt(root, "extx"), readInt(root, "exty"), readInt(root, "extwidth"), readInt(root, "extheight"));
		scene.setGravity(readFloat(root, "gravx", 0), readFloat(root, "gravy", 0));
		scene.setEventSnippetID(readInt(root, "eventsnippetid", -1));
		scene.setRevision(readString(root, "revision"));
		scene.setSaveCount(readInt(root, "savecount"));

		// Children are handled by tag in document order, and unknown tags are ignored. Layers are
		// read after setSize above, which their grids depend on.
		for(Element e : IOHelper.children(root))
		{
			String tag = e.getTagName();

			if(tag.equals("layers"))
			{
				readLayers(scene, e);
			}
			else if(tag.equals("joints"))
			{
				for(Element j : IOHelper.children(e))
				{
					CalleraJointDef joint = readJoint(j);

					// readJoint returns null for an unknown joint tag, so such a joint is dropped.
					if(joint != null)
					{
						scene.getJoints().put(joint.ID, joint);
					}
				}
			}
			else if(tag.equals("regions") || tag.equals("terrainRegions"))
			{
				// Both region sections share this branch: readRegion picks the class from each
				// child's own tag, so that tag, not the section, decides which map the region goes
				// into.
				for(Element r : IOHelper.children(e))
				{
					Region region = readRegion(r);

					if(region instanceof TerrainRegion)
					{
						scene.getTerrainRegions().put(region.getID(), (TerrainRegion) region);
					}
					else
					{
						scene.getRegions().put(region.getID(), region);
					}
				}
			}
			else if(tag.equals("actors"))
			{
				for(Element a : IOHelper.children(e))
				{
					ActorInstance actor = readActor(a);
					// A later actor with the same ID replaces an earlier one in the map.
					scene.getActors().put(actor.getID(), actor);
				}
			}
			else if(tag.equals("snippets"))
			{
				// Scene behaviors pass no snippet map, so IDs are used as written, and behaviors
				// the game lacks are skipped inside readSnippets.
				scene.getSnippets().putAll(ActorTypeReader.readSnippets(e, null));
			}
			else if(tag.equals("atlases"))
			{
				scene.setRetainsAtlases(readBool(e, "retainAtlases"));

				// Atlas IDs the game does not know are dropped without a warning.
				for(int ID : readIntArray(e, "members"))
				{
					Atlas a = game.getAtlas(ID);

					if(a != null)
					{
						scene.getAtlases().add(a);
					}
				}
			}
		}
	}

	private static void readLayers(SceneModel scene, Element layers)
	{
		for(Element e : IOHelper.children(layers))
		{
			String tag = e.getTagName();

			// Color and gradient backgrounds set the scene's background and are not layers, so
			// they skip the layer attributes read below.
			if(tag.equals("color-bg"))
			{
				scene.setColorBackground(new ColorBackground(readInt(e, "red", -1), readInt(e, "green", -1), readInt(e, "blue", -1)));
				continue;
			}
			else if(tag.equals("grad-bg"))
			{
				scene.setColorBackground(new GradientBackground(readInt(e, "r1"), readInt(e, "g1"), readInt(e, "b1"), readInt(e, "r2"), readInt(e, "g2"), readInt(e, "b2")));
				continue;
			}

			int ID = readInt(e, "id");
			String name = readString(e, "name");
			int order = readInt(e, "order");
			// Defaults: opacity 100, scroll factors 1, visible true, unlocked.
			int opacity = readInt(e, "opacity", 100);
			BlendMode blend = readBlendMode(readString(e, "blendMode"));
			float sx = readFloat(e, "scrollFactorX", 1);
			float sy = readFloat(e, "scrollFactorY", 1);
			boolean visible = readBool(e, "visible", true);
			boolean locked = readBool(e, "locked");
			LayerBase layer = null;

			if(tag.equals("layer"))
			{
				layer = new InteractiveLayer(ID, name, order, opacity, blend, sx, sy, visible, locked, readColor(readString(e, "color")), scene.getWidthInTiles(), scene.getHeightInTiles());
			}
			else if(tag.equals("background"))
			{
				layer = new BackgroundLayer(ID, name, order, opacity, blend, sx, sy, visible, locked, readInt(e, "rid", -1), readBool(e, "customScrollFactor"));
			}

			// Any other tag leaves layer null, and the element is skipped.
			if(layer != null)
			{
				scene.getLayers().put(ID, layer);
			}
		}
	}

	private static BlendMode readBlendMode(String key)
	{
		for(BlendMode m : BlendMode.values())
		{
			if(m.getKey().equals(key))
			{
				return m;
			}
		}

		// A missing or unknown key gives the Normal mode.
		return BlendMode.Normal;
	}

	/**
	 * "r,g,b"; anything else gives black.
	 */
	private static Color readColor(String s)
	{
		String[] c = s.split(",");

		try
		{
			// For "255,0" the third index throws ArrayIndexOutOfBoundsException; it is caught like
			// NumberFormatException, since both are RuntimeExceptions, and black is returned.
			return new Color(Integer.parseInt(c[0].trim()), Integer.parseInt(c[1].trim()), Integer.parseInt(c[2].trim()));
		}
		catch(RuntimeException ex)
		{
			return Color.BLACK;
		}
	}

	private static CalleraJointDef readJoint(Element e)
	{
		// Names must match the enum constants exactly, such as STICK_JOINT.
		CalleraJointDef.JointType type = CalleraJointDef.JointType.fromName(e.getTagName());
		CalleraJointDef j;

		if(type == CalleraJointDef.JointType.STICK_JOINT)
		{
			DistanceJointDef d = new DistanceJointDef();
			d.dampingRatio = readFloat(e, "damping", 0);
			d.frequencyHz = readFloat(e, "freq", 0);
			j = d;
		}
		else if(type == CalleraJointDef.JointType.HINGE_JOINT)
		{
			RevoluteJointDef r = new RevoluteJointDef();
			r.enableLimit = readBool(e, "limit");
			r.enableMotor = readBool(e, "motor");
			r.lowerAngle = readFloat(e, "lower", 0);
			r.upperAngle = readFloat(e, "upper", 0);
			r.maxMotorTorque = readFloat(e, "torque", 0);
			r.motorSpeed = readFloat(e, "speed", 0);
			j = r;
		}
		else if(type == CalleraJointDef.JointType.SLIDING_JOINT)
		{
			PrismaticJointDef p = new PrismaticJointDef();
			p.enableLimit = readBool(e, "limit");
			p.enableMotor = readBool(e, "motor");
			p.lowerTranslation = readFloat(e, "lower", 0);
			p.upperTranslation = readFloat(e, "upper", 0);
			p.maxMotorForce = readFloat(e, "force", 0);
			p.motorSpeed = readFloat(e, "speed", 0);
			// The sliding axis defaults to (1, 0), the x axis.
			p.localAxis1 = new Vec2(readFloat(e, "x", 1), readFloat(e, "y", 0));
			j = p;
		}
		else
		{
			log.warn("Unknown joint type: " + e.getTagName());
			return null;
		}

		// The common fields are set on whichever definition the branch built.
		j.ID = readInt(e, "id");
		j.name = readString(e, "name");
		j.actor1 = readInt(e, "a1");
		j.actor2 = readInt(e, "a2");
		j.collideConnected = readBool(e, "collide");
		return j;
	}

	/**
	 * A circle has "rad"; a polygon has w, h and "pts" as "n,x,y,..." with the points last to first.
	 */
	private static Region readRegion(Element e)
	{
		ShapeDef shape;

		if(e.hasAttribute("rad"))
		{
			CircleDef c = new CircleDef();
			c.radius = readFloat(e, "rad", 0);
			shape = c;
		}
		else
		{
			PolygonDef p = new PolygonDef();
			String[] pts = readString(e, "pts").split(",");
			// For pts "2,0,0,10,5", n is 2 and the loop adds (10,5) and then (0,0), undoing the
			// last-to-first order. Splitting an empty string still yields one empty part, so n is
			// 0 and no vertex is added.
			int n = pts[0].trim().isEmpty() ? 0 : Integer.parseInt(pts[0].trim());

			for(int i = n - 1; i >= 0; i--)
			{
				p.addVertex(new Vec2(Float.parseFloat(pts[1 + 2 * i]), Float.parseFloat(pts[2 + 2 * i])));
			}

			shape = p;
		}

		// Region colors carry no alpha.
		Color color = new Color(readInt(e, "r"), readInt(e, "g"), readInt(e, "b"));

		if(e.getTagName().equals("terrainRegion"))
		{
			return new TerrainRegion(readInt(e, "id"), readString(e, "name"), readString(e, "type"), shape, readInt(e, "x"), readInt(e, "y"), readFloat(e, "w", 0), readFloat(e, "h", 0), color, readInt(e, "group"));
		}

		return new Region(readInt(e, "id"), readString(e, "name"), readString(e, "type"), shape, readInt(e, "x"), readInt(e, "y"), readFloat(e, "w", 0), readFloat(e, "h", 0), color);
	}

	private static ActorInstance readActor(Element e)
	{
		ActorInstance a = new ActorInstance(readInt(e, "aid"), readString(e, "name"), Reference.createReference(readInt(e, "id", -1)),
				readInt(e, "x"), readInt(e, "y"), readInt(e, "z"), readInt(e, "order"), readFloat(e, "a", 0),
				readFloat(e, "sx", 1), readFloat(e, "sy", 1), readBool(e, "c"));

		for(Element child : IOHelper.children(e))
		{
			if(child.getTagName().equals("snippets"))
			{
				a.getSnippets().putAll(ActorTypeReader.readSnippets(child, null));
			}
		}

		return a;
	}

	/**
	 * The .scn file: one int length per tile layer, then per layer its ID, its order and 8-byte
	 * entries (autotile, tileset ID, tile ID, run length; shorts) filling the grid row by row.
	 */
	public static void readTiles(Game game, SceneModel scene) throws IOException
	{
		// A missing .scn file is not an error, and the layers stay empty.
		File f = new File(Locations.getGameLocation(game) + Locations.getSceneDataLocation(scene.getID()));

		if(!f.exists())
		{
			return;
		}

		ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(f.toPath()));
		// The header has one int per interactive layer the scene now has. If fewer than 4 bytes
		// remain, the loop stops early and later lengths stay 0.
		int numLayers = scene.getInteractiveLayers().size();
		int[] lengths = new int[numLayers];

		for(int i = 0; i < numLayers && buf.remaining() >= 4; i++)
		{
			lengths[i] = buf.getInt();
		}

		int width = scene.getWidthInTiles();

		// Reading stops at the first layer whose length is more than the bytes left.
		for(int i = 0; i < numLayers && buf.remaining() >= lengths[i]; i++)
		{
			// end is taken before the ID and order are read, so the length includes those 8 bytes:
			// an ID, an order and three entries make a length of 8 + 24 = 32. The order int is
			// read and discarded, so a layer's order comes from the header.
			int end = buf.position() + lengths[i];
			int layerID = buf.getInt();
			buf.getInt();

			LayerBase l = scene.getLayers().get(layerID);
			InteractiveLayer layer = l instanceof InteractiveLayer ? (InteractiveLayer) l : null;
			int cell = 0;

			// Only whole 8-byte entries are read, and position(end) below skips any shorter
			// remainder.
			while(buf.position() + 8 <= end)
			{
				short auto = buf.getShort();
				short tilesetID = buf.getShort();
				short tileID = buf.getShort();
				// The run is read unsigned, so 0xFFFF means 65535 cells, not -1.
				int run = buf.getShort() & 0xffff;

				EditableTile tile = null;

				// A tileset or tile ID of -1 marks an empty run; a run whose tileset or tile is
				// not found is also left empty.
				if(tilesetID != -1 && tileID != -1)
				{
					Resource r = game.getResource(tilesetID);
					tile = r instanceof EditableTileset ? ((EditableTileset) r).getTile(tileID) : null;
				}

				// cell advances even when nothing is placed, so later runs stay aligned with the
				// grid.
				for(int k = 0; k < run; k++, cell++)
				{
					if(tile != null && layer != null && width > 0)
					{
						// With a width of 20, cell 45 is column 5, row 2. A negative auto value
						// marks a flagged autotile: -1 becomes 0 and -3 becomes 2, both with true.
						layer.setTileAt(cell % width, cell / width, auto < 0 ? new TileData(tile, (short) (-auto - 1), true) : new TileData(tile, auto, false));
					}
				}
			}

			// Jumping to end starts the next layer at its own boundary even if an entry was cut
			// short.
			buf.position(end);
		}
	}
}
