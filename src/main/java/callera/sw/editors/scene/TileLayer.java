/*
 * Stores one scene layer's tiles as a grid of rows indexed [y][x] in tile units, with empty cells
 * held as null. Callers place, remove and query tiles by cell, or collect the tiles whose pixel
 * bounds touch a rectangle. Placing or replacing an autotile recomputes the 3x3 block around that
 * cell. Each autotile there picks its index from a bit mask of the neighbours it cannot merge
 * with.
 */
package callera.sw.editors.scene;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import callera.core.lib.scene.SceneModel;
import callera.sw.data.EditableTile;
import callera.sw.editors.scene.select.GroupSelection;
import callera.sw.editors.scene.select.TileSelection;

final class TileLayer
{
	private final SceneModel parent;
	private final ArrayList<ArrayList<TileSelection>> tileData;
	
	public TileLayer(SceneModel parent, int width, int height)
	{
		this.parent = parent;
		tileData = new ArrayList<ArrayList<TileSelection>>(height);
		
		// Width and height arrive in pixels and are divided down to tile counts, dropping any
		// remainder: 100 px with 32 px tiles gives 3 columns.
		width /= parent.getTileWidth();
		height /= parent.getTileHeight();
		
		for(int i = 0; i < height; ++i)
		{
			ArrayList<TileSelection> newRow = new ArrayList<TileSelection>(width);
			
			for(int k = 0; k < width; ++k)
			{
				newRow.add(null);
			}
			
			tileData.add(newRow);
		}
	}
	
	/**
	 * Pads the pixel rectangle out to tile cells and scans each cell. It keeps only tiles whose
	 * real bounds intersect the original rectangle, adds them to the given selection and returns
	 * it.
	 */
	public GroupSelection getTilesInRegion(GroupSelection toReturn, Rectangle r)
	{
		Rectangle region = new Rectangle(r);
		region.x /= parent.getTileWidth();
		region.y /= parent.getTileHeight();
		
		//Make sure we get any other tiles that may clip into us
		region.width = (int)Math.ceil(((double)region.width) / ((double)parent.getTileWidth())) + 1;
		region.height = (int)Math.ceil(((double)region.height) / ((double)parent.getTileHeight())) + 1;
		// With 32x32 tiles and r = (40,70,50,20), x=1, y=2, width=3 and height=2; this moves back
		// one cell to (0,1) and grows to 4x3. Cells outside the grid come back null from
		// getTileAt.
		region.x = Math.max(0, region.x - 1);
		region.y = Math.max(0, region.y - 1);
		region.width++;
		region.height++;
		
		ArrayList<TileSelection> tiles = new ArrayList<TileSelection>(region.width * region.height);
		for(int x = region.x; x < region.x + region.width; ++x)
		{
			for(int y = region.y; y < region.y + region.height; ++y)
			{
				TileSelection tile = getTileAt(x, y);
				if(tile != null && r.intersects(tile.getRealBounds()))
				{
					tiles.add(tile);
				}
			}
		}
		
		toReturn.addObjects(tiles);
		return toReturn;
	}
	
	public GroupSelection getTilesInRegion(Rectangle region)
	{
		return getTilesInRegion(new GroupSelection(), region);
	}
	
	public void updateAutotilesNear(int xc, int yc)
	{
		for(int y = yc - 1; y <= (yc + 1); ++y)
		{
			for(int x = xc - 1; x <= (xc + 1); ++x)
			{
				if(checkBounds(x, y)) updateAutotile(x, y);
			}
		}
	}
	
