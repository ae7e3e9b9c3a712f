package callera.sw.editors.snippet.designer.palette.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * The root of the block palette: its categories. primaryTree is the palette every designer shows;
 * its list is live, so categories added to it appear in the palette.
 */
public class PaletteNode implements TreeNode
{
	public static final PaletteNode primaryTree = new PaletteNode();

	private final List<CategoryNode> elements = new ArrayList<CategoryNode>();

	public List<CategoryNode> getElements()
	{
		return elements;
	}
}
