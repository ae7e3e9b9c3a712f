package callera.sw.io.read;

import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.engine.shapes.ShapeEntry;
import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.core.lib.Resource;
import callera.core.lib.io.IOHelper;
import callera.core.lib.tile.AutotileFormat;
import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;
import callera.sw.data.TileAnimation;

/**
 * Reads what TilesetWriter writes: <tileset id name desc across down tw th readable atlasID
 * shared oid> with one <tile id collision durations autotile merge metadata/> per cell, in sheet
 * order. Images are read later, by EditableTileset.loadImages.
 */
public class TilesetReader extends ResourceReader
{
	public TilesetReader()
	{
		super("tileset");
	}

	@Override
	public Resource read(Reference ref, String type, String name, Element e, HashMap<Integer, Integer> snippetMap)
	{
		EditableTileset t = new EditableTileset(ref, name, readString(e, "desc"), readInt(e, "atlasID", 0), readBool(e, "shared"), readInt(e, "oid", -1), readInt(e, "across", 0), readInt(e, "down", 0), readInt(e, "tw", 32), readInt(e, "th", 32), readBool(e, "readable"), e);
		return t;
	}

	/**
	 * Fills the tileset's tiles from its element. Without an element (a new tileset) every cell
	 * gets an empty tile.
	 */
	public static void load(EditableTileset t, Element e)
	{
		if(t.getFramesAcross() < 0 || t.getFramesDown() < 0)
		{
			return;
		}

		List<Element> tiles = e == null ? null : IOHelper.children(e);
		int count = e == null ? t.getFramesAcross() * t.getFramesDown() : tiles.size();
		Map<Scale, BufferedImage[]> sheet = new EnumMap<Scale, BufferedImage[]>(Scale.class);
		sheet.put(Scale.X1, new BufferedImage[Math.max(count, t.getFramesAcross() * t.getFramesDown())]);

		for(int i = 0; i < count; i++)
		{
			Element te = e == null ? null : tiles.get(i);
			int id = te == null ? i : readInt(te, "id", i);
			int collision = te == null ? -1 : readInt(te, "collision", -1);
			int format = te == null ? -1 : readInt(te, "autotile", -1);
			AutotileFormat atf = format < 0 ? null : Game.getGame().getAutotileFormat(format);
			int[] durations = te == null ? new int[] {100} : readDurations(te);

			HashMap<Integer, ShapeEntry> shapes = new HashMap<Integer, ShapeEntry>();
			if(collision >= 0 && Game.getGame().getShapeMap().containsKey(collision))
			{
				shapes.put(collision, Game.getGame().getShapeMap().get(collision));
			}

			TileAnimation anim = new TileAnimation(t, id, i, "", shapes, true, false, atf, durations, sheet);
			t.addTile(new EditableTile(t, id, i, anim, collision, te == null ? "" : readString(te, "metadata"), te == null ? null : readIntArray(te, "merge")));
		}
	}
}
