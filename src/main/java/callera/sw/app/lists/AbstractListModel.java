package callera.sw.app.lists;

import javax.swing.DefaultListModel;

/**
 * A list model that can rebuild its items from their source (a folder, the open game...).
 */
@SuppressWarnings("serial")
public abstract class AbstractListModel<T> extends DefaultListModel<T>
{
	public abstract void refresh();
}
