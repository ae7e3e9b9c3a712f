package callera.sw.app.gamecontroller.log;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import callera.sw.app.gamecontroller.GameControllerWindow;

/**
 * Collects the trace lines that running games send over the game interface. Each line also goes
 * to the toolset log (and so to the log viewer).
 */
public class LogManager
{
	private static final Logger log = Logger.getLogger("game");
	private static final List<String> lines = new ArrayList<String>();

	/**
	 * Starts a new collection for a new test run.
	 */
	public static void init()
	{
		synchronized(lines)
		{
			lines.clear();
		}

		GameControllerWindow.refresh();
	}

	public static void add(String source, String line)
	{
		String entry = "[" + source + "] " + line;

		synchronized(lines)
		{
			lines.add(entry);
		}

		log.info(entry);
		GameControllerWindow.logAdded(entry);
	}

	public static List<String> getLines()
	{
		synchronized(lines)
		{
			return new ArrayList<String>(lines);
		}
	}
}
