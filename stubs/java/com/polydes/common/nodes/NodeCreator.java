// Stand-in for com.polydes.common.nodes.NodeCreator (the Polydes common library, served by no registry): what a
// HierarchyModel's user may create, edit, remove and do with its nodes.
package com.polydes.common.nodes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.ImageIcon;

public interface NodeCreator<L extends DefaultLeaf, B extends DefaultBranch>
{
	ArrayList<CreatableNodeInfo> getCreatableNodeList(B creationBranch);

	L createNode(CreatableNodeInfo selected, String name);

	ArrayList<NodeAction<L>> getNodeActions(L[] targets);

	void editNode(L node);

	/** Whether the nodes may be removed. */
	boolean attemptRemove(List<L> toRemove);

	void nodeRemoved(L toRemove);

	/** A kind of node the user can create. */
	public static class CreatableNodeInfo
	{
		public final String name;
		public final Object data;
		public final ImageIcon icon;

		public CreatableNodeInfo(String name, Object data, ImageIcon icon)
		{
			this.name = name;
			this.data = data;
			this.icon = icon;
		}
	}

	/** A named action on nodes. */
	public static class NodeAction<T>
	{
		public final String name;
		public final ImageIcon icon;
		public final Consumer<T> callback;

		public NodeAction(String name, ImageIcon icon, Consumer<T> callback)
		{
			this.name = name;
			this.icon = icon;
			this.callback = callback;
		}
	}
}
