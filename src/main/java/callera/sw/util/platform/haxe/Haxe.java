package callera.sw.util.platform.haxe;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import callera.sw.Session;
import callera.sw.util.Locations;
import callera.sw.util.Util;

/**
 * The Haxe toolchain the builds run with: the bundled one under plaf/haxe/, or the folders that the
 * toolchain settings (ext.haxe.path.override, ext.haxebin.path, ext.haxestd.path) point at.
 */
public class Haxe
{
	private static final Logger log = Logger.getLogger(Haxe.class);
	
	private static final Set<String> TOOLCHAIN_PROGRAMS = Set.of("haxe", "haxelib", "neko", "nekotools", "lime", "openfl");
	
	private Haxe()
	{
	}
	
	/**
	 * The folder holding the haxe and haxelib programs.
	 */
	public static String getBinFolder()
	{
		if(Session.instance().fetchBool(Session.HAXE_OVERRIDE_PATHS) && !Session.instance().fetchString(Session.HAXE_BIN_PATH).isEmpty())
			return new File(Session.instance().fetchString(Session.HAXE_BIN_PATH)).getAbsolutePath();
		return new File(Locations.PLAF_FOLDER, "haxe").getAbsolutePath();
	}
	
	public static String getStdFolder()
	{
		if(Session.instance().fetchBool(Session.HAXE_OVERRIDE_PATHS) && !Session.instance().fetchString(Session.HAXE_STD_PATH).isEmpty())
			return new File(Session.instance().fetchString(Session.HAXE_STD_PATH)).getAbsolutePath();
		return new File(getBinFolder(), "std").getAbsolutePath();
	}
	
	/**
	 * A new map each call, for the caller to add to: the toolchain's folders first on the PATH, its
	 * library and standard library folders, and the user config files that the build writes into
	 * the prefs folder.
	 */
	public static Map<String, String> getCalleraEnvironment()
	{
		Map<String, String> env = new HashMap<String, String>();
		String bin = getBinFolder();
		String neko = new File(Locations.PLAF_FOLDER, "neko").getAbsolutePath();
		env.put("PATH", bin + File.pathSeparator + neko + File.pathSeparator + Util.getSystemPathVariable());
		env.put("HAXEPATH", bin);
		env.put("HAXE_STD_PATH", getStdFolder());
		env.put("HAXELIB_PATH", new File(bin, "lib").getAbsolutePath());
		env.put("NEKOPATH", neko);
		env.put("HXCPP_CONFIG", new File(Locations.getPrefsDirectory(), ".hxcpp_config.xml").getAbsolutePath());
		env.put("LIME_CONFIG", new File(Locations.getPrefsDirectory(), ".lime_config.xml").getAbsolutePath());
		return env;
	}
	
	/**
	 * The toolchain's own report of its version, or "Not found" when it doesn't run.
	 */
	public static String getVersion()
	{
		String version = Util.buildCommand(true, java.util.List.of(Util.asExe("haxe"), "-version")).environment(getCalleraEnvironment()).runForOutput().trim();
		return version.isEmpty() ? "Not found" : version;
	}
	
	/**
	 * Ends the toolchain processes that this program started and that still run.
	 */
	public static void killProcesses()
	{
		ProcessHandle.current().descendants()
			.filter(p -> p.info().command().map(c -> TOOLCHAIN_PROGRAMS.contains(new File(c).getName().replace(".exe", ""))).orElse(false))
			.forEach(p ->
			{
				log.info("Ending " + p.info().command().orElse("") + " (" + p.pid() + ")");
				p.destroyForcibly();
			});
	}
}
