package callera.sw.util;

import org.apache.log4j.Logger;

import com.jidesoft.swing.JideTabbedPane;

/**
 * The JIDE licence step of startup. The free jide-oss needs no licence and the commercial JIDE
 * modules are stand-ins here, so no key is set: this only logs the JIDE version in use.
 */
public class JIDE
{
	private static final Logger log = Logger.getLogger(JIDE.class);
	
	public static void verify()
	{
		log.info("JIDE " + JideTabbedPane.class.getPackage().getImplementationVersion() + ": no licence needed.");
	}
}
