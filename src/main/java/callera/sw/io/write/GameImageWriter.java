package callera.sw.io.write;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.BiPredicate;

import org.apache.log4j.Logger;

import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.gfx.ImageUtil;

/**
 * Cache of the game's own images (icon, splash screens, joystick, pack icons), each kept under a
 * key and stored in the game folder as <key>.png. A dirty image has changed since it was last
 * written; the next save (GameFileWriter) writes it out.
 */
public final class GameImageWriter
{
	private static final Logger log = Logger.getLogger(GameImageWriter.class);

	private static final HashMap<String, BufferedImage> cache = new HashMap<String, BufferedImage>();
	private static final HashSet<String> dirty = new HashSet<String>();

	private GameImageWriter()
	{
	}

	private static File gameFile(String key)
	{
		return new File(Locations.getCurrentGameLocation() + key + ".png");
	}

	/**
	 * Caches the install folder's image at resPath (such as res/mobile/icon.png) under key,
	 * dirty, when the game has no image of its own for that key.
	 */
	public static void cacheResourceIfMissing(String resPath, String key)
	{
		cacheDataIfMissing(resPath, key);
	}

	/**
	 * Caches the install-relative image file under key, dirty, when the game has no image of
	 * its own for that key.
	 */
	public static synchronized void cacheDataIfMissing(String dataPath, String key)
	{
		if(cache.containsKey(key) || gameFile(key).exists())
		{
			return;
		}

		try
		{
			cacheImage(ImageUtil.readRasterImage(new File(dataPath)), key, true);
		}
		catch(IOException e)
		{
			log.warn("Could not read default image " + dataPath, e);
		}
	}

	public static synchronized void cacheImage(Image img, String key, boolean isDirty)
	{
		if(img == null)
		{
			return;
		}

		cache.put(key, ImageUtil.getBufferedImage(img));

		if(isDirty)
		{
			dirty.add(key);
		}
		else
		{
			dirty.remove(key);
		}
	}

	public static synchronized boolean isDirty(String key)
	{
		return dirty.contains(key);
	}

	/**
	 * The cached image, read from the game folder on first use; null when there is none.
	 */
	public static synchronized BufferedImage getImage(String key)
	{
		if(!cache.containsKey(key) && gameFile(key).exists())
		{
			try
			{
				cache.put(key, ImageUtil.readRasterImage(gameFile(key)));
			}
			catch(IOException e)
			{
				log.error(e.getMessage(), e);
			}
		}

		return cache.get(key);
	}

	/**
	 * Writes the image as <game folder><name>.png; name may contain folders.
	 */
	public static void writePNG(Image img, String name) throws IOException
	{
		FileHelper.writeToPNG(Locations.getCurrentGameLocation() + name + ".png", ImageUtil.getBufferedImage(img));
	}

	/**
	 * Hands every dirty image to the writer, which returns true when it has written it. An
	 * image the writer does not take is written as <key>.png. Written images are clean.
	 */
	public static void flushModifiedCache(BiPredicate<String, BufferedImage> writer)
	{
		ArrayList<String> keys;

		synchronized(GameImageWriter.class)
		{
			keys = new ArrayList<String>(dirty);
		}

		for(String key : keys)
		{
			BufferedImage img = getImage(key);

			try
			{
				if(img != null && !writer.test(key, img))
				{
					writePNG(img, key);
				}

				synchronized(GameImageWriter.class)
				{
					dirty.remove(key);
				}
			}
			catch(IOException e)
			{
				log.error("Could not write image " + key, e);
			}
		}
	}

	public static synchronized void clearCache()
	{
		cache.clear();
		dirty.clear();
	}
}
