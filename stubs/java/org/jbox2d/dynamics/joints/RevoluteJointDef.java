// Stand-in for org.jbox2d.dynamics.joints.RevoluteJointDef of the project's jbox2d 2.0 copy, where joint definitions
// extend the project's CalleraJointDef (the served jbox2d-library 2.2 class can't); shadows the jar's class.
package org.jbox2d.dynamics.joints;

import callera.core.lib.joints.CalleraJointDef;

public class RevoluteJointDef extends CalleraJointDef
{
	public boolean enableLimit;
	public float lowerAngle;
	public float upperAngle;
	public boolean enableMotor;
	public float motorSpeed;
	public float maxMotorTorque;

	public RevoluteJointDef()
	{
		super(JointType.HINGE_JOINT);
	}
}
