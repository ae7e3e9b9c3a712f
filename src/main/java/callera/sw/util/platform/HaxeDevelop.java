/*
 * Starts the HaxeDevelop program whose path is stored in the settings, in the background with the
 * toolchain's environment and its output discarded; an empty path or a missing file shows an error
 * dialog instead.
 */
package callera.sw.util.platform;

import java.io.File;

import callera.sw.Session;
import callera.sw.util.StreamGobbler;
import callera.sw.util.Util;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.platform.haxe.Haxe;

/**
 * Starts HaxeDevelop (the program the settings name) with the toolchain's environment.
 */
public class HaxeDevelop
{
	private HaxeDevelop()
	{
	}
	
	public static void launchWithCalleraEnvironment()
	{
		String program = Session.instance().fetchString(Session.HAXEDEVELOP_PATH);
		if(program.isEmpty() || !new File(program).exists())
		{
			MessageDialog.showErrorDialog("HaxeDevelop Not Found", "Set the location of HaxeDevelop in <b>File > Preferences</b>.");
			return;
		}
		new Util.CommandRunner(program).environment(Haxe.getCalleraEnvironment()).scanner(StreamGobbler.IGNORE_STREAM).runAsync();
	}
}
