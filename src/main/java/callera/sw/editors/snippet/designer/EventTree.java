package callera.sw.editors.snippet.designer;

import java.util.ArrayList;
import java.util.List;

import callera.sw.editors.snippet.designer.palette.tree.TreeNode;

/**
 * The events a behavior can have, by category and section: the "Add Event" menu of the designer.
 */
public class EventTree implements TreeNode
{
	private final List<TreeNode> elements = new ArrayList<TreeNode>();

	public List<TreeNode> getElements()
	{
		return elements;
	}

	public static class CategoryNode implements TreeNode
	{
		/** The icon name: res/snippet/events/&lt;icon&gt;.png. */
		public String icon;
		public String title;
		private final List<TreeNode> elements = new ArrayList<TreeNode>();

		public CategoryNode(String title, String icon)
		{
			this.title = title;
			this.icon = icon;
		}

		public List<TreeNode> getElements()
		{
			return elements;
		}
	}

	public static class SectionNode implements TreeNode
	{
		public String title;
		private final List<TreeNode> elements = new ArrayList<TreeNode>();

		public SectionNode(String title)
		{
			this.title = title;
		}

		public List<TreeNode> getElements()
		{
			return elements;
		}
	}

	public static class EventNode implements TreeNode
	{
		/** The tag of the event block. */
		public String block;

		public EventNode(String block)
		{
			this.block = block;
		}
	}
}
