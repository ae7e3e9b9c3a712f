package callera.sw.util.platform.haxe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import callera.sw.app.Platform;
import callera.sw.prefs.runconfigs.BuildConfig;
import callera.sw.util.Util;
import callera.sw.util.dg.MessageDialog;

/**
 * The cppia host: a native program, built once per configuration from the callera-cppia library,
 * that runs the scripts that cppia builds compile to.
 */
public class Cppia
{
	private static final Logger log = Logger.getLogger(Cppia.class);
	
	private Cppia()
	{
	}
	
	/**
	 * The host program of this machine's desktop platform, as the host project builds it.
	 */
	public static File getHostProgram(BuildConfig buildConfig)
	{
		String target = Platform.standalone().getBuildString() + (buildConfig.debug ? "-debug" : "");
		return new File(Lime.getHaxelib("callera-cppia").getActiveLocation(), "bin" + File.separator + target + File.separator + Util.asExe("CppiaHost"));
	}
	
	/**
	 * Builds the host for this machine's desktop platform when it isn't built yet, or always when
	 * rebuild is set. Returns whether the host is ready.
	 */
	public static boolean prepareHost(BuildConfig buildConfig, boolean rebuild)
	{
		String hostProject = Lime.getHaxelib("callera-cppia").getActiveLocation();
		String target = Platform.standalone().getBuildString();
		
		if(!rebuild && getHostProgram(buildConfig).exists())
			return true;
		
		List<String> command = new ArrayList<String>();
		command.add(Util.asExe("haxelib"));
		command.add("run");
		command.add("lime");
		command.add("build");
		command.add("project.xml");
		command.add(target);
		command.add(buildConfig.debug ? "-debug" : "-release");
		
		log.info("Building the cppia host for " + target);
		int code = Util.buildCommand(true, command).workingDir(hostProject).environment(Haxe.getCalleraEnvironment()).runAndWait();
		if(code != 0)
		{
			MessageDialog.showErrorDialog("Cppia Host", "The cppia host could not be built (return code " + code + "). See the log for details.");
			return false;
		}
		return true;
	}
}
