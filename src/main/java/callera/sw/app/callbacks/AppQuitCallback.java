package callera.sw.app.callbacks;

import org.apache.log4j.Logger;

import callera.sw.app.App;

/**
 * Quits once the game has been saved. A failed save keeps the app open.
 */
public class AppQuitCallback extends AppCallback
{
	private static final Logger log = Logger.getLogger(AppQuitCallback.class);

	public AppQuitCallback(App app)
	{
		super(app);
	}

	@Override
	public void callWhenDone(boolean status)
	{
		if(status)
		{
			getApp().appClosed();
		}

		else
		{
			log.error("The game was not saved; appClosed skipped.");
		}
	}
}
