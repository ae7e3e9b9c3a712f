/*
 * Hinge joint stored as "hinge-joint". It adds limit and motor flags plus four float values at
 * indices 5 to 10, after MbsJoint's five fields.
 */
package callera.sw.io.mbs.scene.physics;

import mbs.io.MbsIO;

/**
 * A revolute joint: angle limits and motor.
 */
public class MbsHingeJoint extends MbsJoint
{
	public static final String TYPE = "hinge-joint";

	public MbsHingeJoint(MbsIO io)
	{
		// 11 = five shared joint fields plus six here.
		this(io, TYPE, 11);
	}

	/**
	 * Lets MbsSlidingJoint reuse fields 5 to 10 under its own type name with a count of 13.
	 */
	protected MbsHingeJoint(MbsIO io, String type, int fieldCount)
	{
		super(io, type, fieldCount);
	}

	public void setLimit(boolean v) { set(5, v); }
	public boolean getLimit() { return getBool(5); }
	public void setMotor(boolean v) { set(6, v); }
	public boolean getMotor() { return getBool(6); }
	public void setLower(double v) { set(7, (float) v); }
	public float getLower() { return getFloat(7); }
	public void setUpper(double v) { set(8, (float) v); }
	public float getUpper() { return getFloat(8); }
	public void setTorque(double v) { set(9, (float) v); }
	public float getTorque() { return getFloat(9); }
	public void setSpeed(double v) { set(10, (float) v); }
	public float getSpeed() { return getFloat(10); }
}
