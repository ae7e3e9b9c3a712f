package callera.sw.app.doc;

import callera.core.lib.AbstractResource;
import callera.sw.SW;

/**
 * The state of one resource shown in the Workspace: whether it is new (not yet written to disk),
 * open in an editor, and dirty (holding unsaved changes).
 */
public final class CalleraDoc
{
	private final AbstractResource resource;
	private AbstractEditor editor;
	private boolean isNew;
	private boolean isOpen;
	private boolean isDirty;

	private CalleraDoc(AbstractResource resource)
	{
		this.resource = resource;
	}

	public static CalleraDoc createNormalDocument(AbstractResource resource)
	{
		return new CalleraDoc(resource);
	}

	public AbstractResource getResource()
	{
		return resource;
	}

	public String getName()
	{
		return resource.getName();
	}

	public void setEditor(AbstractEditor editor)
	{
		this.editor = editor;
	}

	public AbstractEditor getResourceEditor()
	{
		return editor;
	}

	public void clearEditor()
	{
		editor = null;
	}

	public void opened()
	{
		isOpen = true;
	}

	public void closed()
	{
		isOpen = false;
	}

	public void justCreated()
	{
		isNew = true;
	}

	public void writtenToDisk()
	{
		isNew = false;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public boolean isDirty()
	{
		return isDirty;
	}

	public void markAsDirty()
	{
		setDirty(true);
	}

	public void markAsClean()
	{
		setDirty(false);
	}

	/**
	 * Clears the flag without touching the tab, which is going away.
	 */
	public void markAsCleanForClose()
	{
		isDirty = false;
	}

	private void setDirty(boolean dirty)
	{
		boolean changed = isDirty != dirty;
		isDirty = dirty;

		// The tab title carries a "*" while there are unsaved changes.
		if(changed && editor != null && editor.component != null && SW.isInitialized())
		{
			SW.get().getWorkspace().refreshTab(editor.component);
		}
	}
}
