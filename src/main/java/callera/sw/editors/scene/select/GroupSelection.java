/*
 * Keeps its member selections in insertion order, and duplicates are kept.
 */
package callera.sw.editors.scene.select;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Several selections at once (the actors or tiles found in a region).
 */
public class GroupSelection extends Selection
{
	private final ArrayList<Selection> objects = new ArrayList<Selection>();

	public void addObject(Selection s)
	{
		objects.add(s);
	}

	public void addObjects(Collection<? extends Selection> c)
	{
		objects.addAll(c);
	}

	public boolean contains(Object o)
	{
		return objects.contains(o);
	}

	@Override
	public Rectangle getBounds()
	{
		Rectangle r = null;

		for(Selection s : objects)
		{
			// The union of the members' bounds, with the first copied so the caller never gets a
			// member's own rectangle; an empty group gives an empty rectangle at 0,0.
			r = r == null ? new Rectangle(s.getBounds()) : r.union(s.getBounds());
		}

		return r == null ? new Rectangle() : r;
	}
}
