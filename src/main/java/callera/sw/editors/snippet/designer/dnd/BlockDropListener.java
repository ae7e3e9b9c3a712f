package callera.sw.editors.snippet.designer.dnd;

import callera.sw.editors.snippet.designer.block.Block;

/**
 * A component that blocks can be dropped on (coordinates of the mouse in the component).
 */
public interface BlockDropListener
{
	public boolean canAcceptBlock(BlockDragSource source, Block block, int x, int y);

	public void blockDropped(BlockDragSource source, Block block, int x, int y);
}
