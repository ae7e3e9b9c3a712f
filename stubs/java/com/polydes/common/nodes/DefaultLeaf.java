// Stand-in for com.polydes.common.nodes.DefaultLeaf (the Polydes common library, served by no registry): a named tree node
// carrying user data.
package com.polydes.common.nodes;

public class DefaultLeaf
{
	protected String name;
	protected Object userData;
	DefaultBranch parent;

	public DefaultLeaf(String name, Object userData)
	{
		this.name = name;
		this.userData = userData;
	}

	public String getName()
	{
		return name;
	}

	public Object getUserData()
	{
		return userData;
	}

	/** The branch holding this node, null when it is in none. */
	public DefaultBranch getParent()
	{
		return parent;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
