/*
 * Builds a modal licence dialog: a bold title, the HTML agreement in a scroll pane, a note, and
 * Decline and Accept buttons. Link clicks open in the external browser. The constructor blocks
 * until the dialog is closed, and the caller then reads getResult.
 */
package callera.sw.app;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;

import misc.net.LaunchBrowser;

import callera.sw.loc.LanguagePack;

/**
 * Shows the licence agreement (HTML) between a title and a note, and waits for Accept or
 * Decline. getResult is 0 when accepted; closing the window counts as declining.
 */
public class EULADialog extends JDialog
{
	private static final LanguagePack lang = LanguagePack.get();

	/**
	 * Starts at 1 so that Decline and closing the window, which only dispose, leave a non-zero
	 * result; only Accept sets 0.
	 */
	private int result = 1;

	public EULADialog(JFrame owner, String northTitle, String southTitle, String html)
	{
		super(owner, lang.get("eula.title"), true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		JEditorPane text = new JEditorPane("text/html", html);
		text.setEditable(false);
		// Moves the caret to the start so the scroll pane opens at the top of the text rather than
		// wherever loading left it.
		text.setCaretPosition(0);
		text.addHyperlinkListener(e ->
		{
			// Reacts only to clicks (ACTIVATED), not hover enter or exit events. A link whose URL
			// could not be resolved has a null getURL and is ignored.
			if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null)
			{
				LaunchBrowser.openExternalURL(e.getURL().toString());
			}
		});

		JScrollPane scroller = new JScrollPane(text);
		scroller.setPreferredSize(new Dimension(640, 420));

		JButton accept = new JButton(lang.get("eula.accept"));
		accept.addActionListener(e ->
		{
			result = 0;
			dispose();
		});

		JButton decline = new JButton(lang.get("eula.decline"));
		decline.addActionListener(e -> dispose());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(decline);
		buttons.add(accept);

		JPanel south = new JPanel(new BorderLayout());
		south.add(new JLabel("<html>" + southTitle + "</html>"), BorderLayout.CENTER);
		south.add(buttons, BorderLayout.SOUTH);

		JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		content.add(new JLabel("<html><b>" + northTitle + "</b></html>"), BorderLayout.NORTH);
		content.add(scroller, BorderLayout.CENTER);
		content.add(south, BorderLayout.SOUTH);
		setContentPane(content);

		// Pressing Enter in the dialog triggers Accept.
		getRootPane().setDefaultButton(accept);
		pack();
		setLocationRelativeTo(owner);
		// Modal, so this blocks until Accept or Decline disposes the dialog; getResult is
		// meaningful only after the constructor returns.
		setVisible(true);
	}

	public int getResult()
	{
		return result;
	}
}
