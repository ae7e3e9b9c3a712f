package callera.sw.editors.snippet.designer.dnd;

import callera.sw.editors.snippet.designer.block.Block;

/**
 * Where a dragged block comes from (an edit area or a palette).
 */
public interface BlockDragSource
{
	/** The drag ended where nothing accepted the block. */
	public void dragCancelled(Block block);
}
