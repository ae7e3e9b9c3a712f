/*
 * Builds a text that lists, per repository, its address followed by one indented line (id,
 * version, type) for each dependency to download. The text is shown read-only in an OK/Cancel
 * dialog. Only OK gives YES; Cancel or closing the dialog gives NO, and the result is fixed once
 * the constructor returns.
 */
package callera.sw.ext.net;

import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.commons.lang3.tuple.Pair;

import callera.sw.SW;
import callera.sw.app.TaskManager;
import callera.sw.ext.ExtensionDependency;
import callera.sw.ext.ExtensionDependencyManager.DependencySet;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;

/**
 * Lists the extension versions about to be downloaded, per repository, and asks to go ahead
 * (modal). The result is YES to install, NO otherwise.
 */
public class ExtensionUpdateDialog
{
	private static final LanguagePack lang = LanguagePack.get();

	private final UI.Choice result;

	public ExtensionUpdateDialog(List<Pair<ExtensionRepository, DependencySet>> downloadSets)
	{
		StringBuilder sb = new StringBuilder();

		for(Pair<ExtensionRepository, DependencySet> set : downloadSets)
		{
			sb.append(set.getLeft().url).append('\n');

			for(ExtensionDependency d : set.getRight().getAllDependencies())
			{
				sb.append("    ").append(d.id).append("  ").append(d.version).append(" (").append(d.type.name().toLowerCase()).append(")\n");
			}
		}

		// Rows are the line count plus one, capped at 15. For example, one repository with two
		// extensions gives 3 lines and 4 rows; longer lists scroll.
		JTextArea text = new JTextArea(sb.toString(), Math.min(15, sb.toString().split("\n").length + 1), 50);
		text.setEditable(false);
		Object[] message = {lang.get("extensions.update.confirm"), new JScrollPane(text)};

		TaskManager.preShowDialog();
		int r = JOptionPane.showConfirmDialog(SW.get(), message, lang.get("extensions.update.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		TaskManager.postShowDialog();
		result = r == JOptionPane.OK_OPTION ? UI.Choice.YES : UI.Choice.NO;
	}

	public UI.Choice getResult()
	{
		return result;
	}
}
