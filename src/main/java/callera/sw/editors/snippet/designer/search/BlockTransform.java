package callera.sw.editors.snippet.designer.search;

import callera.sw.editors.snippet.designer.block.Block;

/**
 * A change applied to each block a pattern picks (the replace half of find and replace).
 */
public interface BlockTransform
{
	public void transformBlock(Block b);
}
