/*
 * Shows a modal list of issues from a check and decides whether the job stops.
 * checkAndPromptForIssues runs the check once and opens the window only when something was found.
 * It then blocks on setVisible until the dialog is disposed and returns the stop flag. Recheck
 * runs the same check again and closes the dialog with stop cleared once the check comes back
 * empty.
 */
package callera.sw.app.issues;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import callera.sw.SW;
import callera.sw.app.TaskManager;
import callera.sw.loc.LanguagePack;

/**
 * Lists the issues found before a job and lets the user fix them and check again, continue
 * (only when none is an error) or cancel.
 */
public class IssuesWindow extends JDialog
{
	private static final LanguagePack lang = LanguagePack.get();

	private final Supplier<List<Issue>> check;
	private final JEditorPane text = new JEditorPane("text/html", "");
	private final JButton proceed = new JButton(lang.get("globals.continue"));
	private List<Issue> issues;
	/**
	 * Starts true, so Cancel, or closing the dialog any other way, means the job stops. Only
	 * Continue or an empty recheck clears it.
	 */
	private boolean stop = true;

	private IssuesWindow(Supplier<List<Issue>> check, List<Issue> issues)
	{
		super(SW.get(), lang.get("issues.title"), true);
		this.check = check;

		text.setEditable(false);
		JScrollPane scroller = new JScrollPane(text);
		scroller.setPreferredSize(new Dimension(520, 260));

		JButton recheck = new JButton(lang.get("issues.recheck"));
		recheck.addActionListener(e -> showIssues(this.check.get()));
		proceed.addActionListener(e ->
		{
			stop = false;
			dispose();
		});
		JButton cancel = new JButton(lang.get("globals.cancel"));
		cancel.addActionListener(e -> dispose());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(recheck);
		buttons.add(proceed);
		buttons.add(cancel);

		JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(scroller, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);

		showIssues(issues);
		pack();
		setLocationRelativeTo(getOwner());
	}

	private void showIssues(List<Issue> found)
	{
		issues = found;

		if(found.isEmpty())
		{
			// Everything was fixed: the job goes on.
			stop = false;
			dispose();
			return;
		}

		StringBuilder sb = new StringBuilder("<html><body style='font-family:sans-serif'>");
		sb.append(lang.get("issues.found")).append("<ul>");

		for(Issue issue : found)
		{
			// Each severity gets its own colour. The info text is inserted as is, so its simple
			// HTML renders.
			String color = issue.getSeverity() == Severity.ERROR ? "#cc2222" : issue.getSeverity() == Severity.WARNING ? "#aa7700" : "#336699";
			sb.append("<li><b style='color:").append(color).append("'>").append(issue.getSeverity()).append("</b> ").append(issue.getInfoText()).append("</li>");
		}

		text.setText(sb.append("</ul></body></html>").toString());
		// Continue stays disabled while any error remains, so the user must fix it and recheck, or
		// cancel.
		proceed.setEnabled(found.stream().noneMatch(i -> i.getSeverity() == Severity.ERROR));
	}

	/**
	 * Returns true when the job must stop: an unresolved error, or the user cancelled. With no
	 * issues nothing is shown and false is returned.
	 */
	public static boolean checkAndPromptForIssues(Supplier<List<Issue>> check)
	{
		List<Issue> found = check.get();

		if(found.isEmpty())
		{
			return false;
		}

		IssuesWindow w = new IssuesWindow(check, found);

		if(w.issues.isEmpty())
		{
			return false;
		}

		TaskManager.preShowDialog();
		// The dialog is modal, so this blocks until a button, or closing the window, disposes it.
		w.setVisible(true);
		TaskManager.postShowDialog();

		return w.stop;
	}
}
