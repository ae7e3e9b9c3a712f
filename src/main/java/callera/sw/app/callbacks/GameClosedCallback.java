package callera.sw.app.callbacks;

import org.apache.log4j.Logger;

import callera.sw.app.App;

/**
 * Closes the game once it has been saved. A failed save keeps it open.
 */
public class GameClosedCallback extends AppCallback
{
	private static final Logger log = Logger.getLogger(GameClosedCallback.class);

	public GameClosedCallback(App app)
	{
		super(app);
	}

	@Override
	public void callWhenDone(boolean status)
	{
		if(status)
		{
			getApp().closeGame();
		}

		else
		{
			log.error("The game was not saved; closeGame skipped.");
		}
	}
}
