/*
 * Shape record "circle" holding only a float radius in field 0; an unset radius reads as 0.
 */
package callera.sw.io.mbs.shape;

import mbs.io.MbsIO;

import callera.sw.io.mbs.MbsRecord;

public class MbsCircle extends MbsRecord
{
	public static final String TYPE = "circle";

	public MbsCircle(MbsIO io)
	{
		super(io, TYPE, 1);
	}

	public void setRadius(double v) { set(0, (float) v); }
	public float getRadius() { return getFloat(0); }
}
