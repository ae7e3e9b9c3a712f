package callera.sw.app.doc;

import javax.swing.JMenu;

/**
 * The view half of an editor: the component shown in a Workspace tab (ActorTab, SceneTab...).
 */
public interface AbstractEditorComponent
{
	public CalleraDoc getDocument();

	public AbstractEditor getEditor();

	/**
	 * Called once by the Workspace after the editor is built, before the tab is shown.
	 */
	public void init(AbstractEditor editor);

	/**
	 * Writes the edits into the resource; with toMemory false the resource is also written to disk.
	 */
	public void save(boolean toMemory);

	public void close();

	/**
	 * The view state (scroll position, zoom, selection...) as text, restored by importState after
	 * a reload.
	 */
	public String exportState();

	public void importState(String state);

	public void mountMenu(JMenu editMenu);

	public void mountViewMenu(JMenu viewMenu);
}
