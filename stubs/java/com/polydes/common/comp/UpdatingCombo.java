// Stand-in for com.polydes.common.comp.UpdatingCombo (the Polydes common library, served by no registry): a combo box
// over a live collection, refilled from it (through an optional filter) each time its list opens.
package com.polydes.common.comp;

import java.util.Collection;
import java.util.function.Predicate;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class UpdatingCombo<T> extends JComboBox<T>
{
	private final Collection<T> source;
	private final Predicate<T> filter;

	/** filter may be null (all items). */
	public UpdatingCombo(Collection<T> source, Predicate<T> filter)
	{
		this.source = source;
		this.filter = filter;
		refresh();
		addPopupMenuListener(new PopupMenuListener()
		{
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				refresh();
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
			}

			public void popupMenuCanceled(PopupMenuEvent e)
			{
			}
		});
	}

	/** Refills the list from the collection, keeping the selection. */
	public void refresh()
	{
		Object selected = getSelectedItem();
		DefaultComboBoxModel<T> model = new DefaultComboBoxModel<T>();
		for(T item : source)
			if(filter == null || filter.test(item))
				model.addElement(item);
		model.setSelectedItem(selected);
		setModel(model);
	}

	@SuppressWarnings("unchecked")
	public T getSelected()
	{
		return (T) getSelectedItem();
	}
}
