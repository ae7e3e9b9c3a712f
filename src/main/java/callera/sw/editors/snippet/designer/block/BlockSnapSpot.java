package callera.sw.editors.snippet.designer.block;

/**
 * A point of a block where another action block can snap: above it, below it or inside it.
 */
public class BlockSnapSpot
{
	public enum BlockSnapType
	{
		TOP,
		BOTTOM,
		INSIDE_WRAPPER
	}

	public int x;
	public int y;
	public BlockSnapType type;
}
