package callera.sw.editors.snippet.designer.block;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringEscapeUtils;

import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.EditArea;

/**
 * The typed slot of a block: it shows a PlainField to type a value into, or the block nested in
 * it. A plain BlockField is always its own override.
 */
public class BlockField extends JPanel implements AbstractField, BlockFieldOverride
{
	private static final long serialVersionUID = 1L;

	private final Block parent;
	private final AttributeType type;
	private final PlainField field;
	private Block nested;

	public BlockField(EditArea editArea, Block parent, AttributeType type, int ID)
	{
		super(null);
		this.parent = parent;
		this.type = type;
		setOpaque(false);
		field = new PlainField(editArea, parent, type, this, ID);
		add(field);
		refreshFieldSize();
	}

	public PlainField getField()
	{
		return field;
	}

	public AttributeType getType()
	{
		return type;
	}

	public Block getParentBlock()
	{
		return parent;
	}

	public boolean hasNested()
	{
		return nested != null;
	}

	public Block getNested()
	{
		return nested;
	}

	public void setNested(Block b)
	{
		nested = b;
	}

	/** Shows the nested block in place of the typed value. */
	public void switchToNested()
	{
		if(nested != null && nested.getParent() != this)
		{
			remove(field);
			add(nested);
		}

		refreshFieldSize();
	}

	/** Drops the nested block and shows the typed value again. */
	public void switchToField()
	{
		if(nested != null)
		{
			remove(nested);
		}

		nested = null;

		if(field.getParent() != this)
		{
			add(field);
		}

		refreshFieldSize();
	}

	public void refreshFieldSize()
	{
		JComponent shown = nested != null ? nested : field;
		Dimension d = shown.getPreferredSize();
		shown.setBounds(0, 0, d.width, d.height);
		setPreferredSize(d);
		setMinimumSize(d);
		setMaximumSize(d);
	}

	public String getFieldValue()
	{
		return field.getText();
	}

	/** Sets the typed value; the stored text is XML-unescaped (Block saves it escaped). */
	public void setFieldValue(String value)
	{
		field.setText(value == null ? "" : StringEscapeUtils.unescapeXml(value));
	}

	public void setFieldValue(int value)
	{
		field.setText(String.valueOf(value));
	}

	public boolean verify()
	{
		return nested != null ? nested.verify() : field.verify();
	}

	public void removeAllBlocksOfType(String tag)
	{
		if(nested != null)
		{
			nested.removeAllBlocksOfType(tag);
		}
	}

	@Override
	public void setEditArea(EditArea area)
	{
		field.setEditArea(area);

		if(nested != null)
		{
			nested.setEditArea(area);
		}
	}

	@Override
	public void setTo(Block parent, AbstractField source)
	{
		if(!(source instanceof BlockFieldOverride))
		{
			return;
		}

		BlockField other = ((BlockFieldOverride) source).getBlockField();

		if(other.hasNested())
		{
			parent.addBlock(other.getNested().clone(false), this);
		}
		else
		{
			field.setText(other.getFieldValue());
		}
	}

	@Override
	public void disableField()
	{
		field.setEditable(false);
	}

	@Override
	public boolean isOverridden()
	{
		return true;
	}

	@Override
	public BlockField getBlockField()
	{
		return this;
	}

	@Override
	public void setOverride(boolean override)
	{
	}

	@Override
	public Dimension getBFOSize()
	{
		// The size of the empty slot, whatever is shown: nesting adds the block's width minus
		// this, unmounting adds this minus the block's width.
		return field.getPreferredSize();
	}

	@Override
	public Rectangle getBFOBounds()
	{
		return getBounds();
	}
}
