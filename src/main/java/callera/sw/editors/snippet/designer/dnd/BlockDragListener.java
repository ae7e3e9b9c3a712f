package callera.sw.editors.snippet.designer.dnd;

import callera.sw.editors.snippet.designer.block.Block;

/**
 * A component told where a block is dragged over it (coordinates of the mouse in the component).
 */
public interface BlockDragListener
{
	public void blockDragged(BlockDragSource source, Block block, int x, int y);

	public void blockDraggedOut(BlockDragSource source, Block block);
}