	/**
	 * Maps flag bits to neighbour offsets: 1, 2, 4 and 8 are the diagonals, and 16, 32, 64 and 128
	 * are left, up, right and down.
	 */
	private static final HashMap<Short, Point> autotileFlagPointMap = new LinkedHashMap<Short, Point>();
	static
	{
		autotileFlagPointMap.put((short)1, new Point(-1, -1));
		autotileFlagPointMap.put((short)2, new Point(1, -1));
		autotileFlagPointMap.put((short)4, new Point(1, 1));
		autotileFlagPointMap.put((short)8, new Point(-1, 1));
		autotileFlagPointMap.put((short)16, new Point(-1, 0));
		autotileFlagPointMap.put((short)32, new Point(0, -1));
		autotileFlagPointMap.put((short)64, new Point(1, 0));
		autotileFlagPointMap.put((short)128, new Point(0, 1));
	}
	
	
	/**
	 * Sets a bit for each in-bounds neighbour that is empty or cannot merge, and skips neighbours
	 * outside the grid, so edges count as merging. If only the right column is empty, flags =
	 * 2|64|4 = 70.
	 */
	public void updateAutotile(int x, int y)
	{
		TileSelection tileSelection = getTileAt(x, y);
		if(tileSelection == null || tileSelection.getTile() == null) return;
		
		EditableTile editable = tileSelection.getTile();
		if(!editable.isAutotile() || tileSelection.isExplicitAutotileIndex()) return;
		
		short autotileFlags = 0;
		for(Map.Entry<Short, Point> flag : autotileFlagPointMap.entrySet())
		{
			int col = x + flag.getValue().x;
			int row = y + flag.getValue().y;
			
			if(!checkBounds(col, row)) continue;
			
			TileSelection otherSelection = getTileAt(col, row);
			if(otherSelection != null && otherSelection.getTile() != null && autotileCanMerge(editable, otherSelection.getTile()))
			{
				continue;
			}
			
			autotileFlags |= flag.getKey();
		}
		
		tileSelection.setAutotileIndex(editable.getAutotileIndex(autotileFlags));
	}
	
	/**
	 * Requires the same parent ID and either the same tile ID or the first tile listing the other
	 * as mergeable; the second test is one-way.
	 */
	public boolean autotileCanMerge(EditableTile tile, EditableTile other)
	{
		return tile.getParent().getID() == other.getParent().getID()
		&&
		(
			tile.getID() == other.getID()
			|| tile.canMerge(other.getID())
		);
	}
	
	
	public TileSelection getTileAt(int x, int y)
	{
		if(checkBounds(x, y)) return tileData.get(y).get(x);
		else return null;
	}
	
	public void setTileAt(TileSelection tile, int x, int y)
	{
		if(checkBounds(x, y))
		{
			// The old tile is read before being overwritten, so removing an autotile also
			// refreshes its neighbours.
			TileSelection old = getRow(y).get(x);
			
			//If either tile is an autotile, we need to recompute autotiles
			boolean updateAutotile = 
			(old != null && old.getTile() != null && old.getTile().isAutotile())
			|| (tile != null && tile.getTile() != null && tile.getTile().isAutotile())
			;
			
			getRow(y).set(x, tile);
			
			if(updateAutotile) updateAutotilesNear(x, y);
		}
	}
	
	public void deleteTileAt(int x, int y)
	{
		if(checkBounds(x, y)) setTileAt(null, x, y);
	}
	
	private ArrayList<TileSelection> getRow(int row)
	{
		return tileData.get(row);
	}
	
	/**
	 * Bounds come from the parent's tile counts, not the list sizes, so the lists must be resized
	 * whenever those counts change.
	 */
	private boolean checkBounds(int x, int y)
	{
		return x >= 0 && y >= 0 && x < parent.getWidthInTiles() && y < parent.getHeightInTiles();
	}
	
	public void insertColumn(int amount)
	{
		int heightInTiles = parent.getHeightInTiles();
		for(int y = 0; y < heightInTiles; ++y)
		{
			for(int i = 0; i < amount; ++i)
			{
				tileData.get(y).add(null);
			}
		}
	}
	
	public void insertRow(int amount)
	{
		int widthInTiles = parent.getWidthInTiles();
		
		for(int i = 0; i < amount; ++i)
		{
			ArrayList<TileSelection> newRow = new ArrayList<TileSelection>(widthInTiles);
			
			for(int k = 0; k < widthInTiles; ++k)
			{
				newRow.add(null);
			}
			
			tileData.add(newRow);
		}
	}
	
	/**
	 * Removing at one index repeatedly deletes columns col to col+amount-1, since later cells
	 * shift left after each removal.
	 */
	public void deleteColumn(int col, int amount)
	{
		int heightInTiles = parent.getHeightInTiles();
		for(int y = 0; y < heightInTiles; ++y)
		{
			for(int i = 0; i < amount; ++i)
			{
				tileData.get(y).remove(col);
			}
		}
	}
	
	public void deleteRow(int row, int amount)
	{
		for(int i = 0; i < amount; ++i)
		{
			tileData.remove(row);
		}
	}
}
