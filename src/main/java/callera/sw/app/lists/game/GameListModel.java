package callera.sw.app.lists.game;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import callera.sw.app.lists.AbstractListModel;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;

/**
 * The names of the games in the workspace's games folder (each a folder holding game.xml),
 * sorted by name. Kits (game.xml with kit="true") are left out unless all folders are asked for,
 * as a name check must see every folder.
 */
@SuppressWarnings("serial")
public class GameListModel extends AbstractListModel<String>
{
	private static final Logger log = Logger.getLogger(GameListModel.class);

	private final boolean allFolders;

	public GameListModel(boolean allFolders)
	{
		this.allFolders = allFolders;
		refresh();
	}

	@Override
	public void refresh()
	{
		clear();

		for(String name : listGames(allFolders, false))
		{
			addElement(name);
		}
	}

	/**
	 * Game folder names, all of them or only the kits or only the plain games.
	 */
	static List<String> listGames(boolean all, boolean kits)
	{
		List<String> names = new ArrayList<String>();
		File[] dirs = new File(Locations.getGamesLocation()).listFiles(File::isDirectory);

		if(dirs == null)
		{
			return names;
		}

		for(File dir : dirs)
		{
			File xml = new File(dir, "game.xml");

			if(!xml.exists())
			{
				continue;
			}

			if(!all && isKit(xml) != kits)
			{
				continue;
			}

			names.add(dir.getName());
		}

		names.sort(String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	private static boolean isKit(File gameXML)
	{
		try
		{
			return "true".equals(FileHelper.readXMLFromFile(gameXML).getDocumentElement().getAttribute("kit"));
		}
		catch(Exception e)
		{
			log.warn("Unreadable " + gameXML + ": " + e.getMessage());
			return false;
		}
	}
}
