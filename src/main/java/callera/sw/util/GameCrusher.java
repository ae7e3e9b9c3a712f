package callera.sw.util;

import java.io.File;

import org.apache.log4j.Logger;

import callera.core.lib.Game;

/**
 * Deletes the files of a game that nothing in it uses any more: resource images and sounds whose
 * resource is gone, scene files of deleted scenes, and high-resolution images of scales the
 * project no longer includes.
 */
public class GameCrusher
{
	private static final Logger log = Logger.getLogger(GameCrusher.class);
	
	public static void crushGame(Game game)
	{
		int deleted = 0;
		for(File f : FileHelper.listFiles(new File(Locations.getSavedResourceLocation(game))))
		{
			Integer id = leadingID(f.getName());
			if(f.isFile() && id != null && (game.getResource(id) == null || isUnusedScale(game, f.getName())))
				deleted += remove(f);
		}
		for(File f : FileHelper.listFiles(new File(Locations.getGamePath(game, "scenes"))))
		{
			Integer id = leadingID(f.getName());
			if(f.isFile() && id != null && game.getScene(id) == null)
				deleted += remove(f);
		}
		for(File f : FileHelper.listFiles(new File(Locations.getGamePath(game, ".cache", "mbs", "scenes"))))
		{
			Integer id = leadingID(f.getName());
			if(f.isFile() && id != null && game.getScene(id) == null)
				deleted += remove(f);
		}
		log.info("Cleaned up " + game.getName() + ": " + deleted + " unused files deleted.");
	}
	
	/**
	 * The number the file name starts with ("12-0@2x.png" gives 12), or null.
	 */
	private static Integer leadingID(String name)
	{
		int i = 0;
		while(i < name.length() && Character.isDigit(name.charAt(i)))
			i++;
		if(i == 0 || i > 9 || (i < name.length() && name.charAt(i) != '-' && name.charAt(i) != '.' && name.charAt(i) != '@'))
			return null;
		return Integer.valueOf(name.substring(0, i));
	}
	
	private static boolean isUnusedScale(Game game, String name)
	{
		for(Game.Scale s : Game.Scale.values())
		{
			if(s != Game.Scale.X1 && name.contains(s.getSuffix() + ".") && !game.projectScales.getEnabledScales().contains(s))
				return true;
		}
		return false;
	}
	
	private static int remove(File f)
	{
		log.debug("Deleting unused file " + f);
		return FileHelper.delete(f) ? 1 : 0;
	}
}
