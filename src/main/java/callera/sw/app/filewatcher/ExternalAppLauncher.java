package callera.sw.app.filewatcher;

import java.io.File;

import org.apache.log4j.Logger;

import callera.sw.Session;
import callera.sw.util.FileHelper;
import callera.sw.util.FileHelper.RevealAction;
import callera.sw.util.Util;

/**
 * Opens files in the user's external code editor (the code editor path setting), or in the
 * system's default program when none is set.
 */
public class ExternalAppLauncher
{
	private static final Logger log = Logger.getLogger(ExternalAppLauncher.class);

	public static void openInCodeEditor(File file, int line)
	{
		String editor = Session.instance().fetchString(Session.CODE_EDITOR_PATH);

		if(editor.isEmpty())
		{
			FileHelper.revealInExplorer(file, RevealAction.OPEN);
			return;
		}

		String path = file.getAbsolutePath();
		String name = new File(editor).getName().toLowerCase();
		String[] command;

		// Editors that take a line number get one: VS Code with -g, Sublime Text with file:line.
		if(line > 0 && name.startsWith("code"))
		{
			command = new String[]{editor, "-g", path + ":" + line};
		}

		else if(line > 0 && name.startsWith("subl"))
		{
			command = new String[]{editor, path + ":" + line};
		}

		else
		{
			command = new String[]{editor, path};
		}

		log.info("Opening " + path + " in " + editor);
		Util.buildCommand(command).runAsync();
	}
}
