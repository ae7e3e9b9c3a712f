/*
 * Hosts a FontPage for one font and passes itself so the page can call changed(); markAsMustWrite
 * forwards to the font.
 */
package callera.sw.editors.font;

import java.awt.BorderLayout;

import callera.sw.app.doc.CalleraDoc;
import callera.sw.data.EditableFont;
import callera.sw.editors.ResourceTab;

/**
 * The tab of a font: its FontPage.
 */
public class FontTab extends ResourceTab
{
	private final EditableFont font;

	public FontTab(CalleraDoc doc, EditableFont font)
	{
		super(doc);
		this.font = font;
		add(new FontPage(this, font), BorderLayout.CENTER);
	}

	@Override
	protected void markAsMustWrite()
	{
		font.markAsMustWrite();
	}
}
