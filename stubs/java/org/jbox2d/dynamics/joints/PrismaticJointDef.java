// Stand-in for org.jbox2d.dynamics.joints.PrismaticJointDef of the project's jbox2d 2.0 copy, where joint definitions
// extend the project's CalleraJointDef (the served jbox2d-library 2.2 class can't); shadows the jar's class.
package org.jbox2d.dynamics.joints;

import org.jbox2d.common.Vec2;

import callera.core.lib.joints.CalleraJointDef;

public class PrismaticJointDef extends CalleraJointDef
{
	/** The axis of movement, in the first body's frame. */
	public Vec2 localAxis1 = new Vec2(1.0f, 0.0f);
	public boolean enableLimit;
	public float lowerTranslation;
	public float upperTranslation;
	public boolean enableMotor;
	public float maxMotorForce;
	public float motorSpeed;

	public PrismaticJointDef()
	{
		super(JointType.SLIDING_JOINT);
	}
}
