package callera.sw.app.tasks.buildgame;

import java.io.File;

import org.apache.log4j.Level;

import callera.core.lib.Game;
import callera.sw.prefs.runconfigs.BuildConfig;
import callera.sw.prefs.runconfigs.LaunchConfig;
import callera.sw.util.FileHelper;
import callera.sw.util.StreamGobbler;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.platform.haxe.OpenFL;

/**
 * Windows, Linux and Mac builds. Native code is compiled on the platform it runs on, so each builds
 * only on its own kind of machine. A test build is run by the toolchain itself; a published one is
 * zipped and saved where the user chooses.
 */
public class StandaloneGameBuilder extends GameBuilder
{
	public StandaloneGameBuilder(Game game, LaunchConfig launchConfig, BuildConfig buildConfig)
	{
		super(game, launchConfig, buildConfig);
	}
	
	@Override
	protected boolean buildRequirementsMet()
	{
		if(!platform.isAvailableOnHost())
		{
			MessageDialog.showErrorDialog("Can't Build Here", "A " + platform.getBuildString() + " build can only be made on " + platform.getBuildString() + ".");
			return false;
		}
		return true;
	}
	
	@Override
	protected StreamGobbler.StreamRunnable getLogMonitor()
	{
		return new StreamGobbler.StreamRunnable()
		{
			@Override
			public void done(int resultCode)
			{
				if(checkResult(resultCode, "Building for " + platform.getBuildString()) && buildConfig.isPublishing())
				{
					File exportPath = new File(OpenFL.getExportPath(buildConfig));
					String zip = new File(OpenFL.getExportFolder(buildConfig), "out.zip").getAbsolutePath();
					FileHelper.createZIPFile(zip, exportPath.getAbsolutePath(), exportPath.list(), true);
					chooseLocation(zip, ".zip");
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
