// Stand-in for org.jbox2d.dynamics.joints.DistanceJointDef of the project's jbox2d 2.0 copy, where joint definitions
// extend the project's CalleraJointDef (the served jbox2d-library 2.2 class can't); shadows the jar's class.
package org.jbox2d.dynamics.joints;

import callera.core.lib.joints.CalleraJointDef;

public class DistanceJointDef extends CalleraJointDef
{
	public float frequencyHz;
	public float dampingRatio;

	public DistanceJointDef()
	{
		super(JointType.STICK_JOINT);
	}
}
