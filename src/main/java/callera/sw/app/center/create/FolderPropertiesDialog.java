/*
 * Shows a modal dialog prefilled with the folder's current name and description. The constructor
 * returns only after the dialog closes, so getResult is read afterwards. Only confirm writes to
 * the folder, and only with a non-blank name. Cancelling or closing the window therefore leaves
 * the folder untouched and the result at 1. The isNew flag changes nothing but the title and the
 * confirm button's label.
 */
package callera.sw.app.center.create;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import callera.core.lib.Folder;
import callera.sw.loc.LanguagePack;
import callera.sw.util.dg.MessageDialog;

/**
 * Edits a folder's name and description (modal). The result is 0 when the user confirmed, 1 when
 * the dialog was cancelled; only a confirmed dialog changes the folder.
 */
@SuppressWarnings("serial")
public class FolderPropertiesDialog extends JDialog
{
	private static final LanguagePack lang = LanguagePack.get();

	private final Folder folder;
	private final JTextField nameField;
	private final JTextField descField;
	/**
	 * Starts at 1, so a dialog closed from its window frame reads as cancelled.
	 */
	private int result = 1;

	public FolderPropertiesDialog(JFrame owner, Folder folder, boolean isNew)
	{
		super(owner, lang.get(isNew ? "folder.new.title" : "folder.edit.title"), true);
		this.folder = folder;

		nameField = new JTextField(folder.getName(), 24);
		descField = new JTextField(folder.getDescription(), 24);

		JPanel fields = new JPanel(new GridLayout(2, 2, 8, 8));
		fields.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		fields.add(new JLabel(lang.get("folder.name")));
		fields.add(nameField);
		fields.add(new JLabel(lang.get("folder.description")));
		fields.add(descField);

		JButton ok = new JButton(lang.get(isNew ? "globals.create" : "globals.ok"));
		ok.addActionListener(e -> confirm());
		JButton cancel = new JButton(lang.get("globals.cancel"));
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(ok);

		add(fields, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}

	private void confirm()
	{
		String name = nameField.getText().trim();

		// A name such as "   " trims to empty, and the dialog stays open with the folder
		// unchanged.
		if(name.isEmpty())
		{
			MessageDialog.showErrorDialog(lang.get("folder.name.empty"), "");
			return;
		}

		folder.setName(name);
		// The description is trimmed too and may end up empty; only the name must be non-blank.
		folder.setDescription(descField.getText().trim());
		result = 0;
		dispose();
	}

	public int getResult()
	{
		return result;
	}
}
