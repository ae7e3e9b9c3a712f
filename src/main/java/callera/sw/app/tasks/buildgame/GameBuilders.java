/*
 * Maps each platform to a builder class and, for each build, creates a new builder by reflection
 * and starts it with saveAndRun. A platform must be registered before buildGame is called for it.
 * Registering the same platform again replaces the earlier class.
 */
package callera.sw.app.tasks.buildgame;

import java.util.EnumMap;
import java.util.Map;

import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.sw.app.Platform;
import callera.sw.prefs.runconfigs.BuildConfig;
import callera.sw.prefs.runconfigs.LaunchConfig;

/**
 * The builder class of each platform. A build gets a new builder, which saves the game and runs.
 */
public class GameBuilders
{
	private static final Logger log = Logger.getLogger(GameBuilders.class);
	
	/**
	 * Holds at most one builder class per platform.
	 */
	private final Map<Platform, Class<? extends GameBuilder>> builders = new EnumMap<Platform, Class<? extends GameBuilder>>(Platform.class);
	
	public void registerBuilder(Platform platform, Class<? extends GameBuilder> builder)
	{
		builders.put(platform, builder);
	}
	
	public void buildGame(Game game, LaunchConfig launchConfig, BuildConfig buildConfig)
	{
		Class<? extends GameBuilder> builder = builders.get(buildConfig.platform);
		if(builder == null)
		{
			log.error("No builder for " + buildConfig.platform);
			return;
		}
		
		try
		{
			// Each builder class needs a public constructor taking (Game, LaunchConfig,
			// BuildConfig), because getConstructor finds only public ones. If that constructor is
			// missing or throws, the error is logged and the build does not happen.
			builder.getConstructor(Game.class, LaunchConfig.class, BuildConfig.class).newInstance(game, launchConfig, buildConfig).saveAndRun();
		}
		catch(ReflectiveOperationException e)
		{
			log.error(e.getMessage(), e);
		}
	}
}
