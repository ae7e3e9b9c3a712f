/*
 * Holds one palette category's title, color and ordered list of sections. BlockListRegister
 * creates each category with the category name and theme color, and appends sections with addItem
 * at getSize().
 */
package callera.sw.editors.snippet.designer.palette.tree;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * A palette category (for example "Actor") with its sections.
 */
public class CategoryNode implements TreeNode
{
	private String title;
	private Color color;
	private final List<SectionNode> elements = new ArrayList<SectionNode>();

	public CategoryNode()
	{
	}

	public CategoryNode(String title, Color color)
	{
		this.title = title;
		this.color = color;
	}

	public String getTitle()
	{
		return title;
	}

	public Color getColor()
	{
		return color;
	}

	public List<SectionNode> getElements()
	{
		return elements;
	}

	public int getSize()
	{
		return elements.size();
	}

	public void addItem(int index, SectionNode node)
	{
		// Passing getSize() appends; an index below zero or above getSize() throws
		// IndexOutOfBoundsException.
		elements.add(index, node);
	}

	@Override
	public String toString()
	{
		return title;
	}
}
