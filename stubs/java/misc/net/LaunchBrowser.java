// Stand-in for the bundled third-party helper misc.net.LaunchBrowser: opens web addresses and local pages in the desktop's browser.
package misc.net;

import java.awt.Desktop;
import java.net.URI;

import org.apache.log4j.Logger;

public class LaunchBrowser
{
	private static final Logger log = Logger.getLogger(LaunchBrowser.class);

	public static void openExternalURL(String url)
	{
		open(url);
	}

	/** url is a file: URI or a local path. */
	public static void openLocalURL(String url)
	{
		open(url.contains(":/") ? url : new java.io.File(url).toURI().toString());
	}

	private static void open(String url)
	{
		try
		{
			if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
			String os = System.getProperty("os.name").toLowerCase();
			String[] cmd = os.contains("win") ? new String[] {"rundll32", "url.dll,FileProtocolHandler", url}
				: os.contains("mac") ? new String[] {"open", url} : new String[] {"xdg-open", url};
			new ProcessBuilder(cmd).start();
		}
		catch(Exception e)
		{
			log.error("Could not open " + url, e);
		}
	}
}
