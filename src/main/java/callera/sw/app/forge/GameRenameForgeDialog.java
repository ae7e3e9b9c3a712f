package callera.sw.app.forge;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import callera.sw.loc.LanguagePack;

/**
 * Asks for another name for a downloaded item whose name is taken (modal).
 */
public class GameRenameForgeDialog
{
	private final String result;

	public GameRenameForgeDialog(JFrame owner, String name)
	{
		LanguagePack lang = LanguagePack.get();
		String s = (String) JOptionPane.showInputDialog(owner, lang.get("forge.rename.msg", name), lang.get("globals.rename"), JOptionPane.PLAIN_MESSAGE, null, null, name);
		result = s == null || s.trim().isEmpty() ? null : s.trim();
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
