package callera.sw.util.dg;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Shows an error together with the stack trace of its cause.
 */
public class ExceptionDialog
{
	private static final Logger log = Logger.getLogger(ExceptionDialog.class);
	
	public static void showExceptionDialog(String msg, String smallMsg, Throwable e)
	{
		log.error(msg + ": " + smallMsg, e);
		String trace = e == null ? "" : ExceptionUtils.getStackTrace(e);
		MessageDialog.showOnEDT(msg, () -> new MessageDialogWithTextArea(msg, msg, smallMsg, trace));
	}
}
