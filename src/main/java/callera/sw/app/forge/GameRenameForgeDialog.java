package callera.sw.app.forge;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import callera.sw.loc.LanguagePack;
import callera.sw.util.dg.MessageDialog;

/**
 * Asks for another name for a downloaded item whose name is taken (modal, on the event thread
 * from any thread).
 */
public class GameRenameForgeDialog
{
	private final String result;

	public GameRenameForgeDialog(JFrame owner, String name)
	{
		LanguagePack lang = LanguagePack.get();
		String[] s = new String[1];
		MessageDialog.showOnEDT(lang.get("forge.rename.msg", name), () -> s[0] = (String) JOptionPane.showInputDialog(owner, lang.get("forge.rename.msg", name), lang.get("globals.rename"), JOptionPane.PLAIN_MESSAGE, null, null, name));
		result = s[0] == null || s[0].trim().isEmpty() ? null : s[0].trim();
	}

	public boolean canceled()
	{
		return result == null;
	}

	public String getResult()
	{
		return result;
	}
}
