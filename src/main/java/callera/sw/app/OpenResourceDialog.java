/*
 * Lets the user find an item of the open game by typing part of its name and open it. The
 * constructor gathers the game's resources, scenes and snippets once into a sorted list. Every
 * edit of the text field rebuilds the shown list from that list and selects the first match. In
 * the field, the arrow keys move the list selection, Enter or a double-click opens the selected
 * item and closes the dialog, and Escape closes it. start shows the modal dialog between the task
 * manager's pre and post calls.
 */
package callera.sw.app;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import callera.core.engine.snippet.ISnippet;
import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.loc.LanguagePack;

/**
 * Quick open: type part of a name, pick a resource, scene or snippet of the open game, and it
 * opens in the workspace.
 */
public class OpenResourceDialog extends JDialog
{
	private static final LanguagePack lang = LanguagePack.get();

	/**
	 * Every candidate, gathered and sorted once; refilter copies matches from it into shown, so
	 * clearing the filter brings all of them back.
	 */
	private final List<AbstractResource> all = new ArrayList<AbstractResource>();
	private final DefaultListModel<AbstractResource> shown = new DefaultListModel<AbstractResource>();
	private final JList<AbstractResource> list = new JList<AbstractResource>(shown);
	private final JTextField filter = new JTextField();

	public OpenResourceDialog(JFrame owner)
	{
		super(owner, lang.get("menu.file.open"), true);

		Game game = Game.getGame();

		if(game != null)
		{
			for(Resource r : game.getResources().getResources())
				all.add(r);
			for(SceneModel m : game.getScenes())
				all.add(m);
			for(ISnippet s : game.getSnippets())
				all.add(s);
		}

		// Names are compared lowercased in the English locale, so the order ignores case and does
		// not depend on the user's default locale.
		all.sort(Comparator.comparing(r -> r.getName().toLowerCase(Locale.ENGLISH)));

		list.setCellRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus)
			{
				AbstractResource r = (AbstractResource) value;
				return super.getListCellRendererComponent(l, r.getName() + "  (" + r.getClass().getSimpleName() + ")", index, selected, focus);
			}
		});

		filter.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				refilter();
			}

			public void removeUpdate(DocumentEvent e)
			{
				refilter();
			}

			public void changedUpdate(DocumentEvent e)
			{
				refilter();
			}
		});

		filter.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				// With no selection i is -1, so Down selects the first row; Up stops at row 0 and
				// Down stops at the last row.
				int i = list.getSelectedIndex();

				if(e.getKeyCode() == KeyEvent.VK_DOWN && i < shown.size() - 1)
					list.setSelectedIndex(i + 1);
				else if(e.getKeyCode() == KeyEvent.VK_UP && i > 0)
					list.setSelectedIndex(i - 1);
				else if(e.getKeyCode() == KeyEvent.VK_ENTER)
					openSelected();
				else if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
					dispose();
			}
		});

		list.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if(e.getClickCount() == 2)
				{
					openSelected();
				}
			}
		});

		JScrollPane scroller = new JScrollPane(list);
		scroller.setPreferredSize(new Dimension(420, 300));

		getContentPane().setLayout(new BorderLayout(0, 6));
		((javax.swing.JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		getContentPane().add(filter, BorderLayout.NORTH);
		getContentPane().add(scroller, BorderLayout.CENTER);

		refilter();
		pack();
		setLocationRelativeTo(owner);
	}

	public void start()
	{
		TaskManager.preShowDialog();
		setVisible(true);
		TaskManager.postShowDialog();
	}

	private void refilter()
	{
		// The typed text is trimmed and lowercased the same way as names, and an empty filter
		// matches every name because every string contains the empty string. For example, " Hero "
		// becomes "hero" and matches "SuperHero".
		String text = filter.getText().trim().toLowerCase(Locale.ENGLISH);
		shown.clear();

		for(AbstractResource r : all)
		{
			if(r.getName().toLowerCase(Locale.ENGLISH).contains(text))
			{
				shown.addElement(r);
			}
		}

		// Selecting the first match lets Enter open the top hit without touching the list.
		if(!shown.isEmpty())
		{
			list.setSelectedIndex(0);
		}
	}

	private void openSelected()
	{
		AbstractResource r = list.getSelectedValue();

		// With an empty list there is no selection, so Enter or a double-click does nothing.
		if(r != null)
		{
			dispose();
			SW.get().getWorkspace().openResource(r, false);
		}
	}
}
