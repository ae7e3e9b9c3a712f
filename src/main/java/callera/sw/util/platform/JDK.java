package callera.sw.util.platform;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;

import callera.sw.SW;
import callera.sw.Session;
import callera.sw.util.Util;
import callera.sw.util.dg.MessageDialog;

/**
 * The Java Development Kit that the Android and HTML5 publishing builds need: the one the settings
 * name (java.path), else JAVA_HOME, else the one this program runs on.
 */
public class JDK
{
	private static final Pattern VERSION = Pattern.compile("version \"(?:1\\.)?(\\d+)");
	
	private JDK()
	{
	}
	
	public static String getJavaHome()
	{
		String home = Session.instance().getJavaHome();
		if(home.isEmpty())
			home = Util.JAVA_HOME_ENV_VAR;
		if(home == null || home.isEmpty())
			home = System.getProperty("java.home");
		return home;
	}
	
	/**
	 * The major version of the JDK at home (8 for 1.8), or 0 when it has no javac or doesn't run.
	 */
	public static int getMajorVersion(String home)
	{
		File javac = new File(home, "bin" + File.separator + Util.asExe("javac"));
		if(!javac.exists())
			return 0;
		Matcher m = VERSION.matcher(Util.runCommand(true, new File(home, "bin" + File.separator + Util.asExe("java")).getAbsolutePath(), "-version"));
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}
	
	public static boolean checkJavaJDK(int majorVersion)
	{
		return getMajorVersion(getJavaHome()) >= majorVersion;
	}
	
	public static boolean checkVersionAndPromptForUpgrade(int majorVersion)
	{
		if(checkJavaJDK(majorVersion))
			return true;
		
		MessageDialog.showErrorDialog("JDK " + majorVersion + " Required",
			"This build needs a Java Development Kit, version " + majorVersion + " or newer.<br/>None was found at " + getJavaHome()
			+ ".<br/>Choose one under <b>File > Reinstall JDK</b>.");
		return false;
	}
	
	public static void addJavaHomeToEnvironment(Map<String, String> env)
	{
		env.put("JAVA_HOME", getJavaHome());
	}
	
	/**
	 * Lets the user choose the JDK folder; it is kept when it holds a JDK of at least that version.
	 */
	public static void reinstallJavaJDK(int majorVersion)
	{
		JFileChooser chooser = new JFileChooser(getJavaHome());
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle("Choose a JDK folder (version " + majorVersion + " or newer)");
		if(chooser.showOpenDialog(SW.get()) != JFileChooser.APPROVE_OPTION)
			return;
		
		String home = chooser.getSelectedFile().getAbsolutePath();
		if(getMajorVersion(home) < majorVersion)
		{
			MessageDialog.showErrorDialog("Not a JDK", "No JDK of version " + majorVersion + " or newer is in " + home + ".");
			return;
		}
		Session.instance().put(Session.JAVA_HOME, home);
		Session.instance().save();
	}
}
