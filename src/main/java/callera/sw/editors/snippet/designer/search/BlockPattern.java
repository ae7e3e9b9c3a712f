package callera.sw.editors.snippet.designer.search;

import callera.sw.editors.snippet.designer.block.Block;

/**
 * A test that picks blocks out of a behavior.
 */
public interface BlockPattern
{
	public boolean matchesBlock(Block b);
}
