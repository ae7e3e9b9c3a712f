package callera.sw.io.mbs.scene.physics;

import mbs.io.MbsIO;

/**
 * A prismatic joint: translation limits, motor force and the axis (x, y).
 */
public class MbsSlidingJoint extends MbsHingeJoint
{
	public static final String TYPE = "sliding-joint";

	public MbsSlidingJoint(MbsIO io)
	{
		super(io, TYPE, 13);
	}

	public void setForce(double v) { setTorque(v); }
	public float getForce() { return getTorque(); }
	public void setX(double v) { set(11, (float) v); }
	public float getX() { return getFloat(11); }
	public void setY(double v) { set(12, (float) v); }
	public float getY() { return getFloat(12); }
}
