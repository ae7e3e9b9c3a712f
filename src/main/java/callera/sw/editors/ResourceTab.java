package callera.sw.editors;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JMenu;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import callera.core.lib.Resource;
import callera.core.lib.io.IOHelper;
import callera.sw.SW;
import callera.sw.app.doc.AbstractEditor;
import callera.sw.app.doc.AbstractEditorComponent;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.lnf.Theme;
import callera.sw.util.FileHelper;

/**
 * Base of the resource editor tabs (sound, font, background, tileset, actor). Edits go straight
 * into the resource and mark the document dirty; the Workspace reverts from its working copy.
 * Saving marks the resource's files for writing; a save to disk writes them at once through
 * the resource's writer.
 */
public abstract class ResourceTab extends JPanel implements AbstractEditorComponent
{
	private static final Logger log = Logger.getLogger(ResourceTab.class);

	protected final CalleraDoc doc;
	protected AbstractEditor editor;

	protected ResourceTab(CalleraDoc doc)
	{
		super(new BorderLayout());
		this.doc = doc;
		setBackground(Theme.EDITOR_BG_COLOR);
	}

	@Override
	public CalleraDoc getDocument()
	{
		return doc;
	}

	@Override
	public AbstractEditor getEditor()
	{
		return editor;
	}

	@Override
	public void init(AbstractEditor editor)
	{
		this.editor = editor;
	}

	/**
	 * Called by the views after each edit.
	 */
	public void changed()
	{
		doc.markAsDirty();
	}

	/**
	 * Marks the resource's files as changed (the writer writes them only then).
	 */
	protected abstract void markAsMustWrite();

	@Override
	public void save(boolean toMemory)
	{
		markAsMustWrite();

		if(!toMemory)
		{
			try
			{
				// The element is dropped: resources.xml is written with the game.
				IOHelper.write((Resource) doc.getResource(), FileHelper.newDocument());
			}
			catch(IOException e)
			{
				log.error(e.getMessage(), e);
			}
		}
	}

	@Override
	public void close()
	{
		removeAll();
	}

	/**
	 * These views keep no state besides the resource itself, which a reload shows again.
	 */
	@Override
	public String exportState()
	{
		return "";
	}

	@Override
	public void importState(String state)
	{
		log.debug("No view state to restore for " + doc.getName());
	}

	@Override
	public void mountMenu(JMenu editMenu)
	{
		SW.get().getApp().populateEditMenu(editMenu);
	}

	/**
	 * App has filled the View menu already; these editors add nothing to it.
	 */
	@Override
	public void mountViewMenu(JMenu viewMenu)
	{
		log.debug("Default view menu for " + doc.getName());
	}
}
