/*
 * Prompts again and again for a game name until VerificationHelper accepts it or the user cancels.
 * A rejected entry shows an error, and the prompt reopens pre-filled with the trimmed rejected
 * text.
 */
package callera.sw.app;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import callera.sw.loc.LanguagePack;
import callera.sw.util.VerificationHelper;
import callera.sw.util.dg.MessageDialog;

/**
 * Asks for a new game name (a valid folder name). Cancelling gives back the current name.
 */
public class RenameGameDialog
{
	private static final LanguagePack lang = LanguagePack.get();

	public static String show(JFrame owner, String currentName)
	{
		String name = currentName;

		while(true)
		{
			Object input = JOptionPane.showInputDialog(owner, lang.get("dg.game.saveas.i"), lang.get("dg.game.saveas"), JOptionPane.PLAIN_MESSAGE, null, null, name);

			if(input == null)
			{
				// Cancelling returns currentName unchanged, not the last text typed.
				return currentName;
			}

			name = input.toString().trim();

			if(VerificationHelper.isValidGameName(name))
			{
				return name;
			}

			MessageDialog.showErrorDialog(lang.get("dg.game.name.invalid"), lang.get("dg.game.name.invalid.i"));
		}
	}
}
