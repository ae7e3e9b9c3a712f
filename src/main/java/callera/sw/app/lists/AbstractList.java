package callera.sw.app.lists;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

import misc.comp.FileDrop;

import callera.sw.SW;
import callera.sw.loc.LanguagePack;
import callera.sw.util.comp.GenQuickListFilterField;

/**
 * A list of items shown as tiles (or as rows in plain mode). Double-click or Enter on an item
 * tells the ListListener; files dropped on it go to SW.handleDrop (importing a zipped game on the
 * game and kit lists). An empty list shows how to make a first item unless that is disabled.
 */
@SuppressWarnings("serial")
public class AbstractList<T> extends JList<T>
{
	private static final LanguagePack lang = LanguagePack.get();

	private final ListListener listener;
	private boolean showCreateNew = true;

	/**
	 * With a filter field, the list shows the field's filtered view of the model.
	 */
	public AbstractList(GenQuickListFilterField<T> filterField, ListCellRenderer<? super T> renderer, ListListener listener, ListModel<T> model, int cellWidth, int cellHeight)
	{
		super(filterField != null ? filterField.getDisplayListModel() : model);
		this.listener = listener;

		setCellRenderer(renderer);
		setLayoutOrientation(JList.HORIZONTAL_WRAP);
		setVisibleRowCount(-1);
		setFixedCellWidth(cellWidth);
		setFixedCellHeight(cellHeight);
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				int i = locationToIndex(e.getPoint());

				if(e.getClickCount() == 2 && i != -1 && getCellBounds(i, i).contains(e.getPoint()))
				{
					pick();
				}
			}
		});

		addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				if(e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					pick();
				}
			}
		});

		new FileDrop(this, BorderFactory.createEmptyBorder(), true, new FileDrop.Listener()
		{
			public void filesDropped(File[] files)
			{
				SW.get().handleDrop(AbstractList.this, files);
			}

			public void stringDropped(String s, String mimeType)
			{
				SW.get().handleStringDrop(s, mimeType);
			}
		});
	}

	private void pick()
	{
		T value = getSelectedValue();

		if(value != null && listener != null)
		{
			listener.pickedItem(value);
		}
	}

	/**
	 * One item per row, each as tall as its renderer needs.
	 */
	public void enablePlainMode()
	{
		setLayoutOrientation(JList.VERTICAL);
		setFixedCellHeight(-1);
	}

	public void disableCreateNew()
	{
		showCreateNew = false;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		if(showCreateNew && getModel().getSize() == 0)
		{
			String hint = lang.get("list.empty.createnew");
			g.setColor(Color.GRAY);
			g.setFont(getFont());
			int w = g.getFontMetrics().stringWidth(hint);
			g.drawString(hint, Math.max(5, (getWidth() - w) / 2), getHeight() / 2);
		}
	}
}
