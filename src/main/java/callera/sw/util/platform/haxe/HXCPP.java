package callera.sw.util.platform.haxe;

import java.awt.GridLayout;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import callera.sw.SW;
import callera.sw.Session;
import callera.sw.util.Locations;

/**
 * The C++ compile cache of native builds: whether it is used, where it is and how large it may grow
 * (in megabytes). The values go into the toolchain's config file before each build.
 */
public class HXCPP
{
	private HXCPP()
	{
	}
	
	public static boolean isCompileCacheEnabled()
	{
		return Session.instance().fetchBool(Session.COMPILE_CACHE_ENABLED, false);
	}
	
	public static String getCompileCacheLocation()
	{
		String loc = Session.instance().fetchString(Session.COMPILE_CACHE_LOCATION);
		return loc.isEmpty() ? new File(Locations.getWorkspaceRoot(), "hxcpp-cache").getAbsolutePath() : loc;
	}
	
	public static int getCompileCacheMaxSize()
	{
		return Session.instance().fetchInt(Session.COMPILE_CACHE_MAX_SIZE, 1000);
	}
	
	/**
	 * Lets the user turn the cache on or off and set its folder and size.
	 */
	public static void setup()
	{
		JCheckBox enabled = new JCheckBox("Use the compile cache", isCompileCacheEnabled());
		JTextField location = new JTextField(getCompileCacheLocation(), 30);
		JSpinner size = new JSpinner(new SpinnerNumberModel(getCompileCacheMaxSize(), 1, 100000, 100));
		
		JPanel panel = new JPanel(new GridLayout(0, 1, 0, 4));
		panel.add(enabled);
		panel.add(new JLabel("Folder"));
		panel.add(location);
		panel.add(new JLabel("Maximum size (MB)"));
		panel.add(size);
		
		if(JOptionPane.showConfirmDialog(SW.get(), panel, "Compile Cache", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
		{
			Session.instance().put(Session.COMPILE_CACHE_ENABLED, enabled.isSelected());
			Session.instance().put(Session.COMPILE_CACHE_LOCATION, location.getText().trim());
			Session.instance().put(Session.COMPILE_CACHE_MAX_SIZE, (Integer) size.getValue());
			Session.instance().save();
		}
	}
}
