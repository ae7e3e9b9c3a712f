package callera.core.lib.joints;

/**
 * What every scene joint has: ID, name, the two actors it joins and its kind. The kinds' own
 * settings live in the physics joint definitions that extend this (stick = DistanceJointDef,
 * hinge = RevoluteJointDef, slide = PrismaticJointDef). The kind's name is the joint's element
 * name in the scene file.
 */
public abstract class CalleraJointDef
{
	public enum JointType
	{
		STICK_JOINT,
		HINGE_JOINT,
		SLIDING_JOINT;

		/**
		 * The kind for an element name, or null.
		 */
		public static JointType fromName(String name)
		{
			for(JointType t : values())
			{
				if(t.name().equals(name))
				{
					return t;
				}
			}

			return null;
		}
	}

	public int ID;
	public String name = "";
	public int actor1;
	public int actor2;
	public JointType type;
	public boolean collideConnected;

	protected CalleraJointDef(JointType type)
	{
		this.type = type;
	}

	/**
	 * Copies the common fields into another joint definition.
	 */
	public void copyTo(CalleraJointDef j)
	{
		j.ID = ID;
		j.name = name;
		j.actor1 = actor1;
		j.actor2 = actor2;
		j.type = type;
		j.collideConnected = collideConnected;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
