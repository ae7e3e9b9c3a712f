package callera.sw.editors.snippet.designer.block;

import javax.swing.JComponent;

import callera.sw.editors.snippet.designer.EditArea;

/**
 * The empty slot of a CODE_BLOCK field: it shows nothing and holds no value.
 */
public class DummyField extends JComponent implements AbstractField
{
	private static final long serialVersionUID = 1L;

	@Override
	public void setEditArea(EditArea area)
	{
	}

	@Override
	public void setTo(Block parent, AbstractField source)
	{
	}

	@Override
	public void disableField()
	{
		setEnabled(false);
	}
}
