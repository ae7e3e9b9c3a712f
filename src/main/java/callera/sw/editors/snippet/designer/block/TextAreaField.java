/*
 * Wraps a JTextArea in a fixed-size scroll pane so a block can hold free text. A document listener
 * sends inserts and removals to changed(), which marks the current edit area dirty. setFieldValue
 * detaches the area while it loads text, so loading saved text does not count as a user edit.
 */
package callera.sw.editors.snippet.designer.block;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang3.StringEscapeUtils;

import callera.sw.editors.snippet.designer.EditArea;

/**
 * A multi-line text field (the long comment block). Typing marks the edit area dirty.
 */
public class TextAreaField extends JScrollPane implements AbstractField
{
	private static final long serialVersionUID = 1L;

	protected final JTextArea text;
	protected EditArea editArea;

	public TextAreaField(EditArea editArea, Block block)
	{
		// The block argument is unused; this size with a null font gives a wrapping field.
		this(editArea, new Dimension(240, 70), null);
	}

	protected TextAreaField(EditArea editArea, Dimension size, Font font)
	{
		this.editArea = editArea;
		text = new JTextArea();
		// Wrapping is on only with the default font; a caller-supplied font gives unwrapped text
		// that scrolls sideways.
		text.setLineWrap(font == null);
		text.setWrapStyleWord(true);
		text.setTabSize(4);

		if(font != null)
		{
			text.setFont(font);
		}

		setViewportView(text);
		// Preferred, minimum and maximum are equal, so layout never stretches or shrinks the
		// field.
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
		text.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				changed();
			}

			public void removeUpdate(DocumentEvent e)
			{
				changed();
			}

			public void changedUpdate(DocumentEvent e)
			{
			}
		});
	}

	private void changed()
	{
		if(this.editArea != null)
		{
			this.editArea.markDirty();
		}
	}

	public String getFieldValue()
	{
		return text.getText();
	}

	/** Sets the text; the stored value is XML-unescaped (Block saves it escaped). */
	public void setFieldValue(String value)
	{
		// changed() skips a null editArea, so clearing it stops setText's remove and insert events
		// from marking the area dirty; the old area is restored afterwards.
		EditArea a = editArea;
		editArea = null;
		text.setText(value == null ? "" : StringEscapeUtils.unescapeXml(value));
		editArea = a;
	}

	@Override
	public void setEditArea(EditArea area)
	{
		editArea = area;
	}

	@Override
	public void setTo(Block parent, AbstractField source)
	{
		if(source instanceof TextAreaField)
		{
			// The source text is already unescaped, so it is copied as is; this edit does mark the
			// area dirty when one is set.
			text.setText(((TextAreaField) source).getFieldValue());
		}
	}

	@Override
	public void disableField()
	{
		text.setEditable(false);
	}
}
