package callera.sw.app.callbacks;

import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.sw.app.App;
import callera.sw.loc.LanguagePack;
import callera.sw.util.dg.MessageDialog;

/**
 * Runs after a newly built game has been written to the workspace. The in-memory game was only
 * needed for writing; the game is then opened from its folder like any other.
 */
public class GameCreatedCallback extends AppCallback
{
	private static final Logger log = Logger.getLogger(GameCreatedCallback.class);
	private static final LanguagePack lang = LanguagePack.get();

	public GameCreatedCallback(App app)
	{
		super(app);
	}

	@Override
	public void callWhenDone(boolean status)
	{
		Game created = Game.getGame();
		Game.setCurrentGame(null);

		if(!status || created == null)
		{
			log.error("The new game could not be saved.");
			MessageDialog.showErrorDialog(lang.get("dg.game.new.error"), lang.get("dg.game.new.error.save"));
			return;
		}

		getApp().tryOpenGame(created.getName());
	}
}
