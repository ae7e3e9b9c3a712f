// Stand-in for the bundled third-party helper misc.MacHandler: routes the macOS application menu (About, Preferences, Quit) to the app's handlers.
package misc;

import java.awt.Desktop;

import org.apache.log4j.Logger;

public class MacHandler
{
	private static final Logger log = Logger.getLogger(MacHandler.class);

	private Object app;

	/** app answers showAbout(), showPrefs() and appClosing(). */
	public void setApp(Object app)
	{
		this.app = app;
		if(!Desktop.isDesktopSupported())
			return;
		Desktop d = Desktop.getDesktop();
		try
		{
			d.setAboutHandler(e -> call("showAbout"));
			d.setPreferencesHandler(e -> call("showPrefs"));
			d.setQuitHandler((e, response) ->
			{
				response.cancelQuit();
				call("appClosing");
			});
		}
		catch(UnsupportedOperationException e)
		{
			log.debug("No application menu handlers on this platform.");
		}
	}

	private void call(String method)
	{
		try
		{
			app.getClass().getMethod(method).invoke(app);
		}
		catch(ReflectiveOperationException e)
		{
			log.error("Could not run " + method, e);
		}
	}
}
