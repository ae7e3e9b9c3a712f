/*
 * Polygon shape stored as "poly", with a float width and height in fields 0 and 1 and its vertices
 * as a point list in field 2.
 */
package callera.sw.io.mbs.shape;

import mbs.io.MbsIO;
import mbs.io.MbsList;

import callera.sw.io.mbs.MbsRecord;

/**
 * A polygon region shape: its size and its points.
 */
public class MbsPolyRegion extends MbsRecord
{
	public static final String TYPE = "poly";

	public MbsPolyRegion(MbsIO io)
	{
		super(io, TYPE, 3);
	}

	public void setWidth(double v) { set(0, (float) v); }
	public float getWidth() { return getFloat(0); }
	public void setHeight(double v) { set(1, (float) v); }
	public float getHeight() { return getFloat(1); }
	/**
	 * Overwrites field 2 with a fresh list for n points. getPoints on an unset field gives an
	 * empty list that is not stored.
	 */
	public MbsList<MbsPoint> createPoints(int n) { return newList(2, MbsPoint.TYPE, n); }
	public MbsList<MbsPoint> getPoints() { return getList(2, MbsPoint.TYPE); }
}
