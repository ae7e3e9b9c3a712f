/*
 * Supplies the Flash steps of the shared game build: no host requirements, no output-based error
 * check, and a log monitor whose done callback decides what happens after the toolchain exits. A
 * failed result code stops there. Publishing offers the built .swf for saving. A browser launch
 * config copies the .swf to the Flash sandbox location and opens it at the game's screen size. Any
 * other test build needs no further step here.
 */
package callera.sw.app.tasks.buildgame;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.sw.prefs.runconfigs.BuildConfig;
import callera.sw.prefs.runconfigs.LaunchConfig;
import callera.sw.util.Locations;
import callera.sw.util.StreamGobbler;
import callera.sw.util.platform.Flash;
import callera.sw.util.platform.haxe.OpenFL;

/**
 * Flash builds. The toolchain plays a player test build itself; a browser test build is copied to
 * the sandbox and opened in the browser; a published movie is saved where the user chooses.
 */
public class FlashGameBuilder extends GameBuilder
{
	private static final Logger log = Logger.getLogger(FlashGameBuilder.class);
	
	public FlashGameBuilder(Game game, LaunchConfig launchConfig, BuildConfig buildConfig)
	{
		super(game, launchConfig, buildConfig);
	}
	
	@Override
	protected boolean buildRequirementsMet()
	{
		// Flash builds need no check of the host machine before starting.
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
				if(!checkResult(resultCode, "Building for Flash"))
					return;
				
				if(buildConfig.isPublishing())
				{
					chooseLocation(OpenFL.getExportBinaryPath(buildConfig), ".swf");
				}
				else if(launchConfig instanceof LaunchConfig.FlashLaunchConfig && ((LaunchConfig.FlashLaunchConfig) launchConfig).isBrowser())
				{
					try
					{
						// The copy comes first, so the browser opens only once the movie is in
						// place. If the copy fails, the launch is skipped and the error is logged
						// and shown.
						FileUtils.copyFile(new File(OpenFL.getExportBinaryPath(buildConfig)), new File(Locations.getFlashSWFLocation()));
						Flash.runSWFInBrowser(game.getScreenWidth(), game.getScreenHeight());
					}
					catch(IOException e)
					{
						log.error(e.getMessage(), e);
						showGenericError(e.getMessage());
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
		// Returns false for every line of output, so only the result code checked in done decides
		// success.
		return false;
	}
}
