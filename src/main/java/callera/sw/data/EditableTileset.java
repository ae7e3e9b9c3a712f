/*
 * Keeps an editable tileset: a grid of tiles stored row-major in one list, framesAcross wide and
 * framesDown tall, plus the images those tiles show at each project scale. Images come from PNG
 * files under "resources": one sheet named by the tileset ID is split into cells, and each
 * animated or autotile tile reads its own file named by tileset ID and tile ID. Grid edits insert,
 * remove or copy whole rows and columns, or swap rectangles of tiles. Each edit that changes the
 * grid width or height calls memoryUsageUpdated, which drops the cached memory estimate and
 * notifies the atlas. Separate flags record whether the tileset still has to be written to disk
 * and to the cache.
 */
package callera.sw.data;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.lib.AbstractResource;
import callera.core.lib.Atlas;
import callera.core.lib.Game;
import callera.core.lib.GraphicResource;
import callera.core.lib.Resource;
import callera.core.lib.io.IOHelper;
import callera.sw.io.read.TilesetReader;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.gfx.ImageUtil;

public final class EditableTileset extends Resource implements GraphicResource 
{	
	private static final Logger log = Logger.getLogger(EditableTileset.class);
	
	/**
	 * Tiles in this tileset in the exact order they appear.
	 */
	private ArrayList<EditableTile> tiles = new ArrayList<EditableTile>();
	
	/**
	 * Images held by this tileset.
	 */
	private ArrayList<Image> images = new ArrayList<Image>();
	
	/**
	 * Grid width in tiles; -1 marks a tileset with no frames, which loadImages skips. The tile at
	 * (col, row) sits at list index row * framesAcross + col.
	 */
	private int framesAcross;
	private int framesDown;
	/**
	 * Tile size in pixels at scale X1; 32 unless the full constructor or a setter sets it.
	 */
	private int tileWidth = 32;
	private int tileHeight = 32;
	
	private int atlasID;
	private boolean readable;
	/**
	 * In-memory size estimate, one entry per Game.Scale; null means it must be recomputed.
	 */
	private long[] atlasMemory;
	
	/**
	 * Guard flags that make repeated load calls do nothing until an unload resets them.
	 */
	private boolean imagesLoaded = false;
	private boolean scaledImagesLoaded = false;
	
	/**
	 * Dirty flags, set together by markAsMustWrite and cleared separately once each write target
	 * is done.
	 */
	private boolean mustWriteToCache = false;
	private boolean mustWriteToDisk = false;
		
	/**
	 * Represents an empty EditableTileset.
	 */
	private EditableTileset()
	{
		// Blank instance that copy() fills through setTo.
		super("", "", Reference.getNullReference());
	}
	
	private EditableTileset(Reference ref, String name, String desc, int framesAcross, int framesDown)
	{
		super(name, desc, ref);
		this.framesAcross = framesAcross;
		this.framesDown = framesDown;
	}
	
	/**
	 * Creates a null EditableTileset without frame dimensions, whose
	 * images count as already loaded.
	 */	
	public EditableTileset(Reference r)
	{
		// The -1 sizes make loadImages return at once, and marking images as loaded stops
		// loadImages() from trying at all.
		this(r, "", "", -1, -1);		
		imagesLoaded = true;
	}
	
	public EditableTileset(Reference ref, String name, String desc, int atlasID, boolean shared, int onlineID, int framesAcross, int framesDown, int tw, int th, boolean readable, Element e)
	{
		this(ref, name, desc, framesAcross, framesDown);
		
		this.tileWidth = tw;
		this.tileHeight = th;
		
		this.readable = readable;
		this.atlasID = atlasID;
		this.shared = shared;
		this.onlineID = onlineID;

		// The reader runs last, so it sees the final tile size, IDs and frame counts set above.
		TilesetReader.load(this, e);
	}
	
	public int getFramesAcross()
	{
		return framesAcross;
	}

	public int getFramesDown()
	{
		return framesDown;
	}
	
	//======================================================
	// Core
	//======================================================

