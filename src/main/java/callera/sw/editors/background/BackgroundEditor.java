/*
 * Binds an EditableBackground to its BackgroundTab through AbstractEditor, adding nothing of its
 * own.
 */
package callera.sw.editors.background;

import callera.sw.app.doc.AbstractEditor;
import callera.sw.data.EditableBackground;

public class BackgroundEditor extends AbstractEditor
{
	public BackgroundEditor(EditableBackground background, BackgroundTab tab)
	{
		super(background, tab);
	}
}
