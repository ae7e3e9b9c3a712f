/*
 * Holds one palette section's title, optional icon and ordered mix of HeaderNode and BlockTagNode
 * entries. BlockListRegister appends those entries in the order the section data lists them, and
 * toString gives the title.
 */
package callera.sw.editors.snippet.designer.palette.tree;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * A page of a palette category: headers and blocks.
 */
public class SectionNode implements TreeNode
{
	private String title;
	private Icon icon;
	private final List<TreeNode> elements = new ArrayList<TreeNode>();

	public SectionNode()
	{
	}

	public SectionNode(String title, Icon icon)
	{
		this.title = title;
		// The icon is null when the section data names no icon.
		this.icon = icon;
	}

	public String getTitle()
	{
		return title;
	}

	public Icon getIcon()
	{
		return icon;
	}

	public List<TreeNode> getElements()
	{
		return elements;
	}

	public int getSize()
	{
		return elements.size();
	}

	public TreeNode getElementAt(int index)
	{
		// Throws IndexOutOfBoundsException for any index outside 0 to getSize() - 1.
		return elements.get(index);
	}

	public void addItem(int index, TreeNode node)
	{
		elements.add(index, node);
	}

	@Override
	public String toString()
	{
		return title;
	}
}
