/*
 * Shows a modal dialog whose constructor blocks at setVisible until the dialog is disposed, so
 * getResult and getSelectedType are read after it returns. The kind combo holds every Game Center
 * page, plus the given page when it is not already among them. A null page is replaced by a pack
 * page with no pack. Confirm trims the name and rejects it when empty or already used by any
 * resource, snippet or scene. Only then does it store the name and close. Cancel closes with the
 * result still null.
 */
package callera.sw.app.center.create;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.app.center.AbstractPage;
import callera.sw.app.center.PackPage;
import callera.sw.app.center.ResourcePage;
import callera.sw.loc.LanguagePack;
import callera.sw.util.dg.MessageDialog;

/**
 * Asks for the kind and name of a new resource (modal). The kind list holds the Game Center's
 * pages, the given page (the pack kind when none is given) first selected. getResult is the name,
 * null when cancelled; getSelectedType is the chosen page.
 */
@SuppressWarnings("serial")
public class CreateNewDialog extends JDialog
{
	private static final LanguagePack lang = LanguagePack.get();

	private final JComboBox<AbstractPage<?>> types;
	private final JTextField nameField = new JTextField(24);
	/**
	 * Stays null unless confirm accepts a name.
	 */
	private String result;

	public CreateNewDialog(JFrame owner, AbstractPage<?> page)
	{
		super(owner, lang.get("create.title"), true);

		Vector<AbstractPage<?>> pages = new Vector<AbstractPage<?>>();
		List<ResourcePage> all = SW.get().getApp().getGameCenter().getPages();
		pages.addAll(all);

		// With no page given (File > New > Resource Pack) the pack kind is offered.
		if(page == null)
		{
			// A pack page with no pack lists nothing and is titled by its language key, so it only
			// stands for the pack kind here.
			page = new PackPage(null);
		}

		// A page already in the Game Center's list is not added a second time, so it appears once
		// in the combo.
		if(!pages.contains(page))
		{
			pages.add(page);
		}

		types = new JComboBox<AbstractPage<?>>(pages);
		types.setRenderer(new DefaultListCellRenderer()
		{
			@Override
			public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				// Any value that is not a page, such as null when nothing is selected, renders as
				// empty text.
				String text = value instanceof AbstractPage ? ((AbstractPage<?>) value).getPageName() : "";
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});

		types.setSelectedItem(page);

		JPanel fields = new JPanel(new GridLayout(2, 2, 8, 8));
		fields.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		fields.add(new JLabel(lang.get("create.type")));
		fields.add(types);
		fields.add(new JLabel(lang.get("create.name")));
		fields.add(nameField);

		JButton ok = new JButton(lang.get("globals.create"));
		ok.addActionListener(e -> confirm());
		JButton cancel = new JButton(lang.get("globals.cancel"));
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(ok);

		add(fields, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		// Pressing Enter runs confirm, just like clicking the create button.
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(owner);
		// The dialog is modal, so this call returns only after confirm or cancel disposes it.
		setVisible(true);
	}

	private void confirm()
	{
		String name = nameField.getText().trim();

		// A name of only spaces trims to "" and is rejected, and the dialog stays open for another
		// try.
		if(name.isEmpty())
		{
			MessageDialog.showErrorDialog(lang.get("create.name.empty"), "");
			return;
		}

		// The check covers resources, snippets and scenes whatever kind is chosen, so a new scene
		// cannot reuse a sound's name.
		if(nameTaken(name))
		{
			MessageDialog.showErrorDialog(lang.get("create.name.taken", name), "");
			return;
		}

		result = name;
		dispose();
	}

	private static boolean nameTaken(String name)
	{
		Game g = Game.getGame();
		return g.hasResourceWithName(name) || g.getSnippetWithName(name) != null || g.getSceneByName(name) != null;
	}

	public Object getResult()
	{
		return result;
	}

	public Object getSelectedType()
	{
		return types.getSelectedItem();
	}
}
