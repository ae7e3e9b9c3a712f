/*
 * Asks a question with one button per given answer and reports the chosen answer as a UI.Choice.
 * The texts and choices arrays run in parallel. The last choice is also the answer for closing,
 * Escape and headless runs. ask builds, sizes, shows and disposes the dialog on the event thread
 * while the caller waits.
 */
package callera.sw.util.dg;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.UI;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;

/**
 * A modal question with one button per answer. Closing the window gives the last answer (No or
 * Cancel). The static prompts work from any thread.
 */
public class YesNoQuestionDialog extends CalleraDialog
{
	protected static final LanguagePack lang = LanguagePack.get();
	
	private String msg, smallMsg;
	private UI.Choice[] choices;
	private String[] texts;
	private UI.Choice result;
	
	protected YesNoQuestionDialog(String msg, String smallMsg, String[] texts, UI.Choice[] choices)
	{
		// The super constructor calls createButtonPanel while choices is still null, so it gets
		// null and adds no bar; the title is empty.
		super(defaultOwner(), "", 440, 200, false);
		this.msg = msg;
		this.smallMsg = smallMsg;
		this.texts = texts;
		this.choices = choices;
		// Preset to the last choice so a window closed without a click still has an answer.
		result = choices[choices.length - 1];
		// Clears whatever the super constructor placed before adding the content and the real
		// button bar.
		getContentPane().removeAll();
		add(createContentPanel(), BorderLayout.CENTER);
		add(createButtonPanel(), BorderLayout.SOUTH);
	}
	
	@Override
	public JComponent createContentPanel()
	{
		JPanel p = new JPanel(new BorderLayout());
		p.setBackground(Theme.LIGHT_BG_COLOR);
		p.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
		// Newlines are turned into <br> only in the small text, not in the heading.
		String text = new HTML(msg == null ? "" : msg).bigFont().bold() + "<br><br>" + (smallMsg == null ? "" : smallMsg).replace("\n", "<br>");
		JLabel label = new JLabel(HTML.wrap("<div style=\"width:320px\">" + text + "</div>"));
		label.setForeground(Theme.TEXT_COLOR);
		p.add(label, BorderLayout.CENTER);
		return p;
	}
	
	@Override
	public JPanel createButtonPanel()
	{
		if(choices == null)
			return null;
		// The first answer goes rightmost and is the default button.
		JButton[] buttons = new JButton[choices.length];
		for(int i = 0; i < choices.length; i++)
		{
			final UI.Choice c = choices[i];
			// Reverse placement: for Yes, No, Cancel the buttons array becomes Cancel, No, Yes, so
			// Yes sits at index 2.
			int at = choices.length - 1 - i;
			buttons[at] = new GroupButton(0);
			buttons[at].setAction(new AbstractAction(texts[i])
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					result = c;
					setVisible(false);
				}
			});
		}
		return ButtonBarFactory.createButtonBar(this, buttons, 0);
	}
	
	@Override
	public void cancel()
	{
		result = choices[choices.length - 1];
		setVisible(false);
	}
	
	public UI.Choice getResult()
	{
		return result;
	}
	
	/**
	 * Shows the question and waits for the answer; a headless run gives the last answer.
	 */
	protected static UI.Choice ask(String msg, String smallMsg, String[] texts, UI.Choice[] choices)
	{
		// A one-element array lets the lambda hand the answer back; it keeps the last choice if
		// the job never runs, as in a headless run.
		UI.Choice[] answer = {choices[choices.length - 1]};
		MessageDialog.showOnEDT("question: " + msg, () ->
		{
			YesNoQuestionDialog dg = new YesNoQuestionDialog(msg, smallMsg, texts, choices);
			// Same sizing as MessageDialog but at least 440 wide: content preferring 300 by 100
			// gives 440 by 180.
			dg.setSize(Math.max(440, dg.getContentPane().getPreferredSize().width + 20), Math.max(180, dg.getContentPane().getPreferredSize().height + 50));
			dg.setLocationRelativeTo(dg.getOwner());
			dg.setVisible(true);
			answer[0] = dg.getResult();
			dg.dispose();
		});
		return answer[0];
	}
	
	public static UI.Choice showYesNoPrompt(String msg, String smallMsg)
	{
		return showYesNoPrompt(msg, smallMsg, lang.get("globals.yes"), lang.get("globals.no"));
	}
	
	public static UI.Choice showYesNoPrompt(String msg, String smallMsg, String yesText, String noText)
	{
		return ask(msg, smallMsg, new String[] {yesText, noText}, new UI.Choice[] {UI.Choice.YES, UI.Choice.NO});
	}
	
	public static UI.Choice showYesCancelPrompt(String msg, String smallMsg)
	{
		return showYesCancelPrompt(msg, smallMsg, lang.get("globals.yes"), lang.get("globals.cancel"));
	}
	
	public static UI.Choice showYesCancelPrompt(String msg, String smallMsg, String yesText, String cancelText)
	{
		return ask(msg, smallMsg, new String[] {yesText, cancelText}, new UI.Choice[] {UI.Choice.YES, UI.Choice.CANCEL});
	}
}
