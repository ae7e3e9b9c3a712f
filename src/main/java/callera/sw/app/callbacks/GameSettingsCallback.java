package callera.sw.app.callbacks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

import callera.sw.app.App;
import callera.sw.editors.game.settings.GamePropertiesDialog;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.dg.MessageDialog;

/**
 * Runs after the game was saved under its old name. saveAs copies the game folder to the new
 * name; otherwise the folder is renamed (after the dialog's settings are applied and saved). The
 * game is then closed and reopened under the new name.
 */
public class GameSettingsCallback extends AppCallback
{
	private static final Logger log = Logger.getLogger(GameSettingsCallback.class);
	private static final LanguagePack lang = LanguagePack.get();

	private final GamePropertiesDialog dg;
	private final String oldName;
	private final String newName;
	private final boolean saveAs;

	public GameSettingsCallback(App app, GamePropertiesDialog dg, String oldName, String newName, boolean saveAs)
	{
		super(app);
		this.dg = dg;
		this.oldName = oldName;
		this.newName = newName;
		this.saveAs = saveAs;
	}

	@Override
	public void callWhenDone(boolean status)
	{
		if(!status)
		{
			log.error("Game was not saved; not renaming " + oldName + " to " + newName);
			return;
		}

		if(dg != null)
		{
			// The dialog's other settings go into the game and are saved before it is closed.
			dg.finishSaveSettings();
			getApp().saveGame(new AppCallback(getApp())
			{
				public void callWhenDone(boolean saved)
				{
					if(saved)
					{
						moveAndReopen();
					}
				}
			});
		}

		else
		{
			moveAndReopen();
		}
	}

	private void moveAndReopen()
	{
		File oldDir = new File(Locations.getGameLocation(oldName));
		File newDir = new File(Locations.getGameLocation(newName));

		getApp().closeGame();

		// On a case-insensitive disk a change of case only names the same folder.
		boolean sameFolder = isSameFolder(oldDir, newDir);

		if(newDir.exists() && !sameFolder)
		{
			if(!saveAs)
			{
				log.error("Can't rename " + oldName + ": " + newDir + " exists.");
				MessageDialog.showErrorDialog(lang.get("dg.game.rename.error"), lang.get("dg.game.rename.error.i"));
				getApp().tryOpenGame(oldName);
				return;
			}

			// Replacing another game was confirmed by the user.
			FileHelper.delete(newDir);
		}

		if(saveAs && !sameFolder)
		{
			FileHelper.copyDirectory(oldDir, newDir);
		}

		else
		{
			File temp = new File(oldDir.getParentFile(), oldDir.getName() + ".renaming");

			boolean moved = oldDir.renameTo(temp);

			if(!moved || !temp.renameTo(newDir))
			{
				if(moved)
				{
					temp.renameTo(oldDir);
				}

				log.error("Couldn't rename " + oldDir + " to " + newDir);
				MessageDialog.showErrorDialog(lang.get("dg.game.rename.error"), lang.get("dg.game.rename.error.i"));
				getApp().tryOpenGame(oldName);
				return;
			}
		}

		try
		{
			File gameXML = new File(newDir, "game.xml");
			Document doc = FileHelper.readXMLFromFile(gameXML);
			doc.getDocumentElement().setAttribute("name", newName);
			FileHelper.writeXMLToFile(doc, gameXML);
		}

		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}

		log.info((saveAs ? "Copied " : "Renamed ") + oldName + " to " + newName);
		getApp().tryOpenGame(newName);
	}

	private static boolean isSameFolder(File a, File b)
	{
		try
		{
			return a.exists() && b.exists() && Files.isSameFile(a.toPath(), b.toPath());
		}

		catch(IOException e)
		{
			return false;
		}
	}
}
