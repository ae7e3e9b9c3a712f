package callera.sw.editors.snippet.designer.block;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * A field that a nested block can take over. While overridden, the field shows its BlockField,
 * which holds the nested block.
 */
public interface BlockFieldOverride
{
	public boolean isOverridden();

	public BlockField getBlockField();

	public void setOverride(boolean override);

	public Dimension getBFOSize();

	/** A fresh rectangle in the coordinates of the parent block; callers may change it. */
	public Rectangle getBFOBounds();
}
