package callera.sw.editors.snippet.designer.palette.tree;

import java.util.Arrays;
import java.util.List;

/**
 * One or more blocks (by tag) shown together in a palette section.
 */
public class BlockTagNode implements TreeNode
{
	private final List<String> tags;

	public BlockTagNode(String... tags)
	{
		this.tags = Arrays.asList(tags);
	}

	public Iterable<String> getTags()
	{
		return tags;
	}
}
