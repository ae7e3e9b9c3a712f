/*
 * Stick joint stored as "stick-joint", adding damping and frequency as floats to MbsJoint's
 * fields.
 */
package callera.sw.io.mbs.scene.physics;

import mbs.io.MbsIO;

/**
 * A distance joint.
 */
public class MbsStickJoint extends MbsJoint
{
	public static final String TYPE = "stick-joint";

	public MbsStickJoint(MbsIO io)
	{
		// 7 = five shared joint fields plus fields 5 and 6.
		super(io, TYPE, 7);
	}

	public void setDamping(double v) { set(5, (float) v); }
	public float getDamping() { return getFloat(5); }
	public void setFrequency(double v) { set(6, (float) v); }
	public float getFrequency() { return getFloat(6); }
}
