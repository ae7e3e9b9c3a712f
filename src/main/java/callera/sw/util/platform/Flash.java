package callera.sw.util.platform;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.StreamGobbler;
import callera.sw.util.Util;
import misc.net.LaunchBrowser;

/**
 * Plays a Flash movie: in the standalone player bundled under plaf/flash/, or in the browser through
 * a page beside the sandbox's test movie.
 */
public class Flash
{
	private static final Logger log = Logger.getLogger(Flash.class);
	
	private Flash()
	{
	}
	
	public static void runSWF(String path)
	{
		String player = new File(Locations.PLAF_FOLDER + "flash", Util.asExe("flashplayer")).getAbsolutePath();
		new Util.CommandRunner(player, new File(path).getAbsolutePath()).scanner(StreamGobbler.IGNORE_STREAM).runAsync();
	}
	
	/**
	 * Opens the sandbox's test movie in the browser, at the given size (a negative size fills the
	 * page).
	 */
	public static void runSWFInBrowser(int width, int height)
	{
		File swf = new File(Locations.getFlashSWFLocation());
		File page = new File(swf.getParentFile(), "game.html");
		String w = width < 0 ? "100%" : String.valueOf(width);
		String h = height < 0 ? "100%" : String.valueOf(height);
		try
		{
			FileHelper.writeStringToFile(page.getAbsolutePath(), "<html><body style=\"margin:0\"><embed src=\"" + swf.getName()
				+ "\" width=\"" + w + "\" height=\"" + h + "\" type=\"application/x-shockwave-flash\"></body></html>");
			LaunchBrowser.openLocalURL(page.toURI().toString());
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}
}
