package callera.core.lib.scene;

import java.awt.Color;

import callera.sw.util.gfx.BlendMode;

/**
 * A scene layer holding tiles and actors. Its tile grid is indexed [row][column]; null cells are
 * empty.
 */
public class InteractiveLayer extends LayerStub
{
	private TileData[][] tiles;

	public InteractiveLayer(int ID, String name, int zOrder, int opacity, BlendMode blendMode, float scrollFactorX, float scrollFactorY, boolean visible, boolean locked, Color handleColor, int widthInTiles, int heightInTiles)
	{
		super(ID, name, zOrder, opacity, blendMode, scrollFactorX, scrollFactorY, visible, locked, handleColor);
		tiles = new TileData[Math.max(0, heightInTiles)][Math.max(0, widthInTiles)];
	}

	public int getWidthInTiles()
	{
		return tiles.length == 0 ? 0 : tiles[0].length;
	}

	public int getHeightInTiles()
	{
		return tiles.length;
	}

	/**
	 * The tile at a cell, or null for an empty cell or one outside the grid.
	 */
	public TileData getTileAt(int col, int row)
	{
		if(row < 0 || row >= tiles.length || col < 0 || col >= tiles[row].length)
		{
			return null;
		}

		return tiles[row][col];
	}

	public void setTileAt(int col, int row, TileData t)
	{
		if(row >= 0 && row < tiles.length && col >= 0 && col < tiles[row].length)
		{
			tiles[row][col] = t;
		}
	}

	/**
	 * Changes the grid size, keeping the tiles that still fit.
	 */
	public void resize(int widthInTiles, int heightInTiles)
	{
		TileData[][] t = new TileData[heightInTiles][widthInTiles];

		for(int row = 0; row < Math.min(heightInTiles, tiles.length); row++)
		{
			System.arraycopy(tiles[row], 0, t[row], 0, Math.min(widthInTiles, tiles[row].length));
		}

		tiles = t;
	}

	public InteractiveLayer copy()
	{
		InteractiveLayer l = new InteractiveLayer(getID(), getName(), getZOrder(), getOpacity(), getBlendMode(), getScrollFactorX(), getScrollFactorY(), isVisible(), isLocked(), getHandleColor(), 0, 0);
		l.setOffset(getXOffset(), getYOffset());
		l.tiles = new TileData[tiles.length][];

		for(int row = 0; row < tiles.length; row++)
		{
			l.tiles[row] = tiles[row].clone();
		}

		return l;
	}
}
