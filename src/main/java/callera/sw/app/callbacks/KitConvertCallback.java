package callera.sw.app.callbacks;

import org.apache.log4j.Logger;

import callera.sw.app.App;

/**
 * Converts the game to a kit (or back) once it has been saved.
 */
public class KitConvertCallback extends AppCallback
{
	private static final Logger log = Logger.getLogger(KitConvertCallback.class);

	public KitConvertCallback(App app)
	{
		super(app);
	}

	@Override
	public void callWhenDone(boolean status)
	{
		if(status)
		{
			getApp().convertKit();
		}

		else
		{
			log.error("The game was not saved; convertKit skipped.");
		}
	}
}
