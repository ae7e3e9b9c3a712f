/*
 * Zips one workspace game folder into a file the user chooses. begin runs on the event thread: it
 * asks for the target, attaches a callback that reports the outcome, shows progress and hands the
 * task to the TaskManager. doInBackground then writes the archive, and a null return becomes the
 * error dialog.
 */
package callera.sw.app.tasks;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.FileHelper.RevealAction;
import callera.sw.util.Locations;
import callera.sw.util.UI;
import callera.sw.util.dg.MessageDialog;

/**
 * Writes a game folder of the workspace to a .zip the user picks (ImportGameTask reads it back).
 */
public class ExportGameTask extends CalleraWorker
{
	private static final Logger log = Logger.getLogger(ExportGameTask.class);
	private static final LanguagePack lang = LanguagePack.get();

	private final String gameName;
	private File target;

	public ExportGameTask(String gameName)
	{
		this.gameName = gameName;
	}

	/**
	 * Asks where to write the zip, then zips in the background.
	 */
	public void begin()
	{
		// A cancelled chooser returns null; the task is then never run and no callback is set.
		target = UI.showSaveFileChooser(lang.get("menu.file.exportgame"), gameName + ".zip");

		if(target == null)
		{
			return;
		}

		// Appends .zip when the chosen name lacks it, e.g. "mygame" becomes "mygame.zip".
		target = FileHelper.ensureFileEndsWith(target, ".zip");
		setCallback(new AppCallback(SW.get().getApp())
		{
			@Override
			public void callWhenDone(boolean status)
			{
				if(!status)
				{
					MessageDialog.showErrorDialog(lang.get("export.game.error"), target.getAbsolutePath());
					return;
				}

				MessageDialog.showGenericDialog(lang.get("export.game.done"), target.getAbsolutePath());

				// The file is revealed only when the export-popup preference is on.
				if(Session.instance().fetchBool(Session.PREFS_EXPORT_POPUP))
				{
					FileHelper.revealInExplorer(target.getAbsolutePath(), RevealAction.SELECT);
				}
			}
		});
		// Progress is shown before the task starts; the base class hides it when the task ends.
		SW.get().getTaskManager().showProgress(lang.get("export.game.progress"));
		SW.get().getTaskManager().run(this);
	}

	@Override
	public Integer doInBackground()
	{
		File dir = new File(Locations.getGameLocation(gameName));

		try
		{
			boolean done = FileHelper.archiveCopyAllTo(dir.getAbsolutePath(), target.getAbsolutePath());
			log.info((done ? "Exported " : "Could not export ") + gameName + " to " + target);
			// A false result from the archiver becomes null, so the callback shows the error
			// dialog.
			return done ? 0 : null;
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			return null;
		}
	}
}
