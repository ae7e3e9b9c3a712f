/*
 * Shows a resizable modal window with a heading, a short text and a read-only monospaced text area
 * in a scroll pane, all from its constructor. The fields are stored before createContentPanel is
 * called, since it reads them. The window is shown through MessageDialog.showOnEDT and disposed as
 * soon as it is hidden, so each message needs a new instance.
 */
package callera.sw.util.dg;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;

/**
 * A modal message with a text area (such as a tool's output) that can be selected and copied.
 * The constructor shows it and returns once it is closed.
 */
public class MessageDialogWithTextArea extends CalleraDialog
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private String msg, smallMsg, text;
	
	public MessageDialogWithTextArea(String title, String msg, String smallMsg, String text)
	{
		super(defaultOwner(), title, 560, 400, true);
		this.msg = msg;
		this.smallMsg = smallMsg;
		this.text = text;
		add(createContentPanel(), BorderLayout.CENTER);
		setLocationRelativeTo(getOwner());
		// In a headless run the message and the whole text go to the log instead.
		MessageDialog.showOnEDT(msg + "\n" + text, () -> setVisible(true));
		dispose();
	}
	
	@Override
	public JComponent createContentPanel()
	{
		JPanel p = new JPanel(new BorderLayout(0, 10));
		p.setBackground(Theme.LIGHT_BG_COLOR);
		p.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
		JLabel label = new JLabel(HTML.wrap(new HTML(msg == null ? "" : msg).bigFont().bold() + "<br>" + (smallMsg == null ? "" : smallMsg)));
		label.setForeground(Theme.TEXT_COLOR);
		p.add(label, BorderLayout.NORTH);
		JTextArea area = new JTextArea(text == null ? "" : text);
		area.setEditable(false);
		area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		// Caret at the start, so the view opens at the first line.
		area.setCaretPosition(0);
		JScrollPane scroll = new JScrollPane(area);
		// Preferred size for the text; the window itself starts at 560 by 400 and can be resized.
		scroll.setPreferredSize(new Dimension(500, 240));
		p.add(scroll, BorderLayout.CENTER);
		return p;
	}
	
	@Override
	public JPanel createButtonPanel()
	{
		JButton ok = new GroupButton(0);
		ok.setAction(new AbstractAction(lang.get("globals.ok"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});
		return ButtonBarFactory.createButtonBar(this, new JButton[] {ok}, 0);
	}
	
	@Override
	public void cancel()
	{
		setVisible(false);
	}
}
