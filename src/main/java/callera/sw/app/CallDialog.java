/*
 * Builds a modal help dialog with an explanatory label, three option buttons (help pages, a chat
 * web page, generating logs) and a close button. The constructor packs the dialog, centres it on
 * the main window and shows it, so it returns only after the dialog is closed.
 */
package callera.sw.app;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import callera.sw.SW;
import callera.sw.loc.LanguagePack;

/**
 * "Get help": points the user to the help pages and the chat, or packs the logs to send with a
 * problem report.
 */
public class CallDialog extends JDialog
{
	private static final LanguagePack lang = LanguagePack.get();

	public CallDialog()
	{
		super(SW.get(), lang.get("call.title"), true);

		JPanel options = new JPanel(new GridLayout(0, 1, 0, 6));
		options.add(option(lang.get("call.help"), () -> App.showHelp()));
		options.add(option(lang.get("call.chat"), () -> App.showWebpage("http://www.appvendor.example/chat/")));
		options.add(option(lang.get("call.logs"), () -> SW.get().getApp().generateLogs()));

		JButton close = new JButton(lang.get("globals.close"));
		close.addActionListener(e -> dispose());

		JPanel content = new JPanel(new BorderLayout(0, 10));
		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		content.add(new JLabel("<html>" + lang.get("call.text") + "</html>"), BorderLayout.NORTH);
		content.add(options, BorderLayout.CENTER);
		content.add(close, BorderLayout.SOUTH);
		setContentPane(content);

		pack();
		setLocationRelativeTo(SW.get());
		// The dialog is modal, so this call blocks the constructor until one of the buttons
		// disposes it.
		setVisible(true);
	}

	private JButton option(String text, Runnable r)
	{
		JButton b = new JButton(text);
		b.addActionListener(e ->
		{
			// The dialog is disposed before the task runs, so the modal dialog is gone before the
			// task opens a browser or starts log generation.
			dispose();
			r.run();
		});
		return b;
	}
}
