package callera.sw.editors.snippet.designer.block;

import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.sw.data.CustomBlock;
import callera.sw.editors.snippet.designer.Definition;

/**
 * What a block is, read from its definition's tag and flags.
 */
public interface IBlock
{
	public Definition getDefinition();

	/** An action block that ends a script: nothing may be stacked below it. */
	public static boolean isBottomDefinition(Definition def)
	{
		return def != null && def.bottom;
	}

	/** A wrapper that repeats its body (its cap shows the repeat icon). */
	public default boolean isLoop()
	{
		return getDefinition().loop;
	}

	/** A use of a custom block: tag "custom-<resourceID>". */
	public default boolean isCustom()
	{
		return getDefinition().tag.matches("custom-\\d+");
	}

	/** The body of a custom block: tag "receiver-<receiverID>-<customBlockID>". */
	public default boolean isBYOB()
	{
		return getDefinition().tag.startsWith("receiver-");
	}

	/** A getter of a custom block's parameter: tag "get-byobval-<snippet>-<block>-<position>". */
	public default boolean isBYOBParameter()
	{
		return getDefinition().tag.startsWith("get-byobval-");
	}

	/** A getter or setter of a behavior variable or game attribute. */
	public default boolean isAttributeBlock()
	{
		String tag = getDefinition().tag;
		return tag.startsWith("get-val-") || tag.startsWith("set-val-") || tag.startsWith("get-gval-") || tag.startsWith("set-gval-");
	}

	/** The snippet ID of a "get-val-<snippet>-<var>" or "set-val-" block, else -1. */
	public default int getSnippetIDForAttributeBlock()
	{
		String tag = getDefinition().tag;

		if(tag.startsWith("get-val-") || tag.startsWith("set-val-"))
		{
			try
			{
				return Integer.parseInt(tag.split("-")[2]);
			}
			catch(NumberFormatException e)
			{
				return -1;
			}
		}

		return -1;
	}

	/** The custom block resource behind a custom block use or body, or null. */
	public default CustomBlock getCustomBlock()
	{
		Definition def = getDefinition();
		int ID = def.customBlockID;

		if(isCustom())
		{
			ID = Integer.parseInt(def.tag.split("-")[1]);
		}

		Resource r = Game.getGame() == null ? null : Game.getGame().getResource(ID);
		return r instanceof CustomBlock ? (CustomBlock) r : null;
	}

	/** The built-in events every snippet may have once: init, step, collide and draw. */
	public default boolean isSpecialEvent()
	{
		Definition def = getDefinition();
		return def.isEvent() && (def.tag.equals("init") || def.tag.equals("step") || def.tag.equals("collide") || def.tag.equals("draw"));
	}
}
