/*
 * Ties an EditableFont to its FontTab through AbstractEditor and nothing more.
 */
package callera.sw.editors.font;

import callera.sw.app.doc.AbstractEditor;
import callera.sw.data.EditableFont;

public class FontEditor extends AbstractEditor
{
	public FontEditor(EditableFont font, FontTab tab)
	{
		super(font, tab);
	}
}
