package callera.sw.editors.snippet.designer.palette;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.Definitions;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.util.Locations;

/**
 * A list of favorite blocks (by tag), kept in a text file with one tag per line: the game's own
 * list (in the game folder), the list for all games, and the list shown in the block pickers of
 * fields (both in the preferences folder).
 */
public class FavoriteManager
{
	private static final Logger log = Logger.getLogger(FavoriteManager.class);

	public enum Category
	{
		GAME,
		GLOBAL,
		PICKER
	}

	private final Category category;
	private final LinkedHashSet<String> tags = new LinkedHashSet<String>();
	private File loadedFrom;

	public FavoriteManager(Category category)
	{
		this.category = category;
		sync();
	}

	/** (Re)reads the list when its file changed: the game list follows the open game. */
	private void sync()
	{
		File f = getFile();

		if(f == null ? loadedFrom == null : f.equals(loadedFrom))
		{
			return;
		}

		loadedFrom = f;
		tags.clear();

		if(f != null && f.exists())
		{
			try
			{
				for(String line : FileUtils.readLines(f, StandardCharsets.UTF_8))
				{
					if(!line.trim().isEmpty())
					{
						tags.add(line.trim());
					}
				}
			}
			catch(IOException e)
			{
				log.error(e.getMessage(), e);
			}
		}
	}

	public Category getCategory()
	{
		return category;
	}

	private File getFile()
	{
		switch(category)
		{
			case GAME:
				return Game.getGame() == null ? null : new File(Locations.getGamePath(Game.getGame()) + "favorite-blocks.txt");
			case GLOBAL:
				return new File(Locations.getPrefsDirectory(), "favorite-blocks.txt");
			default:
				return new File(Locations.getPrefsDirectory(), "picker-favorite-blocks.txt");
		}
	}

	public List<String> getTags()
	{
		sync();
		return new ArrayList<String>(tags);
	}

	public boolean contains(String tag)
	{
		sync();
		return tags.contains(tag);
	}

	public void add(String tag)
	{
		sync();
		if(tags.add(tag))
		{
			save();
		}
	}

	public void remove(String tag)
	{
		sync();
		if(tags.remove(tag))
		{
			save();
		}
	}

	/** A block for each favorite whose definition is known. */
	public Iterable<Block> getBlocks()
	{
		sync();
		List<Block> blocks = new ArrayList<Block>();

		for(String tag : tags)
		{
			Definition d = Definitions.fetch(tag);

			if(d != null)
			{
				blocks.add(Palette.createPaletteBlock(d, null));
			}
		}

		return blocks;
	}

	private void save()
	{
		File f = getFile();

		if(f == null)
		{
			return;
		}

		try
		{
			FileUtils.writeLines(f, StandardCharsets.UTF_8.name(), tags);
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}
}
