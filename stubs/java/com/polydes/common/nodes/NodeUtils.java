// Stand-in for com.polydes.common.nodes.NodeUtils (the Polydes common library, served by no registry): tree walking helpers.
package com.polydes.common.nodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class NodeUtils
{
	/** Runs action on every node below branch (branches and leaves, depth first). */
	public static void recursiveRun(DefaultBranch branch, Consumer<DefaultLeaf> action)
	{
		for(DefaultLeaf item : new ArrayList<DefaultLeaf>(branch.getItems()))
		{
			action.accept(item);
			if(item instanceof DefaultBranch)
				recursiveRun((DefaultBranch) item, action);
		}
	}

	/** The nodes from root down to leaf, both included (from leaf's topmost ancestor if root is not above it). */
	public static Object[] getPath(DefaultBranch root, DefaultLeaf leaf)
	{
		List<Object> path = new ArrayList<Object>();
		for(DefaultLeaf n = leaf; n != null; n = n == root ? null : n.getParent())
			path.add(n);
		Collections.reverse(path);
		return path.toArray();
	}

	/** Whether leaf lies somewhere below branch (a node is not its own descendant). */
	public static boolean isDescendantOf(DefaultLeaf leaf, DefaultBranch branch)
	{
		for(DefaultBranch p = leaf.getParent(); p != null; p = p.getParent())
			if(p == branch)
				return true;
		return false;
	}
}