	@Override
	public void setTo(AbstractResource r)
	{
		// Throws ClassCastException if r is any other resource type.
		EditableTileset t = (EditableTileset) r;
		
		setReference(t.getReferenceCopy());
		setName(t.getName());
		
		// New list holding the same Image objects, so the two tilesets do not share the list
		// itself.
		images = new ArrayList<Image>(t.images);
		tiles = new ArrayList<EditableTile>();
		
		tileWidth = t.tileWidth;
		tileHeight = t.tileHeight;
		
		readable = t.readable;
		atlasID = t.atlasID;
		shared = t.shared;
		onlineID = t.onlineID;
		
		setFramesAcross(t.getFramesAcross());
		setFramesDown(t.getFramesDown());
		
		// Each tile is copied and null slots stay null, so every tile keeps its grid position.
		for(EditableTile e : t.tiles)
		{		
			if(e != null)
			{
				tiles.add(e.copy());
			}
			
			else
			{
				 tiles.add(null);
			}
		}
	}
	
	@Override
	public EditableTileset copy()
	{		
		EditableTileset t = new EditableTileset();
		t.setTo(this);
		return t;
	}
		
	private void loadImages(Game.Scale scale)
	{
		if(framesAcross == -1 || framesDown == -1)
		{			
			// Null tileset, nothing to load.
			
			return;
		}
		
		// The sheet file is resources/<ID><scale suffix>.png.
		String tilesetUrl = "resources" + File.separator + getID() + scale.getSuffix() + ".png";
		
		// Expected pixel size of the whole sheet; for example 8 tiles across at 32 px and a scale
		// value of 2 gives 512 px. The cast truncates any fraction.
		int expectedWidth = (int)(framesAcross * tileWidth * scale.value);
		int expectedHeight =  (int)(framesDown * tileHeight * scale.value);
		
		BufferedImage source = ImageUtil.readRasterImageWithFallback(IOHelper.getResource(tilesetUrl), expectedWidth, expectedHeight);
		
		// A sheet of the wrong size is drawn at the origin onto a transparent canvas of the
		// expected size, cropped or padded. This way the split below always yields framesAcross *
		// framesDown cells.
		if(source.getWidth() != expectedWidth || source.getHeight() != expectedHeight)
		{
			log.warn("Tileset " + getName() + " image for scale " + scale.name + " has wrong dimensions. (" + source.getWidth() + ", " + source.getHeight() + "). " + "Expected (" + expectedWidth + ", " + expectedHeight + ").");
			
			BufferedImage temp = source;
			source = new BufferedImage(expectedWidth, expectedHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics g = source.getGraphics();
			g.drawImage(temp, 0, 0, null);
			g.dispose();
		}
		
		BufferedImage[] tilesetImages = ImageUtil.readSpriteSheet(source, framesAcross, framesDown, framesAcross * framesDown);
		
		for(EditableTile tile : tiles)
		{
			EditableAnimation anim = tile.getAnimation();
			
			if(anim.getNumFrames() <= 1 && tile.getAutotileFormat() == null)
			{
				// Single-frame tiles that are not autotiles take their cell from the sheet, chosen
				// by the tile's frame index.
				anim.loadSingleImage(scale, tilesetImages[tile.getFrameIndex()]);
			}
			
			else
			{
				int frames = anim.getNumFrames();
				// Other tiles read resources/<ID>-<tileID><suffix>.png, with all frames in one
				// row. Each frame is autotileAcross by autotileDown tiles. For example, 4 frames
				// of a 3x2 autotile at 32 px and scale 1 give a 384x64 file, split into four 96x64
				// frames.
				String tileUrl = "resources" + File.separator + getID() + "-" + tile.getID() + scale.getSuffix() + ".png";
				int autotileAcross = tile.getAutotileFormat() != null ? tile.getAutotileFormat().tilesAcross : 1;
				int autotileDown = tile.getAutotileFormat() != null ? tile.getAutotileFormat().tilesDown : 1;
				
				BufferedImage tileSource = ImageUtil.readRasterImageWithFallback(IOHelper.getResource(tileUrl), (int)(tileWidth * frames * autotileAcross * scale.value), (int)(tileHeight * autotileDown * scale.value));
				anim.loadImages(scale, ImageUtil.readSpriteSheet(tileSource, frames, 1, frames));
								
				if(tile.getAutotileFormat() != null)
				{
					// Autotile animations are built only after the frames above have been loaded
					// into the animation.
					tile.loadAutotileAnimations();
				}
			}		
		}
	}
	
	@Override
	public void loadImages()
	{
		if(this.imagesLoaded)
		{
			return;
		}
		
		// Base images are always the X1 scale; the other scales go through loadScaledImages.
		loadImages(Game.Scale.X1);
		this.imagesLoaded = true;
	}
	
	@Override
	public void loadScaledImages() 
	{
		if(this.scaledImagesLoaded)
		{
			return;
		}
		
		// Each enabled hi-def scale reads its own sheet and per-tile files.
		for(Game.Scale scale : Game.getGame().projectScales.getEnabledHidefScales())
		{
			loadImages(scale);
		}
		
		// Without any hi-def scales nothing was loaded above, so the animations
		// are flagged directly to keep their state in line with this tileset's flag.
		if(Game.getGame().projectScales.getEnabledHidefScales().isEmpty())
		{
			for(EditableTile tile : tiles)
			{
				tile.getAnimation().scaledImagesLoaded = true;
			}
		}
				
		this.scaledImagesLoaded = true;
	}
	
	@Override
	public void unloadImages()
	{
		// Both flags are cleared, so the next load call reads the files again.
		if(imagesLoaded || scaledImagesLoaded)
		{
			for(EditableTile t : tiles)
			{
				t.getAnimation().unloadImages();
			}
			
			imagesLoaded = false;
			scaledImagesLoaded = false;
		}
	}
	
	@Override
	public void unloadScaledImages()
	{
		if(scaledImagesLoaded)
		{
			for(EditableTile t : tiles)
			{
				t.getAnimation().unloadScaledImages();
			}
			
			scaledImagesLoaded = false;
		}
	}
	
	@Override
	public boolean areImagesLoaded()
	{
		return imagesLoaded;	
	}
	
	@Override
	public boolean areScaledImagesLoaded()
	{
		return scaledImagesLoaded;
	}
	
	@Override
	public void ensureScaledImagesExist(EnumSet<Game.Scale> targetScales)
	{
		// Creates any missing scaled sheet from the X1 source. The loop then does the same for
		// each tile that has its own image file, using the same test as loadImages.
		ImageUtil.rescaleSourceIfMissing("resources" + File.separator + getID(), Game.Scale.X1, targetScales);
		
		for(EditableTile tile : tiles)
		{
			EditableAnimation anim = tile.getAnimation();
			
			if(anim.getNumFrames() <= 1 && tile.getAutotileFormat() == null)
			{
				continue;
			}
			
			ImageUtil.rescaleSourceIfMissing("resources" + File.separator + getID() + "-" + tile.getID(), Game.Scale.X1, targetScales);
		}
	}

	@Override
	public List<File> listFiles()
	{
		ArrayList<File> files = new ArrayList<File>();
		// Lists the expected paths for every enabled scale, whether or not the files exist. The
		// names follow the same scheme as loadImages.
		String root = Locations.getCurrentGameLocation() + "resources" + File.separator;
		
		for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
		{
			files.add(new File(root + getID() + scale.getSuffix() + ".png"));
		}
		
		for(EditableTile tile : tiles)
		{
			EditableAnimation anim = tile.getAnimation();
			
			if(anim.getNumFrames() <= 1 && tile.getAutotileFormat() == null)
			{
				continue;
			}
			
			for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
			{
				files.add(new File(root + getID() + "-" + tile.getID() + scale.getSuffix() + ".png"));
			}
		}
		
		return files;
	}

	/**
	 * Loads the image at the given URL and splits it up into its constituent
	 * tiles, renewing the images of the tiles that are already in the tileset
	 * for every enabled scale.
	 */
	public void reloadImages(String url)
	{
		Game.Scale defaultScale = Game.getGame().defaultProjectScale;
		EnumSet<Game.Scale> scales = Game.getGame().projectScales.getEnabledScales();
		
		try
		{
			BufferedImage source = ImageUtil.readRasterImage(new File(url));
			
			// The new image must match the current grid at the project's default scale; any size
			// change aborts the reimport.
			if(source.getWidth() != framesAcross * tileWidth * defaultScale.value || source.getHeight() != framesDown * tileHeight * defaultScale.value)
			{
				log.error("Can't reimport modified tileset image: tileset size has changed.");
				return;
			}
			
			// One array of cells per enabled scale, split from the default-scale image and scaled
			// to each target.
			EnumMap<Game.Scale, BufferedImage[]> allImages = ImageUtil.readAndScaleSpriteSheet(source, framesAcross, framesDown, framesAcross * framesDown, defaultScale, scales);
			for(Game.Scale scale : scales)
			{
				int frameIndex = 0;
				BufferedImage[] imgs = allImages.get(scale);
				
				for(EditableTile t : tiles)
				{
					// Each tile's frame index is reset to its list position, so sheet order
					// follows list order after reimport. Animated tiles and autotiles get the new
					// index but keep their current images.
					t.setFrameIndex(frameIndex);
					
					if(!t.isAutotile() && t.getAnimation().getNumFrames() <= 1)
					{
						t.getAnimation().loadSingleImage(scale, imgs[frameIndex]);
					}
					
					frameIndex++;
				}
			}
		}				
		
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}
	
	@Override
	public BufferedImage generateThumbnail()
	{
		BufferedImage frame = null;
		// Remembers whether this call did the loading, so the images are unloaded again and the
		// load state is left as it was found.
		boolean unload = !imagesLoaded;
		
		if(!imagesLoaded)
		{
			loadImages();
		}
		
		for(EditableTile tile : tiles)
		{
			if(tile == null)
			{
				continue;
			}
							
			// The thumbnail is the current image of the first tile whose default animation has
			// one; the result is null if no tile qualifies.
			EditableAnimation anim = tile.getDefaultAnimation();
		
			if(anim == null)
			{
				continue;
			}
						
			Image img = anim.getCurrentImage(); 
		
			if(img != null)
			{					
				// The cast assumes animations hold BufferedImage instances.
				frame = (BufferedImage) img;
				break;
			}
		}
		
		if (unload)
		{
			unloadImages();
		}
		
		return frame;
	}
	
	@Override
	public ImageIcon getSmallThumbnail()
	{
		// The icon is loaded on first request and reused after that.
		if(icon == null)
		{
			icon = Loader.loadIcon("res/libraries/tileset.png");	
		}
		
		return icon;
	}
	
	//======================================================
	// System
	//======================================================
			
	public int getNextID()
	{		
		// One more than the highest tile ID; an empty or all-null list gives 0. For example, IDs
		// 0, 3 and 7 give 8.
		int toReturn = -1;
		
		for(int i = 0; i < tiles.size(); i++)
		{
			EditableTile t = tiles.get(i);
			
			if(t != null)
			{
				toReturn = Math.max(t.getID(), toReturn);
			}
		}
		
		toReturn += 1;
		return toReturn;
	}
	
	public EditableTile getFirstTile()
	{
		for(EditableTile t : tiles)
		{
			if(t != null)
			{
				return t;
			}
		}
		
		return null;
	}
	
	public ArrayList<EditableTile> getTiles()
	{
		return tiles;
	}
	
	/**
	 * Linear search by ID; returns the first match, or null if there is none.
	 */
	public EditableTile getTile(int tileID)
	{
		for(EditableTile t : tiles)
		{
			if(t != null && t.getID() == tileID)
			{
				return t;
			}
		}
		
		return null;
	}
		
	/**
	 * Inserts and shifts later tiles without changing framesAcross or framesDown, so the caller
	 * has to keep the grid consistent.
	 */
	public void addTile(EditableTile t, int index)
	{
		tiles.add(index, t);
	}
	
	public void addTile(EditableTile t)
	{
		tiles.add(t);
	}
	
	public boolean removeTile(EditableTile t)
	{
		// Removes the first tile equal to t. Later tiles shift down by one index.
		return tiles.remove(t);	
	}
	
	public EditableTile removeTile(int index)
	{
		return tiles.remove(index);	
	}
	
	/**
	 * Clears a EditableTile that is part of a tileset, but is 
	 * not necessarily being removed from this tileset (i.e. adjusting a value in a
	 * tileset table or pasting empty cells, which are actually empty tiles)
	 */
	public void clearTile(EditableTile t)
	{
		if(t != null && tiles.contains(t))
		{
			// The slot gets a fresh blank tile instead of being removed, so every other tile keeps
			// its grid position.
			tiles.set(tiles.indexOf(t), EditableTile.createBlankTile(this));
		}
	}
	
	public void clearTileAt(int col, int row)
	{
		// The list does the bounds check; an out-of-range cell throws IndexOutOfBoundsException.
		tiles.set( (row * getFramesAcross()) + col, EditableTile.createBlankTile(this));
	}
	
	public int getIndexOf(EditableTile t)
	{
		if(t != null && tiles.contains(t))
		{
			return tiles.indexOf(t);
		}
		
		return -1;
	}
	
	//=== COPYING =========================================
	
	public void copyColumn(int col)
	{
		// A blank column is inserted first, so framesAcross is already one larger below. For
		// example, with 3 columns and col 1 the width becomes 4 and offset is 2. Index 2 gets a
		// copy of index 1, then index 6 gets a copy of index 5.
		this.addColumnAfter(col);
		
		int offset = (col + 1) % this.getFramesAcross();  // + 1 is for the new column
		
		for(int i = 0; i < this.getFramesDown(); i++)
		{
			// Never index past the end of the tile list.
			if(offset < this.tiles.size())
			{
				// The copy takes over the ID of the blank tile it replaces,
				// so no two tiles share an ID.
				
				EditableTile previous = this.tiles.get(offset);
				// offset - 1 is the source column's tile in the same row.
				this.tiles.set(offset, this.tiles.get(offset - 1).copy());
				this.tiles.get(offset).setID(previous.getID());
				offset += this.getFramesAcross();
			}
		}
	}
		
	//=== ADD COLUMN =========================================
	
	public void appendColumnAtEnd()
	{
		// Inserting at the old width puts the new column after the last cell of each row. With 3x2
		// and 6 tiles, the width becomes 4, so tiles are inserted at 3 and then at 7, the end of
		// the list.
		appendColumnImpl(getFramesAcross());
	}
	
	public void addColumnBefore(int col)
	{
		// The modulo keeps the insertion column within the grid.
		appendColumnImpl(col % getFramesAcross());
	}
	
	public void addColumnAfter(int col)
	{
		// The last column takes the append path; without it, (col + 1) % width would wrap to 0 and
		// insert before the first column.
		if(col == getFramesAcross() - 1)
		{
			appendColumnAtEnd();
		}
		else 
		{
			appendColumnImpl((col + 1) % getFramesAcross());
		}
	}
	
	private void appendColumnImpl(int offset)
	{
		// The width is raised before the loop so the stride below uses the new width, which
		// includes the tile just inserted in the previous row.
		setFramesAcross(getFramesAcross() + 1);
		memoryUsageUpdated();
		for(int i = 0; i < this.getFramesDown(); i++)
		{
			// <= allows appending at the list end for the last row.
			if(offset <= this.tiles.size())
			{
				this.tiles.add(offset, EditableTile.createBlankTile(this));
				offset += this.getFramesAcross();
			}
		}
	}
	
	//=== REMOVE COLUMN =========================================
	
	public void removeColumn(int col)
	{
		int offset = col;
		// Starts at the last row and walks upward, so each removal leaves earlier indices
		// unchanged. With 4 columns, 3 rows and col 1, the indices are 9, 5, 1.
		offset += this.getFramesAcross() * (this.getFramesDown() - 1);
		
		for(int i = 0; i < this.getFramesDown(); i++)
		{						
			// Skip offsets past the end of the tile list.
			if(offset < this.tiles.size())
			{
				this.tiles.remove(offset);
			}
				
			offset -= this.getFramesAcross();
		}
		
		this.setFramesAcross(this.getFramesAcross() - 1);
		this.memoryUsageUpdated();
	}
	
	//=== COPY ROW =========================================
	
	public void copyRow(int row)
	{
		// After the blank row is added, offset is its first cell, and offset - framesAcross is the
		// same column in the source row.
		addRowAfter(row);
		
		int offset = this.getFramesAcross() * (row + 1);
		
		for(int i = 0; i < this.getFramesAcross(); i++)
		{
			if(offset < this.tiles.size())
			{
				// The copy takes over the ID of the blank tile it replaces,
				// so no two tiles share an ID.
				
				EditableTile previous = this.tiles.get(offset);
				this.tiles.set(offset, this.tiles.get(offset - this.getFramesAcross()).copy());
				this.tiles.get(offset).setID(previous.getID());
				offset++;
			}
		}
	}
	
	//=== ADD ROW =========================================
	
	public void appendRowAtEnd()
	{		
		// New tiles go at the list end, which is exactly the new last row.
		this.setFramesDown(this.getFramesDown() + 1);
		memoryUsageUpdated();
		
		for(int i = 0; i < this.getFramesAcross(); i++)
		{
			this.tiles.add(EditableTile.createBlankTile(this));
		}
	}
	
	public void addRowBefore(int row)
	{
		// Inserts at the first cell of the row, so the new row takes that row's place.
		appendRowImpl(getFramesAcross() * row);
	}
	
	public void addRowAfter(int row)
	{
		if(row == getFramesDown() - 1)
		{
			appendRowAtEnd();
		}
		else 
		{
			appendRowImpl(getFramesAcross() * (row + 1));
		}
	}
	
	private void appendRowImpl(int offset)
	{
		this.setFramesDown(this.getFramesDown() + 1);
		memoryUsageUpdated();
		
		for(int i = 0; i < this.getFramesAcross(); i++)
		{
			// Consecutive inserts at increasing offsets keep the new row's tiles in order.
			tiles.add(offset, EditableTile.createBlankTile(this));
			offset++;
		}
	}
	
	//=== REMOVE ROW =========================================
	
	public void removeRow(int row)
	{
		// Removes repeatedly at the same offset, because each removal shifts the next tile in that
		// row into it.
		int offset = this.getFramesAcross() * row;
		
		// If the row starts past the end of the list, drop the last row's worth of tiles instead
		if(offset >= this.tiles.size())
		{
			for(int i = 0; i < this.getFramesAcross(); i++)
			{
				this.tiles.remove(this.tiles.size() - 1);
			}
		}	
		
		else
		{
			for(int i = 0; i < this.getFramesAcross(); i++)
			{
				if(offset < this.tiles.size())
				{
					this.tiles.remove(offset);
				}
			}
		}
		
		this.setFramesDown(this.getFramesDown() - 1);
		this.memoryUsageUpdated();
	}
	
	//=== MISC =========================================
	
	public void swapTiles(Rectangle r1, Rectangle r2) 
	{
		// When the two selections overlap along a single axis, only the part of r2
		// that does not overlap r1 is moved into r1, working off a copy of r2 so that
		// no data is overwritten before it has been saved.
		
		int r1xOffset = 0;
		// Offsets into r1 where the moved strip of r2 is written when the two rectangles overlap.
		int r1yOffset = 0;
		Rectangle oldR2 = null;
		
		// Only rectangles of equal size can be swapped; otherwise nothing changes.
		if(!r1.getSize().equals(r2.getSize()))
		{
			return;
		}
		
		if(r1.intersects(r2))
		{			
			// Overlaps are handled only when the rectangles share exactly one of x or y. Identical
			// or diagonally overlapping selections are ignored.
			if((r1.x == r2.x) == (r1.y == r2.y))
			{
				return;
			}
			
			// r2 is about to be modified, so work on a duplicate
			oldR2 = r2;
			r2 = new Rectangle(r2);
			
			if(r1.x == r2.x)
			{
				int dy = (r2.y - r1.y);
				if(dy > 0)
				{
					// For example, r1 = (0,0,1,3) and r2 = (0,1,1,3) give dy = 1, so r2 shrinks to
					// the single row 3. Row 3 lands in row 0, the saved r1 rows go to rows 1 to 3,
					// and the block moves down by one.
					r2.y += (r2.height - dy);
				}
				else
				{
					// If r2 lies above r1, r2 keeps its top rows and the strip goes to the bottom
					// of r1. For r1 = (0,1,1,3) and r2 = (0,0,1,3), row 0 goes to row 3.
					r1yOffset = r2.height - Math.abs(dy);
				}
				
				r2.height = Math.abs(dy);
			}
			
			if(r1.y == r2.y)
			{
				int dx = (r2.x - r1.x);
				if(dx > 0)
				{
					r2.x += (r2.width - dx);
				}
				else
				{
					// Same as the vertical case, along x: when r2 lies left of r1, the strip is
					// written at the right end of r1.
					r1xOffset = r2.width - Math.abs(dx);
				}
				
				r2.width = Math.abs(dx);
			}
		}
		
		// Only swap when both selections lie inside the tileset
		Rectangle tileBounds = new Rectangle(0, 0, getFramesAcross(), getFramesDown());
		// The bounds check uses the shrunk r2, so only the strip that is actually read has to lie
		// inside the grid.
		if(tileBounds.contains(r1) && tileBounds.contains(r2))
		{
			int cols = r1.width;
			int rows = r1.height;
			
			EditableTile[] temp = new EditableTile[r1.width * r1.height];
			int r1index;
			int r2index;
			
			for(int i = 0; i < rows; i++)
			{
				for(int j = 0; j < cols; j++)
				{
					r1index = ((r1.y + i) * this.getFramesAcross()) + r1.x + j;
					// r1's tiles are saved first, because the next loop overwrites them.
					temp[i * cols + j] = this.tiles.get(r1index);
				}
			}
			
			for(int i = 0; i < r2.height; i++)
			{
				for(int j = 0; j < r2.width; j++)
				{
					r1index = ((r1.y + i + r1yOffset) * this.getFramesAcross()) + r1.x + j + r1xOffset;
					r2index = ((r2.y + i) * this.getFramesAcross()) + r2.x + j;
					
					this.tiles.set(r1index, this.tiles.get(r2index));
				}
			}
			
			if(oldR2 != null)
			{
				// The original r2 is restored, so the saved r1 tiles fill the whole r2 area,
				// including the overlap.
				r2 = oldR2;
			}
			
			for(int i = 0; i < rows; i++)
			{
				for(int j = 0; j < cols; j++)
				{
					r2index = ((r2.y + i) * this.getFramesAcross()) + r2.x + j;
					this.tiles.set(r2index, temp[i * cols + j]);
				}
			}
		}
	}
	
	public int getNumTiles()
	{
		return tiles.size();
	}
	
	//=== ADVANCED =========================================
	
	protected void clearAllTiles()
	{
		tiles.clear();
	}

	public void setFramesAcross(int framesAcross) 
	{
		this.framesAcross = framesAcross;
	}

	public void setFramesDown(int framesDown) 
	{
		this.framesDown = framesDown;
	}	
	
	public void setTileWidth(int w) 
	{
		this.tileWidth = w;
	}
	
	public void setTileHeight(int h) 
	{
		this.tileHeight = h;
	}
		
	public int getTileWidth()
	{
		return tileWidth;	
	}
	
	public int getTileHeight()
	{
		return tileHeight;
	}
	
	@Override
	public boolean isReadable()
	{
		return readable;
	}
	
	@Override
	public void setReadable(boolean value)
	{
		this.readable = value;
	}
	
	@Override
	public int getAtlasID()
	{
		return atlasID;	
	}
	
	@Override
	public void setAtlasID(int ID)
	{
		this.atlasID = ID;	
	}
	
	/**
	 * Returns the memory usage of this Tileset, either on disk or in memory after it has been resized.
	 * The in-memory value is cached until memoryUsageUpdated() is called.
	 */
	@Override
	public long[] getMemoryUsage(boolean onDisk)
	{
		if(!onDisk && atlasMemory != null)
		{
			// Only the in-memory estimate is cached; on-disk figures are recomputed on every call.
			return atlasMemory;
		}
		
		if(onDisk)
		{
			ArrayList<Integer> animIDs = new ArrayList<Integer>();
			// The ID list starts with a -1 entry, followed by the IDs of tiles that have their own
			// image files.
			animIDs.add(-1);
			
			for(EditableTile t : getTiles())
			{
				if(t.getAnimation().getNumFrames() <= 1 && !t.isAutotile())
				{
					continue;
					
				}
				
				animIDs.add(t.getID());
			}
			
			int i = 0;
			int[] animIDArray = new int[animIDs.size()];
			for(int animID : animIDs)
			{
				animIDArray[i++] = animID;
			}
			
			return Atlas.loadMemory(this.getID(), animIDArray, onDisk, false);
		}
		
		long memory = 0;
		
		// 4 bytes per pixel; a 32x32 tile uses 4096 bytes, so an 8x4 sheet uses 131072.
		int tileMem = tileWidth * tileHeight * 4;
		
		// First the sheet image
		memory += tileMem * framesAcross * framesDown;
		
		// Then the multiframe animations (single-frame anims
		// just point to the spritesheet image)
		for(EditableTile t : tiles)
		{
			if(t.isAutotile() || t.getAnimation().getNumFrames() > 1)
			{
				// Animated tiles add one tile-sized buffer per frame. An autotile multiplies that
				// by its format's autotileArrayLength, since these do not reuse sheet cells.
				long frameMemory = tileMem * t.getAnimation().getNumFrames();
				
				if(t.isAutotile())
				{
					frameMemory *= t.getAutotileFormat().autotileArrayLength;
				}
				
				memory += frameMemory;
			}
		}
		
		// One entry per Scale, in the order of Game.Scale.values()
		atlasMemory = new long[Game.Scale.values().length];
		
		int i = 0;
		for(Game.Scale scale : Game.Scale.values())
		{
			// The size grows with the square of the scale value because it is an area; a value of
			// 2 gives four times the X1 figure.
			atlasMemory[i++] = (long)(memory * scale.value * scale.value);
		}
		
		return atlasMemory;
	}
	
	@Override
	public void memoryUsageUpdated()
	{
		atlasMemory = null;
		// Also tells this tileset's atlas, so its totals are recomputed as well.
		Game.getGame().getAtlas(this.getAtlasID()).memoryUsageUpdated();
	}
	
	//======================================================
	// Clean Up
	//======================================================
	
	@Override
	public void unload()
	{
		// Drops the images and tiles before the superclass unloads.
		images.clear();
		tiles.clear();		
		super.unload();
	}
	
	//======================================================
	// Save
	//======================================================
	
	// Marks this tileset as needing to be written to disk and to the cache.
	public void markAsMustWrite()
	{
		// Called after edits; disk and cache writers each clear their own flag when they finish.
		mustWriteToDisk = true;
		mustWriteToCache = true;
	}
	
	// Written to disk
	public void markDiskAsClean()
	{
		mustWriteToDisk = false;
	}
	
	public boolean mustWriteToDisk()
	{
		return mustWriteToDisk;
	}
	
	// Written to the cache
	public void markCacheAsClean()
	{
		mustWriteToCache = false;
	}
	
	public boolean mustWriteToCache()
	{
		return mustWriteToCache;
	}
}
