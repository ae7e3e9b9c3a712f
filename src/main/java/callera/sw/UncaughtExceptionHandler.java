package callera.sw;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import callera.sw.util.dg.ExceptionDialog;

/**
 * The JVM's default handler for exceptions that no code caught: logs them and shows them to the user.
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private static final Logger log = Logger.getLogger(UncaughtExceptionHandler.class);
	
	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		log.error("Uncaught exception in thread " + t.getName(), e);
		
		if(!java.awt.GraphicsEnvironment.isHeadless())
			SwingUtilities.invokeLater(() -> ExceptionDialog.showExceptionDialog("Error", "An unexpected error occurred.", e));
	}
}
