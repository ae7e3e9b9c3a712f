/*
 * Shape record "point" with float x and y in fields 0 and 1, used for polygon vertices and
 * wireframe points and positions.
 */
package callera.sw.io.mbs.shape;

import mbs.io.MbsIO;

import callera.sw.io.mbs.MbsRecord;

public class MbsPoint extends MbsRecord
{
	public static final String TYPE = "point";

	public MbsPoint(MbsIO io)
	{
		super(io, TYPE, 2);
	}

	public void setX(double v) { set(0, (float) v); }
	public float getX() { return getFloat(0); }
	public void setY(double v) { set(1, (float) v); }
	public float getY() { return getFloat(1); }
}
