// Stand-in for com.polydes.common.nodes.HierarchyRepresentation (the Polydes common library, served by no registry): a view
// told of every node added to or removed from a HierarchyModel's tree.
package com.polydes.common.nodes;

import java.beans.PropertyChangeListener;

public interface HierarchyRepresentation<L extends DefaultLeaf, B extends DefaultBranch> extends PropertyChangeListener
{
	void itemAdded(B folder, L item, int position);

	/** item is already detached from folder. */
	void itemRemoved(B folder, L item, int oldPosition);
}
