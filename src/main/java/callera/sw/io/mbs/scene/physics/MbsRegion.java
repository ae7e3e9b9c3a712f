/*
 * Region record stored as "region". Field 0 holds a nested shape record, and indices 1 to 5 hold
 * ID, name, colour and float position. MbsTerrainRegion reuses these six fields and adds one more.
 */
package callera.sw.io.mbs.scene.physics;

import mbs.io.MbsIO;
import mbs.io.MbsObject;

import callera.sw.io.mbs.MbsRecord;

/**
 * A region of a scene: its shape (MbsCircle or MbsPolyRegion), colour and position.
 */
public class MbsRegion extends MbsRecord
{
	public static final String TYPE = "region";

	public MbsRegion(MbsIO io)
	{
		// Six fields, indices 0 to 5.
		this(io, TYPE, 6);
	}

	/**
	 * Used by MbsTerrainRegion, which passes its own type name and seven fields.
	 */
	protected MbsRegion(MbsIO io, String type, int fieldCount)
	{
		super(io, type, fieldCount);
	}

	public void setShape(MbsObject v) { set(0, v); }
	/**
	 * Unlike the other getters, this returns null when the shape is unset, rather than a default.
	 */
	public MbsObject getShape() { return (MbsObject) get(0); }
	public void setId(int v) { set(1, v); }
	public int getId() { return getInt(1); }
	public void setName(String v) { set(2, v); }
	public String getName() { return getString(2); }
	public void setColor(int v) { set(3, v); }
	public int getColor() { return getInt(3); }
	public void setX(double v) { set(4, (float) v); }
	public float getX() { return getFloat(4); }
	public void setY(double v) { set(5, (float) v); }
	public float getY() { return getFloat(5); }
}
