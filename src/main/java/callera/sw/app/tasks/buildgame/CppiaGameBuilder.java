package callera.sw.app.tasks.buildgame;

import org.apache.log4j.Level;

import callera.core.lib.Game;
import callera.sw.prefs.runconfigs.BuildConfig;
import callera.sw.prefs.runconfigs.LaunchConfig;
import callera.sw.util.StreamGobbler;
import callera.sw.util.Util;
import callera.sw.util.platform.haxe.Cppia;
import callera.sw.util.platform.haxe.OpenFL;

/**
 * Cppia builds compile the game to a script that the prebuilt cppia host runs, which spares the
 * native compile. A test build is started in the host; a published script is saved where the user
 * chooses.
 */
public class CppiaGameBuilder extends GameBuilder
{
	public CppiaGameBuilder(Game game, LaunchConfig launchConfig, BuildConfig buildConfig)
	{
		super(game, launchConfig, buildConfig);
	}
	
	@Override
	protected boolean buildRequirementsMet()
	{
		return Cppia.prepareHost(buildConfig, false);
	}
	
	@Override
	protected StreamGobbler.StreamRunnable getLogMonitor()
	{
		return new StreamGobbler.StreamRunnable()
		{
			@Override
			public void done(int resultCode)
			{
				if(checkResult(resultCode, "Building for Cppia"))
				{
					if(buildConfig.isPublishing())
					{
						chooseLocation(OpenFL.getExportBinaryPath(buildConfig), ".cppia");
					}
					else
					{
						new Util.CommandRunner(Cppia.getHostProgram(buildConfig).getAbsolutePath(), OpenFL.getExportBinaryPath(buildConfig))
							.workingDir(OpenFL.getExportPath(buildConfig))
							.runAsync();
					}
				}
			}
			
			@Override
			public Level parse(String output)
			{
				return processOutput(output);
			}
		};
	}
	
	@Override
	protected boolean checkErrors(String output)
	{
		return false;
	}
}
