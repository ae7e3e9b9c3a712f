/*
 * Builds the HTML5 target: the JDK version check applies only to PUBLISHING builds, and after a
 * successful compile the monitor either zips the export for publishing or mounts it on the local
 * HTML5 server. Output lines go through the shared processOutput with no HTML5-specific error
 * patterns.
 */
package callera.sw.app.tasks.buildgame;

import java.io.File;

import org.apache.log4j.Level;

import callera.core.lib.Game;
import callera.sw.loc.LanguagePack;
import callera.sw.prefs.runconfigs.BuildConfig;
import callera.sw.prefs.runconfigs.LaunchConfig;
import callera.sw.util.FileHelper;
import callera.sw.util.StreamGobbler;
import callera.sw.util.platform.HTML5Server;
import callera.sw.util.platform.JDK;
import callera.sw.util.platform.haxe.OpenFL;

public class HTML5GameBuilder extends GameBuilder
{
	private static final LanguagePack lang = LanguagePack.get();
	/**
	 * Minimum JDK major version passed to the check; if the check fails, the requirement check
	 * returns false and the build stops.
	 */
	private static final int MINIMUM_JDK_VERSION = 8;

	public HTML5GameBuilder(Game game, LaunchConfig launchConfig, BuildConfig buildConfig)
	{
		super(game, launchConfig, buildConfig);
	}

	@Override
	protected boolean buildRequirementsMet()
	{
		// HTML5 only requires JDK 8 if we are doing a full release export
		if(buildConfig.type == BuildType.PUBLISHING)
		{
			if(!JDK.checkVersionAndPromptForUpgrade(MINIMUM_JDK_VERSION))
			{
				return false;
			}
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
				// checkResult hides progress and is true only for exit code 0 with no error line
				// seen.
				if(checkResult(resultCode, "Building for HTML5"))
				{
					if(buildConfig.isPublishing())
					{
						exportHTML5();
					}
					else
					{
						HTML5Server.mountHTMLGame(buildConfig);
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

	/**
	 * Removes the game's .js.map file, zips the remaining export files into out.zip in the export
	 * folder, then lets the user save it as .zip with an extra note.
	 */
	private void exportHTML5()
	{
		File sourceFile = new File(OpenFL.getExportPath(buildConfig));
		FileHelper.delete(new File(sourceFile, Game.getGame().getName() + ".js.map"));

		String zipSource = new File(OpenFL.getExportFolder(buildConfig), "out.zip").getAbsolutePath();
		FileHelper.createZIPFile(zipSource, sourceFile.getAbsolutePath(), sourceFile.list(), true);
		chooseLocation(zipSource, ".zip", "<br><br>" + lang.get("build.hx.msg.js"));
	}
}
