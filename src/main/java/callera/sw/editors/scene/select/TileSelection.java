package callera.sw.editors.scene.select;

import java.awt.Image;
import java.awt.Rectangle;

import callera.core.lib.scene.TileData;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableTile;

/**
 * One cell of a tile layer and the tile in it.
 */
public class TileSelection extends Selection
{
	private final TileData data;
	private final Rectangle bounds;

	public TileSelection(TileData data, int col, int row, int tileWidth, int tileHeight)
	{
		this.data = data;
		this.bounds = new Rectangle(col * tileWidth, row * tileHeight, tileWidth, tileHeight);
	}

	public TileData getTileData()
	{
		return data;
	}

	public EditableTile getTile()
	{
		return data.tile;
	}

	public boolean isExplicitAutotileIndex()
	{
		return data.explicitAutotileIndex;
	}

	public void setAutotileIndex(short index)
	{
		data.autotileIndex = index;
	}

	/**
	 * The first frame of the tile (of its autotile variant), or null.
	 */
	public Image getImage()
	{
		EditableAnimation a = data.tile == null ? null : data.tile.getAnimation(data.autotileIndex);
		return a == null ? null : a.getImage(0);
	}

	public Rectangle getRealBounds()
	{
		return bounds;
	}

	@Override
	public Rectangle getBounds()
	{
		return bounds;
	}
}
