/*
 * Constructing the task already shows the progress message. doInBackground reads the game, sets it
 * as current, loads it and runs its event check; on any failure it clears the current game. done
 * then either reports the error or performs the event-thread steps that show the Game Center and
 * retitle the window.
 */
package callera.sw.app.tasks;

import java.io.IOException;

import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.actions.Actions;
import callera.sw.app.App;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Locations;
import callera.sw.util.dg.MessageDialog;

/**
 * Reads a game of the workspace (Game.create), makes it the open game and loads its resources in
 * the background; then, on the event thread, swaps the Welcome Center for the Game Center.
 */
public class OpenGameTask extends CalleraWorker
{
	private static final Logger log = Logger.getLogger(OpenGameTask.class);
	private static final LanguagePack lang = LanguagePack.get();

	private final String gameName;
	private Game game;
	private String error;

	public OpenGameTask(String gameName)
	{
		this.gameName = gameName;
		SW.get().getTaskManager().showProgress(lang.get("game.opening", gameName));
	}

	@Override
	public Integer doInBackground()
	{
		try
		{
			game = Game.create(Locations.getGameLocation(gameName));

			// A null game records only the game's name as the error text.
			if(game == null)
			{
				error = gameName;
				return null;
			}

			// The game is made current before load and eventCheck run.
			Game.setCurrentGame(game);
			game.load();
			game.eventCheck();
			return 0;
		}
		catch(IOException | RuntimeException e)
		{
			log.error(e.getMessage(), e);
			error = e.getMessage();
			// On failure no partly loaded game stays current.
			Game.setCurrentGame(null);
			game = null;
			return null;
		}
	}

	@Override
	public void done(boolean status)
	{
		super.done(status);

		// Also covers a cancelled task, where game may be set; the current game is cleared in that
		// case too.
		if(!status || game == null)
		{
			Game.setCurrentGame(null);
			MessageDialog.showErrorDialog(lang.get("game.open.error"), String.valueOf(error));
			return;
		}

		log.info("Opened game: " + gameName);
		App app = SW.get().getApp();
		// The orphaned-event check runs here on the event thread; the Welcome Center closes before
		// the extension manager and Game Center get the game.
		game.orphanedEventCheck();
		app.forceWelcomeCenterToClose();
		SW.get().getExtensionManager().setGame(game);
		app.showGameCenter();
		Actions.gameOpened();
		SW.get().setAppTitle(game.getName());
	}
}
