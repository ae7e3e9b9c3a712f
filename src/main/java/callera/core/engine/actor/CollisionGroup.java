/*
 * Stores an unordered pair of actor group IDs, with equals and hashCode that ignore the order so
 * each pair keys a set or map just once.
 */
package callera.core.engine.actor;

/**
 * A pair of actor groups that collide with each other; (a,b) equals (b,a).
 */
public class CollisionGroup
{
	private final int group1;
	private final int group2;

	public CollisionGroup(int group1, int group2)
	{
		this.group1 = group1;
		this.group2 = group2;
	}

	public int getGroup1()
	{
		return group1;
	}

	public int getGroup2()
	{
		return group2;
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof CollisionGroup))
		{
			return false;
		}

		CollisionGroup c = (CollisionGroup) o;
		return (c.group1 == group1 && c.group2 == group2) || (c.group1 == group2 && c.group2 == group1);
	}

	/**
	 * Sorting the pair first gives both orders the same hash, as equals needs: (3,1) and (1,3)
	 * both give 1*31+3 = 34.
	 */
	@Override
	public int hashCode()
	{
		return Math.min(group1, group2) * 31 + Math.max(group1, group2);
	}
}
