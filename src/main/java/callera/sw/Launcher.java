package callera.sw;

import java.io.IOException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import misc.Version;

/**
 * Starts the program: console logging, the default uncaught-exception handler, the splash, then SW.
 * The working directory must be the install folder (res/, data/, plaf/, prefs/ are read relative to it).
 */
public class Launcher
{
	public static final Version CALLERA_VERSION = new Version("4.0.0");
	public static final Version GAME_FORMAT = new Version("4.0.0");
	
	public static void main(String[] args) throws IOException
	{
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.INFO);
		
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
		
		Splash splash = new Splash();
		splash.setVisible(true);
		
		SW.main(splash);
	}
}
