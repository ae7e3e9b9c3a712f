/*
 * Shows the custom-block form modally. On OK it checks the name, then either creates a new custom
 * block and adds it as a game resource, or writes the form into the existing block. Because the
 * constructor blocks inside setVisible, callers read getResult and getBlock straight after
 * constructing.
 */
package callera.sw.editors.snippet.byob;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import callera.core.api.Reference;
import callera.core.engine.snippet.ISnippet;
import callera.core.lib.Game;
import callera.sw.data.CustomBlock;
import callera.sw.loc.LanguagePack;
import callera.sw.util.VerificationHelper;

/**
 * Creates or edits a custom block. Modal: the constructor returns when the dialog is closed;
 * getResult() is 0 when it was confirmed.
 */
public class BYOBDialog extends JDialog
{
	private static final long serialVersionUID = 1L;
	private static final LanguagePack lang = LanguagePack.get();

	private final ISnippet snippet;
	private final BYOBPanel panel;
	private CustomBlock block;
	private final boolean isNew;
	/**
	 * Starts at 1 (cancelled) and only a successful confirm sets 0, so closing the window counts
	 * as a cancel.
	 */
	private int result = 1;

	public BYOBDialog(JFrame owner, ISnippet snippet, CustomBlock block, String messageName, boolean isNew, boolean global)
	{
		super(owner, lang.get(isNew ? "byob.create" : "byob.edit"), true);
		this.snippet = snippet;
		this.block = block;
		// A null block is handled as new, even when isNew is false.
		this.isNew = isNew || block == null;
		panel = new BYOBPanel(block, messageName, global);
		JButton ok = new JButton(lang.get("globals.ok"));
		ok.addActionListener(e -> confirm());
		JButton cancel = new JButton(lang.get("globals.cancel"));
		cancel.addActionListener(e -> setVisible(false));
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(panel);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
		// Modal: this call returns only after confirm or Cancel hides the dialog.
		setVisible(true);
	}

	private void confirm()
	{
		String name = panel.messageName.getText().trim();

		// A name that is blank, or that becomes empty after removeNonAlphanumeric, is refused and
		// the dialog stays open.
		if(name.isEmpty() || VerificationHelper.removeNonAlphanumeric(name).isEmpty())
		{
			JOptionPane.showMessageDialog(this, lang.get("byob.error.name"));
			return;
		}

		if(isNew)
		{
			int ID = Game.getGame().getNextResourceID();
			// The new block takes the next resource ID. Its parent snippet and form values are set
			// before addResource, so it is complete when added.
			block = new CustomBlock(Reference.createReference(ID), name, "", name, panel.global.isSelected(), null);
			block.setParentSnippet(snippet);
			panel.applyTo(block);
			Game.getGame().addResource(block);
		}
		else
		{
			panel.applyTo(block);
		}

		result = 0;
		setVisible(false);
	}

	/** 0 when confirmed, 1 when cancelled. */
	public int getResult()
	{
		return result;
	}

	/** The created or edited custom block. */
	public CustomBlock getBlock()
	{
		return block;
	}
}
