/*
 * Save callback: on success it calls the app's doUpdateLanguage, on failure it only logs an error.
 */
package callera.sw.app.callbacks;

import org.apache.log4j.Logger;

import callera.sw.app.App;

/**
 * Downloads the language pack once the game has been saved.
 */
public class UpdateLanguageCallback extends AppCallback
{
	private static final Logger log = Logger.getLogger(UpdateLanguageCallback.class);

	public UpdateLanguageCallback(App app)
	{
		super(app);
	}

	@Override
	public void callWhenDone(boolean status)
	{
		if(status)
		{
			getApp().doUpdateLanguage();
		}

		else
		{
			log.error("The game was not saved; doUpdateLanguage skipped.");
		}
	}
}
