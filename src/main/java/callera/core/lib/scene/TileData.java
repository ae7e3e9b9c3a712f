package callera.core.lib.scene;

import callera.sw.data.EditableTile;

/**
 * One placed tile of a scene layer: the tile and its autotile sub-image, either worked out from
 * the neighbours or set by hand (explicit).
 */
public class TileData
{
	public EditableTile tile;
	public short autotileIndex;
	public boolean explicitAutotileIndex;

	public TileData(EditableTile tile, short autotileIndex, boolean explicitAutotileIndex)
	{
		this.tile = tile;
		this.autotileIndex = autotileIndex;
		this.explicitAutotileIndex = explicitAutotileIndex;
	}

	public TileData copy()
	{
		return new TileData(tile, autotileIndex, explicitAutotileIndex);
	}

	/**
	 * Equal when they show the same tile (same tileset and tile ID) the same way; runs of equal
	 * tiles are stored once.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof TileData))
		{
			return false;
		}

		TileData t = (TileData) o;

		if(tile == null || t.tile == null)
		{
			return tile == t.tile && autotileIndex == t.autotileIndex && explicitAutotileIndex == t.explicitAutotileIndex;
		}

		return tile.getID() == t.tile.getID() && tile.getParent().getID() == t.tile.getParent().getID()
				&& autotileIndex == t.autotileIndex && explicitAutotileIndex == t.explicitAutotileIndex;
	}

	@Override
	public int hashCode()
	{
		return tile == null ? autotileIndex : (tile.getParent().getID() * 31 + tile.getID()) * 31 + autotileIndex;
	}
}
