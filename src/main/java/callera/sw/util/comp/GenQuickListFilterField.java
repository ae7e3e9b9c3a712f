/*
 * Keeps a filtered copy of a source list model in step with a text field. Any edit of the field,
 * any change event from the source and setFromStart all call FilteredModel.refilter, which
 * re-reads the whole source through matches and swaps in the new list. The view holds nothing
 * beyond the last result, so callers display getDisplayListModel and keep changing the source.
 */
package callera.sw.util.comp;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractListModel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A search field over a list model. getDisplayListModel() is the model's view holding only the
 * elements whose text contains what is typed (case ignored), or starts with it after
 * setFromStart(true). The view follows changes of the model and of the field.
 */
public class GenQuickListFilterField<T> extends JPanel
{
	private final ListModel<T> source;
	private final JTextField field = new JTextField();
	private final FilteredModel view = new FilteredModel();
	private boolean fromStart;
	
	public GenQuickListFilterField(ListModel<T> source)
	{
		super(new BorderLayout());
		this.source = source;
		add(field, BorderLayout.CENTER);
		field.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				view.refilter();
			}
			
			@Override
			public void removeUpdate(DocumentEvent e)
			{
				view.refilter();
			}
			
			@Override
			public void changedUpdate(DocumentEvent e)
			{
				view.refilter();
			}
		});
		source.addListDataListener(new ListDataListener()
		{
			@Override
			public void intervalAdded(ListDataEvent e)
			{
				view.refilter();
			}
			
			@Override
			public void intervalRemoved(ListDataEvent e)
			{
				view.refilter();
			}
			
			@Override
			public void contentsChanged(ListDataEvent e)
			{
				view.refilter();
			}
		});
		// Fills the view once at start, since no event has fired yet.
		view.refilter();
	}
	
	public JTextField getTextField()
	{
		return field;
	}
	
	public void setFromStart(boolean fromStart)
	{
		this.fromStart = fromStart;
		view.refilter();
	}
	
	public ListModel<T> getDisplayListModel()
	{
		return view;
	}
	
	public ListModel<T> getListModel()
	{
		return source;
	}
	
	private boolean matches(T element)
	{
		// Read on every call, so a refilter always uses the current text; trimming makes blank
		// input match everything, and a fixed locale keeps case folding the same on every system.
		String text = field.getText().trim().toLowerCase(Locale.ENGLISH);
		if(text.isEmpty())
			return true;
		// String.valueOf turns a null element into the text null, so it can still be compared.
		String s = String.valueOf(element).toLowerCase(Locale.ENGLISH);
		return fromStart ? s.startsWith(text) : s.contains(text);
	}
	
	private final class FilteredModel extends AbstractListModel<T>
	{
		private List<T> items = new ArrayList<T>();
		
		void refilter()
		{
			List<T> next = new ArrayList<T>();
			for(int i = 0; i < source.getSize(); i++)
			{
				T e = source.getElementAt(i);
				if(matches(e))
					next.add(e);
			}
			int old = items.size();
			items = next;
			// The whole old range is reported removed and the whole new range added, not a
			// detailed diff; e.g. going from 5 shown to 2 fires removed 0 to 4, then added 0 to 1,
			// and an empty side fires nothing.
			if(old > 0)
				fireIntervalRemoved(this, 0, old - 1);
			if(!items.isEmpty())
				fireIntervalAdded(this, 0, items.size() - 1);
		}
		
		@Override
		public int getSize()
		{
			return items.size();
		}
		
		@Override
		public T getElementAt(int index)
		{
			return items.get(index);
		}
	}
}
