package callera.sw.io.mbs.scene.physics;

import mbs.io.MbsIO;

/**
 * A region that acts as terrain of a collision group.
 */
public class MbsTerrainRegion extends MbsRegion
{
	public static final String TYPE = "terrain-region";

	public MbsTerrainRegion(MbsIO io)
	{
		super(io, TYPE, 7);
	}

	public void setGroupID(int v) { set(6, v); }
	public int getGroupID() { return getInt(6); }
}
