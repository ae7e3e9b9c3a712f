/*
 * Keeps two ordered ID lists, one for resources and one for behaviors, plus an online ID and an
 * icon, on top of the shared resource fields. The add methods skip IDs that are already present.
 * The constructor and callers of the returned live lists are not checked. copy builds an empty
 * pack and lets setTo fill it, so copying has a single path; setTo copies the lists element by
 * element but shares the icon object.
 */
package callera.core.lib;

import java.awt.Image;
import java.util.ArrayList;

/**
 * A named group of resource and behavior IDs (a resource pack); stored in game.xml under packs.
 */
public final class Pack extends AbstractResource
{
	private final ArrayList<Integer> resources = new ArrayList<Integer>();
	private final ArrayList<Integer> snippets = new ArrayList<Integer>();
	private int onlineID;
	private Image icon;

	public Pack(String name, String desc, int ID, int[] resourceIDs, int[] snippetIDs, int onlineID)
	{
		super(ID, name, desc);
		this.onlineID = onlineID;

		for(int i : resourceIDs)
		{
			resources.add(i);
		}

		for(int i : snippetIDs)
		{
			snippets.add(i);
		}
	}

	public int getOnlineID()
	{
		return onlineID;
	}

	public void setOnlineID(int onlineID)
	{
		this.onlineID = onlineID;
	}

	public Image getIcon()
	{
		return icon;
	}

	public void setIcon(Image icon)
	{
		this.icon = icon;
	}

	public ArrayList<Integer> getResourceList()
	{
		return resources;
	}

	public ArrayList<Integer> getSnippetList()
	{
		return snippets;
	}

	public void addResource(int ID)
	{
		if(!resources.contains(ID))
		{
			resources.add(ID);
		}
	}

	public void addSnippet(int ID)
	{
		if(!snippets.contains(ID))
		{
			snippets.add(ID);
		}
	}

	public void removeResource(int ID)
	{
		// Integer.valueOf makes this a remove by value; passing the bare int would call remove by
		// index instead.
		resources.remove(Integer.valueOf(ID));
	}

	public void removeSnippet(int ID)
	{
		snippets.remove(Integer.valueOf(ID));
	}

	@Override
	public Pack copy()
	{
		Pack p = new Pack(name, description, ID, new int[0], new int[0], onlineID);
		p.setTo(this);
		return p;
	}

	@Override
	public void setTo(AbstractResource r)
	{
		super.setTo(r);
		Pack p = (Pack) r;
		onlineID = p.onlineID;
		icon = p.icon;
		resources.clear();
		resources.addAll(p.resources);
		snippets.clear();
		snippets.addAll(p.snippets);
	}
}
