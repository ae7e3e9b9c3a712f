package callera.sw.editors.snippet.designer.search;

import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.block.Block;

/**
 * Picks the blocks of one kind: same definition, or same tag.
 */
public class BlockDefinitionPattern implements BlockPattern
{
	private final Definition def;

	public BlockDefinitionPattern(Definition def)
	{
		this.def = def;
	}

	@Override
	public boolean matchesBlock(Block b)
	{
		return b.getDefinition() == def || b.getDefinition().tag.equals(def.tag);
	}
}
