package callera.sw.editors.scene.select;

import java.awt.Rectangle;

import callera.core.lib.joints.CalleraJointDef;

/**
 * A joint between two actors of a scene; its bounds span the two actors' centres.
 */
public class JointSelection extends Selection
{
	public final CalleraJointDef joint;
	private final Rectangle bounds;

	public JointSelection(CalleraJointDef joint, Rectangle bounds)
	{
		this.joint = joint;
		this.bounds = bounds;
	}

	public CalleraJointDef getJoint()
	{
		return joint;
	}

	@Override
	public Rectangle getBounds()
	{
		return bounds;
	}
}
