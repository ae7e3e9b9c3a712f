/*
 * Imports a zipped game into the workspace. importGame builds a task whose callback refreshes the
 * Welcome Center on success or shows the recorded error. doInBackground expands the archive into a
 * fresh temporary folder, finds the folder holding game.xml, names the game and moves that folder
 * into the games folder. The temporary folder is removed on every path.
 */
package callera.sw.app.tasks;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

import callera.sw.SW;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.UI;
import callera.sw.util.dg.MessageDialog;

/**
 * Unpacks a zipped game (a .zip or .callera holding a game folder, or game.xml at its root) into
 * the workspace's games folder and refreshes the Welcome Center.
 */
public class ImportGameTask extends CalleraWorker
{
	private static final Logger log = Logger.getLogger(ImportGameTask.class);
	private static final LanguagePack lang = LanguagePack.get();

	private final File zip;
	private String gameName;
	private String error;

	private ImportGameTask(File zip)
	{
		this.zip = zip;
	}

	public static void importGameWithFileChooser()
	{
		File f = UI.showOpenFileChooser(lang.get("menu.file.importgame"), UI.ExtensionFilter.CALLERA_FILTER);

		if(f != null)
		{
			importGame(f);
		}
	}

	public static void importGame(File zip)
	{
		final ImportGameTask task = new ImportGameTask(zip);
		task.setCallback(new AppCallback(SW.get().getApp())
		{
			@Override
			public void callWhenDone(boolean status)
			{
				if(status)
				{
					SW.get().getApp().refreshWelcomeCenter();
					// gameName was set by doInBackground before done, which calls this callback,
					// runs.
					MessageDialog.showGenericDialog(lang.get("import.game.done"), task.gameName);
				}
				else
				{
					MessageDialog.showErrorDialog(lang.get("import.game.error"), task.error);
				}
			}
		});
		SW.get().getTaskManager().showProgress(lang.get("import.game.progress"));
		SW.get().getTaskManager().run(task);
	}

	@Override
	public Integer doInBackground()
	{
		// The timestamp gives each import its own temp folder, so leftovers from another import do
		// not mix in.
		File temp = new File(Locations.getTemporaryDirectory(), "import-" + System.currentTimeMillis());

		try
		{
			FileHelper.copyAllTo(zip.getPath(), temp.getPath());
			File root = findGameFolder(temp);

			if(root == null)
			{
				error = lang.get("import.game.nogame");
				return null;
			}

			// With game.xml at the archive's root, the name comes from the archive, e.g. "Space
			// Game.zip" gives "Space Game"; otherwise it is the subfolder's name.
			gameName = root.equals(temp) ? FilenameUtils.getBaseName(zip.getName()) : root.getName();
			File dest = new File(Locations.getGameLocation(gameName));

			// An existing game folder is never overwritten; the import fails with a message naming
			// it.
			if(dest.exists())
			{
				error = lang.get("import.game.exists", gameName);
				return null;
			}

			// The game folder is moved out before the finally block runs, so only what is left in
			// temp is deleted.
			FileUtils.moveDirectory(root, dest);
			log.info("Imported game " + gameName + " from " + zip);
			return 0;
		}
		catch(IOException | RuntimeException e)
		{
			log.error(e.getMessage(), e);
			error = e.getMessage();
			return null;
		}
		finally
		{
			// Runs on success, failure and exception alike.
			FileHelper.delete(temp);
		}
	}

	/**
	 * The folder holding game.xml: the unzip folder itself or one folder below it.
	 */
	private static File findGameFolder(File dir)
	{
		// Searches only the folder itself and its direct subfolders. When several subfolders hold
		// game.xml, the first in listFiles order wins, and that order is not specified.
		if(new File(dir, "game.xml").exists())
		{
			return dir;
		}

		// listFiles returns null when the folder cannot be listed; that case is treated as no
		// subfolders.
		File[] subs = dir.listFiles(File::isDirectory);

		for(File sub : subs == null ? new File[0] : subs)
		{
			if(new File(sub, "game.xml").exists())
			{
				return sub;
			}
		}

		return null;
	}
}
