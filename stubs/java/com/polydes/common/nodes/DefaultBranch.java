// Stand-in for com.polydes.common.nodes.DefaultBranch (the Polydes common library, served by no registry): a tree node
// holding other nodes; adds and removes are reported to the HierarchyModel whose root it is under.
package com.polydes.common.nodes;

import java.util.ArrayList;
import java.util.List;

public class DefaultBranch extends DefaultLeaf
{
	private final List<DefaultLeaf> items = new ArrayList<DefaultLeaf>();
	HierarchyModel<?, ?> model;

	public DefaultBranch(String name)
	{
		super(name, null);
	}

	/** The children, in order (the list itself: sorting it reorders the branch). */
	public List<DefaultLeaf> getItems()
	{
		return items;
	}

	public DefaultLeaf getItemByName(String name)
	{
		for(DefaultLeaf item : items)
			if(item.getName().equals(name))
				return item;
		return null;
	}

	public void addItem(DefaultLeaf item)
	{
		if(item.parent != null)
			item.parent.removeItem(item);
		item.parent = this;
		items.add(item);
		HierarchyModel<?, ?> m = findModel();
		if(m != null)
			m.fireItemAdded(this, item, items.size() - 1);
	}

	public void removeItem(DefaultLeaf item)
	{
		int pos = items.indexOf(item);
		if(pos == -1)
			return;
		items.remove(pos);
		item.parent = null;
		HierarchyModel<?, ?> m = findModel();
		if(m != null)
			m.fireItemRemoved(this, item, pos);
	}

	private HierarchyModel<?, ?> findModel()
	{
		DefaultBranch b = this;
		while(b.parent != null)
			b = b.parent;
		return b.model;
	}

	/** Whether the user may move item into this branch. */
	public boolean canAcceptItem(DefaultLeaf item)
	{
		return !(item instanceof DefaultBranch) || (item != this && !NodeUtils.isDescendantOf(this, (DefaultBranch) item));
	}

	public boolean isItemCreationEnabled()
	{
		return true;
	}

	public boolean isFolderCreationEnabled()
	{
		return true;
	}

	public boolean isItemRemovalEnabled()
	{
		return true;
	}

	public boolean isItemEditingEnabled()
	{
		return true;
	}
}
