package callera.sw.editors.snippet.designer.dnd;

import callera.sw.editors.snippet.designer.block.Block;

/**
 * A component told, about every 10 ms, how long a dragged block has hovered over it; the first
 * tick of a hover reports 10.
 */
public interface BlockHoverListener
{
	public void blockHovered(BlockDragSource source, Block block, int x, int y, long millis);

	public void blockHoverEnded(BlockDragSource source, Block block);
}
