/*
 * Shows a modal getting-started dialog with a text label and three buttons: one opens the crash
 * course, one opens the new-game dialog, and one just closes. Both action buttons dispose the
 * dialog before acting. Opening the dialog also sets a session flag.
 */
package callera.sw.app;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.loc.LanguagePack;

/**
 * The getting-started dialog: a short introduction, with the crash course and a new game one
 * click away.
 */
public class IntroDialog extends JDialog
{
	private static final LanguagePack lang = LanguagePack.get();

	public IntroDialog(JFrame owner)
	{
		super(owner, lang.get("intro.title"), true);
		// The flag is set as soon as the dialog is built, whichever button the user presses
		// afterwards.
		Session.instance().put(Session.CRASH_COURSE_START, true);

		JButton course = new JButton(lang.get("intro.crashcourse"));
		course.addActionListener(e ->
		{
			dispose();
			App.showCrashCourse();
		});

		JButton newGame = new JButton(lang.get("intro.newgame"));
		// Enabled only when no game is open; the state is read once, when the dialog is built.
		newGame.setEnabled(Game.noGameOpened());
		newGame.addActionListener(e ->
		{
			dispose();
			SW.get().getApp().showNewGameDialog();
		});

		JButton close = new JButton(lang.get("globals.close"));
		close.addActionListener(e -> dispose());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(course);
		buttons.add(newGame);
		buttons.add(close);

		JPanel content = new JPanel(new BorderLayout(0, 10));
		content.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
		content.add(new JLabel("<html><div style='width:380px'>" + lang.get("intro.text") + "</div></html>"), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);

		pack();
		setLocationRelativeTo(owner);
		// Modal, so the constructor returns only after one of the buttons disposes the dialog.
		setVisible(true);
	}
}
