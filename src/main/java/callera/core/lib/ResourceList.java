package callera.core.lib;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.engine.snippet.ISnippet;
import callera.core.lib.io.AbstractReader;
import callera.core.lib.io.IOHelper;
import callera.sw.data.CustomBlock;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;

/**
 * Every resource of the open game by ID, read from &lt;game&gt;/resources.xml: one element per
 * resource (tag = resource type, with id and name), handed to the reader registered for the tag.
 */
public final class ResourceList
{
	private static final Logger log = Logger.getLogger(ResourceList.class);

	private final LinkedHashMap<Integer,Resource> resources = new LinkedHashMap<Integer,Resource>();
	private final boolean fromDisk;
	private int lastGivenID = -1;

	private ResourceList(boolean fromDisk)
	{
		this.fromDisk = fromDisk;
	}

	/**
	 * A list for a game on disk (to be filled with load()), or an empty one for a new game.
	 */
	public static ResourceList createList(boolean fromDisk)
	{
		return new ResourceList(fromDisk);
	}

	public void load()
	{
		if(!fromDisk)
		{
			return;
		}

		File f = new File(Locations.getCurrentGameLocation() + "resources.xml");

		try
		{
			Document doc = FileHelper.readXMLFromFileWithBackup(f.getAbsolutePath());

			for(Element e : IOHelper.children(doc.getDocumentElement()))
			{
				if(e.getTagName().equals("pack"))
				{
					continue;
				}

				int ID = AbstractReader.readInt(e, "id", -1);
				Resource r = IOHelper.read(Reference.createReference(ID), e.getTagName(), AbstractReader.readString(e, "name"), e);

				if(r != null)
				{
					resources.put(r.getID(), r);
				}
			}
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}

		//Custom blocks are read with their behaviors
		if(Game.getGame() != null)
		{
			for(ISnippet s : Game.getGame().getSnippets())
			{
				for(CustomBlock cb : s.getCustomBlocks().values())
				{
					resources.put(cb.getID(), cb);
				}
			}
		}
	}

	public void unload()
	{
		for(Resource r : new ArrayList<Resource>(resources.values()))
		{
			r.unload();
		}

		resources.clear();
	}

	public Resource getResource(int ID)
	{
		return resources.get(ID);
	}

	public void addResource(Resource r)
	{
		if(r != null)
		{
			resources.put(r.getID(), r);
		}
	}

	public void removeResource(int ID)
	{
		resources.remove(ID);
	}

	public Collection<Resource> getResources()
	{
		return resources.values();
	}

	public Resource getResourceWithName(String name)
	{
		for(Resource r : resources.values())
		{
			if(r.getName() != null && r.getName().equals(name))
			{
				return r;
			}
		}

		return null;
	}

	public boolean hasResourceWithName(String name)
	{
		return getResourceWithName(name) != null;
	}

	/**
	 * One more than the highest ID in use or handed out before, so two calls in a row never give
	 * the same ID even when the first one is not added yet.
	 */
	public int nextID()
	{
		int max = lastGivenID;

		for(int ID : resources.keySet())
		{
			max = Math.max(max, ID);
		}

		lastGivenID = max + 1;
		return lastGivenID;
	}
}
