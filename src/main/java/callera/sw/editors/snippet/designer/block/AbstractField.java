package callera.sw.editors.snippet.designer.block;

import callera.sw.editors.snippet.designer.EditArea;

/**
 * One argument widget of a block. Implementations are JComponents.
 */
public interface AbstractField
{
	public void setEditArea(EditArea area);

	/** Copies the value of source (a field of the same kind) into this field of block parent. */
	public void setTo(Block parent, AbstractField source);

	public void disableField();
}
