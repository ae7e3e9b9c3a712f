/*
 * Serializes a tileset to its XML element and, when the tileset is flagged for disk writing,
 * renders its images. write first fills the tile list and numbers each tile, because writeImages
 * later places each sheet tile by that number. Each scale is tried in turn, and the scales that
 * produced a file go to the inherited rescale, so the other enabled scales are remade from X1 for
 * the sheet and for each strip.
 */
package callera.sw.io.write.resource;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.lib.Game.Scale;
import callera.core.lib.Resource;
import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;
import callera.sw.data.Frame;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;

/**
 * Writes the element TilesetReader reads. Tiles are numbered in sheet order, so a tile's frame
 * index is its place in the grid. A tileset marked must-write also gets its sheet
 * (resources/<ID><suffix>.png, from the single-frame tiles) and the strips of its animated and
 * autotile tiles written, for every scale whose images are loaded; the other enabled scales are
 * remade from X1.
 */
public class TilesetWriter extends ResourceWriter
{
	public TilesetWriter()
	{
		super("tileset", EditableTileset.class);
	}

	@Override
	public Element write(Resource r, Document doc) throws IOException
	{
		EditableTileset t = (EditableTileset) r;
		Element e = begin(t, doc);
		e.setAttribute("across", String.valueOf(t.getFramesAcross()));
		e.setAttribute("down", String.valueOf(t.getFramesDown()));
		e.setAttribute("tw", String.valueOf(t.getTileWidth()));
		e.setAttribute("th", String.valueOf(t.getTileHeight()));
		e.setAttribute("readable", String.valueOf(t.isReadable()));
		e.setAttribute("atlasID", String.valueOf(t.getAtlasID()));

		ArrayList<EditableTile> tiles = t.getTiles();
		for(int i = 0; i < tiles.size(); i++)
		{
			EditableTile tile = tiles.get(i);
			// A null slot is replaced in the tileset's own list with a blank tile, so the written
			// elements, the image pass and the list keep the same tile count.
			if(tile == null)
			{
				tile = EditableTile.createBlankTile(t);
				tiles.set(i, tile);
			}
			// The index is the tile's place in the list: on a sheet 8 across, tile 10 lands at
			// column 2, row 1 in writeImages.
			tile.setFrameIndex(i);

			Element te = doc.createElement("tile");
			te.setAttribute("id", String.valueOf(tile.getID()));
			te.setAttribute("collision", String.valueOf(tile.getCollisionID()));
			// A tile with no animation frames is written with a single duration of 100, so the
			// attribute always holds at least one value.
			te.setAttribute("durations", join(tile.getAnimation().getNumFrames() > 0 ? tile.getAnimation().getDurations() : new int[] {100}));
			// -1 marks a tile that is not an autotile.
			te.setAttribute("autotile", String.valueOf(tile.isAutotile() ? tile.getAutotileFormat().id : -1));
			te.setAttribute("merge", join(tile.getMergeIDs()));
			te.setAttribute("metadata", tile.getMetadata());
			e.appendChild(te);
		}

		if(t.mustWriteToDisk())
		{
			EnumSet<Scale> written = EnumSet.noneOf(Scale.class);
			for(Scale scale : Scale.values())
			{
				if(writeImages(t, scale))
				{
					written.add(scale);
				}
			}
			rescale(String.valueOf(t.getID()), written);
			for(EditableTile tile : tiles)
			{
				// Uses the same test as writeImages, since only animated or autotile tiles get a
				// strip file of their own.
				if(tile.getAnimation().getNumFrames() > 1 || tile.isAutotile())
				{
					rescale(t.getID() + "-" + tile.getID(), written);
				}
			}
			t.markDiskAsClean();
		}

		return e;
	}

	private static boolean writeImages(EditableTileset t, Scale scale) throws IOException
	{
		// Tile size in pixels at this scale, truncated: 32 wide at a scale value of 1.5 gives 48.
		int tw = (int) (t.getTileWidth() * scale.value);
		int th = (int) (t.getTileHeight() * scale.value);
		// Math.max(1, ...) keeps the image at least 1x1 for an empty grid, since BufferedImage
		// rejects zero sizes.
		BufferedImage sheet = new BufferedImage(Math.max(1, t.getFramesAcross() * tw), Math.max(1, t.getFramesDown() * th), BufferedImage.TYPE_INT_ARGB);
		boolean any = false;
		String folder = Locations.getPath(Locations.getCurrentGameLocation(), "resources");

		for(EditableTile tile : t.getTiles())
		{
			ArrayList<Frame> frames = tile.getAnimation().getFrames(scale);
			if(frames == null || frames.isEmpty())
			{
				continue;
			}

			// Writes a strip frames.size() across by 1 down. It counts towards any only when
			// writeStrip actually wrote it.
			if(tile.getAnimation().getNumFrames() > 1 || tile.isAutotile())
			{
				any |= writeStrip(frames, frames.size(), 1, folder + t.getID() + "-" + tile.getID() + scale.getSuffix() + ".png");
				continue;
			}

			Image img = frames.get(0).getImage();
			if(img != null)
			{
				any = true;
				int i = tile.getFrameIndex();
				sheet.getGraphics().drawImage(img, (i % t.getFramesAcross()) * tw, (i / t.getFramesAcross()) * th, null);
			}
		}

		// The sheet is written only when some tile had an image at this scale, and the same flag
		// tells write whether this scale was written.
		if(any)
		{
			FileHelper.writeToPNG(folder + t.getID() + scale.getSuffix() + ".png", sheet);
		}
		return any;
	}
}
