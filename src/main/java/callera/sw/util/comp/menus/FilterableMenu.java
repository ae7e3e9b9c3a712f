/*
 * Keeps every added item in items and mirrors those matching the search text into the list model
 * shown. Typing and setTextProvider rebuild shown from items, while addToMenu appends to both
 * without a rebuild. When the list selection settles, showChild replaces the EAST panel with a
 * fresh nested FilterableMenu filled by the child filler and repacks the window. A click on an
 * item clears the menu selection path, then hands the item to the item action.
 */
package callera.sw.util.comp.menus;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.MenuSelectionManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A menu part listing items under a search field that narrows the list as one types. Clicking
 * an item runs the item action and closes the menus. With a child filler set, selecting an item
 * shows a second FilterableMenu beside the list that the filler fills for that item.
 */
public class FilterableMenu<E> extends JPanel
{
	private static final int VISIBLE_ROWS = 12;
	
	private final List<E> items = new ArrayList<E>();
	private final DefaultListModel<E> shown = new DefaultListModel<E>();
	private final JList<E> list = new JList<E>(shown);
	private final JTextField search = new JTextField(14);
	/**
	 * Gives each item's text for both the list cells and the matching.
	 */
	private Function<E, String> textProvider = String::valueOf;
	private Consumer<E> itemAction;
	private BiConsumer<FilterableMenu<?>, E> childFiller;
	private FilterableMenu<Object> child;
	
	public FilterableMenu()
	{
		super(new BorderLayout());
		add(search, BorderLayout.NORTH);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setVisibleRowCount(VISIBLE_ROWS);
		list.setCellRenderer(new DefaultListCellRenderer()
		{
			@SuppressWarnings("unchecked")
			@Override
			public java.awt.Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus)
			{
				JLabel c = (JLabel) super.getListCellRendererComponent(l, value, index, selected, focus);
				c.setText(textProvider.apply((E) value));
				return c;
			}
		});
		JScrollPane scroll = new JScrollPane(list);
		// 12 rows of 18 px give a list 216 px high and 200 px wide.
		scroll.setPreferredSize(new Dimension(200, VISIBLE_ROWS * 18));
		add(scroll, BorderLayout.CENTER);
		search.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				refilter();
			}
			
			@Override
			public void removeUpdate(DocumentEvent e)
			{
				refilter();
			}
			
			@Override
			public void changedUpdate(DocumentEvent e)
			{
				refilter();
			}
		});
		list.addListSelectionListener(e ->
		{
			// Reacts only once the selection stops changing; a cleared selection passes null,
			// which removes the child without adding one.
			if(!e.getValueIsAdjusting())
				showChild(list.getSelectedValue());
		});
		list.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				int i = list.locationToIndex(e.getPoint());
				// locationToIndex returns the nearest row even for a click below the last one, so
				// the cell bounds check keeps such clicks from picking an item; without an item
				// action nothing happens.
				if(i >= 0 && itemAction != null && list.getCellBounds(i, i).contains(e.getPoint()))
				{
					E item = shown.get(i);
					// Open menus are closed before the action runs.
					MenuSelectionManager.defaultManager().clearSelectedPath();
					itemAction.accept(item);
				}
			}
		});
	}
	
	public void setTextProvider(Function<E, String> provider)
	{
		textProvider = provider;
		refilter();
	}
	
	public void setMenuItemAction(Consumer<E> action)
	{
		itemAction = action;
	}
	
	public void setChildFilterable(BiConsumer<FilterableMenu<?>, E> filler)
	{
		childFiller = filler;
	}
	
	public void clearMenu()
	{
		items.clear();
		refilter();
	}
	
	public void addToMenu(E item)
	{
		items.add(item);
		// Tested against the current search text so shown stays what a full refilter would give.
		if(matches(item))
			shown.addElement(item);
	}
	
	private boolean matches(E item)
	{
		String q = search.getText().trim().toLowerCase(Locale.ENGLISH);
		// String.valueOf keeps a null text from the provider usable as the text null; a blank
		// query matches every item.
		return q.isEmpty() || String.valueOf(textProvider.apply(item)).toLowerCase(Locale.ENGLISH).contains(q);
	}
	
	private void refilter()
	{
		// Rebuilding from items keeps the order in which they were added.
		shown.clear();
		for(E item : items)
		{
			if(matches(item))
				shown.addElement(item);
		}
	}
	
	private void showChild(E item)
	{
		if(childFiller == null)
			return;
		if(child != null)
			remove(child);
		// The old child is dropped even when no new one is made, so at most one child panel exists
		// at a time.
		child = null;
		if(item != null)
		{
			child = new FilterableMenu<Object>();
			childFiller.accept(child, item);
			add(child, BorderLayout.EAST);
		}
		revalidate();
		repaint();
		java.awt.Window w = javax.swing.SwingUtilities.getWindowAncestor(this);
		// pack resizes the enclosing window to the new preferred size, so it grows when a child
		// appears and shrinks when it goes.
		if(w != null)
			w.pack();
	}
	
	/**
	 * A DelayedMenu holding one FilterableMenu.
	 */
	public static class DelayedFilterableMenu<E> extends DelayedMenu
	{
		/**
		 * Created with the menu; getFilterableMenu returns this same instance each time.
		 */
		private final FilterableMenu<E> menu = new FilterableMenu<E>();
		
		public DelayedFilterableMenu(String text)
		{
			super(text);
		}
		
		public FilterableMenu<E> getFilterableMenu()
		{
			return menu;
		}
	}
}
