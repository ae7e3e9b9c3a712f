package callera.sw.util.platform;

import callera.core.lib.Game;
import callera.sw.Session;
import callera.sw.util.Locations;
import callera.sw.util.StreamGobbler;
import callera.sw.util.Util;
import callera.sw.util.platform.haxe.Haxe;

/**
 * Opens the game's generated Haxe project in Visual Studio Code (the program the settings name, else
 * "code" on the PATH), with the toolchain's environment.
 */
public class VSCode
{
	private VSCode()
	{
	}
	
	public static void openProject(Game game)
	{
		String program = Session.instance().fetchString(Session.VSCODE_PATH);
		new Util.CommandRunner(program.isEmpty() ? "code" : program, Locations.getHXProjectDir(game))
			.environment(Haxe.getCalleraEnvironment())
			.scanner(StreamGobbler.IGNORE_STREAM)
			.runAsync();
	}
}
