// Stand-in for com.polydes.common.nodes.HierarchyModel (the Polydes common library, served by no registry): a tree of
// nodes under one root, with a selection, a NodeCreator and the representations told of its changes.
package com.polydes.common.nodes;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class HierarchyModel<L extends DefaultLeaf, B extends DefaultBranch>
{
	private final B root;
	private final Class<L> leafClass;
	private final Class<B> branchClass;
	private final Set<L> selection = new LinkedHashSet<L>();
	private final List<HierarchyRepresentation<L, B>> representations = new ArrayList<HierarchyRepresentation<L, B>>();
	private NodeCreator<L, B> nodeCreator;

	public HierarchyModel(B root, Class<L> leafClass, Class<B> branchClass)
	{
		this.root = root;
		this.leafClass = leafClass;
		this.branchClass = branchClass;
		root.model = this;
	}

	public B getRootBranch()
	{
		return root;
	}

	public Set<L> getSelection()
	{
		return selection;
	}

	public NodeCreator<L, B> getNodeCreator()
	{
		return nodeCreator;
	}

	public void setNodeCreator(NodeCreator<L, B> nodeCreator)
	{
		this.nodeCreator = nodeCreator;
	}

	public void addRepresentation(HierarchyRepresentation<L, B> r)
	{
		representations.add(r);
	}

	void fireItemAdded(DefaultBranch folder, DefaultLeaf item, int position)
	{
		for(HierarchyRepresentation<L, B> r : new ArrayList<HierarchyRepresentation<L, B>>(representations))
			r.itemAdded(branchClass.cast(folder), leafClass.cast(item), position);
	}

	void fireItemRemoved(DefaultBranch folder, DefaultLeaf item, int oldPosition)
	{
		selection.remove(item);
		for(HierarchyRepresentation<L, B> r : new ArrayList<HierarchyRepresentation<L, B>>(representations))
			r.itemRemoved(branchClass.cast(folder), leafClass.cast(item), oldPosition);
	}
}
