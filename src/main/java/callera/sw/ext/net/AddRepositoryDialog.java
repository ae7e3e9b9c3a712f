/*
 * Does all its work in the constructor. It asks for an address, ignores a cancelled or blank
 * answer, and rejects addresses that do not start with http:, https: or file: (in any case) with
 * an error dialog. A valid address is passed, trimmed, to the repository manager.
 */
package callera.sw.ext.net;

import javax.swing.JOptionPane;

import callera.sw.SW;
import callera.sw.app.TaskManager;
import callera.sw.loc.LanguagePack;
import callera.sw.util.dg.MessageDialog;

/**
 * Asks for the address of an extension repository (modal) and adds it to the repositories.
 */
public class AddRepositoryDialog
{
	private static final LanguagePack lang = LanguagePack.get();

	public AddRepositoryDialog()
	{
		TaskManager.preShowDialog();
		String url = JOptionPane.showInputDialog(SW.get(), lang.get("extensions.repo.add.msg"), lang.get("extensions.repo.add"), JOptionPane.PLAIN_MESSAGE);
		TaskManager.postShowDialog();

		if(url == null || url.trim().isEmpty())
		{
			return;
		}

		url = url.trim();

		if(!url.matches("(?i)(https?|file):.+"))
		{
			MessageDialog.showErrorDialog(lang.get("extensions.repo.add.bad"), url);
			return;
		}

		SW.get().getExtensionRepositoryManager().addRepository(url);
	}
}
