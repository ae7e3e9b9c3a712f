package callera.core.lib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Every folder of the game, by ID; folder IDs are shared by all types.
 */
public final class FolderMap
{
	private final HashMap<Integer,Folder> folders = new HashMap<Integer,Folder>();

	public void addFolder(Folder f)
	{
		folders.put(f.getID(), f);
	}

	public void removeFolder(Folder f)
	{
		folders.remove(f.getID());
	}

	public int getNextID()
	{
		int max = -1;

		for(int id : folders.keySet())
		{
			max = Math.max(max, id);
		}

		return max + 1;
	}

	public Collection<Folder> getAllFolders()
	{
		return new ArrayList<Folder>(folders.values());
	}

	/**
	 * The folders of one type by ID; empty when there are none.
	 */
	public HashMap<Integer,Folder> getTypedFolders(ResourceType type)
	{
		HashMap<Integer,Folder> map = new HashMap<Integer,Folder>();

		for(Folder f : folders.values())
		{
			if(f.getType() == type)
			{
				map.put(f.getID(), f);
			}
		}

		return map;
	}
}
