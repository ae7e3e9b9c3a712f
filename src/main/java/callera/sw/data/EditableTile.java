package callera.sw.data;

import java.io.Serializable;
import java.util.Arrays;

import callera.core.lib.tile.AutotileFormat;

/**
 * One cell of a tileset: its ID, its place in the sheet (frame index), its animation, its
 * collision shape (an ID in the game's shape map, -1 for none), free text metadata and the IDs
 * of other tiles it merges with when autotiling.
 */
@SuppressWarnings("serial")
public class EditableTile implements Serializable
{
	private EditableTileset parent;
	private int ID;
	private int frameIndex;
	private TileAnimation anim;
	private TileAnimation[] autotileAnims;
	private int collisionID;
	private String metadata;
	private int[] mergeIDs;

	public EditableTile(EditableTileset parent, int ID, int frameIndex, TileAnimation anim, int collisionID, String metadata, int[] mergeIDs)
	{
		this.parent = parent;
		this.ID = ID;
		this.frameIndex = frameIndex;
		this.anim = anim;
		this.collisionID = collisionID;
		this.metadata = metadata == null ? "" : metadata;
		this.mergeIDs = mergeIDs == null ? new int[0] : mergeIDs;
	}

	/**
	 * An empty tile with the tileset's next free ID and no image of its own.
	 */
	public static EditableTile createBlankTile(EditableTileset parent)
	{
		int id = parent.getNextID();
		return new EditableTile(parent, id, 0, new TileAnimation(parent, id), -1, "", null);
	}

	public EditableTile copy()
	{
		EditableTile t = new EditableTile(parent, ID, frameIndex, anim.copy(), collisionID, metadata, mergeIDs.clone());
		if(t.isAutotile() && autotileAnims != null)
		{
			t.loadAutotileAnimations();
		}
		return t;
	}

	public void loadAutotileAnimations()
	{
		if(isAutotile() && anim.getNumFrames() > 0 && anim.getFrames(callera.core.lib.Game.Scale.X1).get(0).getImage() != null)
		{
			autotileAnims = anim.createAutotileAnimations(getAutotileFormat());
		}
	}

	/**
	 * The animation to show for an autotile index, or the tile's own animation.
	 */
	public EditableAnimation getAnimation(int autotileIndex)
	{
		if(autotileAnims != null && autotileIndex >= 0 && autotileIndex < autotileAnims.length)
		{
			return autotileAnims[autotileIndex];
		}
		return anim;
	}

	/**
	 * The autotile index for a set of neighbour flags (one bit per unmatched neighbour).
	 */
	public short getAutotileIndex(short flags)
	{
		return isAutotile() ? (short) getAutotileFormat().animIndex[flags & 0xff] : 0;
	}

	public boolean canMerge(int otherID)
	{
		for(int id : mergeIDs)
		{
			if(id == otherID)
			{
				return true;
			}
		}
		return false;
	}

	public int[] getMergeIDs()
	{
		return mergeIDs;
	}

	public void setMergeIDs(int[] ids)
	{
		mergeIDs = ids == null ? new int[0] : ids;
	}

	public TileAnimation getAnimation()
	{
		return anim;
	}

	public EditableAnimation getDefaultAnimation()
	{
		return anim;
	}

	public void setAnimation(TileAnimation anim)
	{
		this.anim = anim;
		autotileAnims = null;
	}

	public AutotileFormat getAutotileFormat()
	{
		return anim == null ? null : anim.getAutotileFormat();
	}

	public boolean isAutotile()
	{
		return getAutotileFormat() != null;
	}

	public EditableTileset getParent()
	{
		return parent;
	}

	public void setParent(EditableTileset parent)
	{
		this.parent = parent;
	}

	public int getID()
	{
		return ID;
	}

	public void setID(int ID)
	{
		this.ID = ID;
		if(anim != null)
		{
			anim.setID(ID);
		}
	}

	public int getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(int frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public int getCollisionID()
	{
		return collisionID;
	}

	public void setCollisionID(int collisionID)
	{
		this.collisionID = collisionID;
	}

	public String getMetadata()
	{
		return metadata;
	}

	@Override
	public String toString()
	{
		return "Tile " + ID + " " + Arrays.toString(mergeIDs);
	}
}
