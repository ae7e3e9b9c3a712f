/*
 * Shows generated code in a modeless dialog built around a viewer it is given. showCode loads the
 * text into that viewer, centres the dialog on its owner and shows it. Copy reads back whatever
 * text the viewer holds at that moment.
 */
package callera.sw.editors.snippet;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import callera.sw.loc.LanguagePack;

/**
 * The window that shows the code of a block ("View code"), with a button to copy it.
 */
public class CodeSnippetPreviewDialog extends JDialog
{
	private static final long serialVersionUID = 1L;
	private static final LanguagePack lang = LanguagePack.get();

	private final CodeSnippetViewer viewer;

	public CodeSnippetPreviewDialog(JFrame owner, CodeSnippetViewer viewer)
	{
		// Passing false makes the dialog modeless, so the window behind it stays usable while the
		// code is shown.
		super(owner, lang.get("block.act.code"), false);
		this.viewer = viewer;
		JButton copy = new JButton(lang.get("block.act.copy"));
		// The text is read from the viewer at click time; a null owner means nothing is notified
		// when the clipboard contents are later replaced.
		copy.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(viewer.getCode()), null));
		JButton close = new JButton(lang.get("globals.close"));
		// Close only hides the dialog, so showCode can show it again.
		close.addActionListener(e -> setVisible(false));
		JPanel buttons = new JPanel();
		buttons.add(copy);
		buttons.add(close);
		getContentPane().add(viewer);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
	}

	public void showCode(String code)
	{
		viewer.setCode(code);
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}
}
