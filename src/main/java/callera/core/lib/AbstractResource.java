package callera.core.lib;

import java.io.IOException;

/**
 * Base of everything the editor lists and opens: resources, behaviors, scenes, folders and packs.
 * The text form is the name.
 */
public abstract class AbstractResource
{
	protected int ID;
	protected String name;
	protected String description;
	protected Folder parentFolder;
	protected boolean loaded;

	protected AbstractResource(int ID, String name, String description)
	{
		this.ID = ID;
		this.name = name == null ? "" : name;
		this.description = description == null ? "" : description;
	}

	public int getID()
	{
		return ID;
	}

	public void setID(int ID)
	{
		this.ID = ID;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Folder getParentFolder()
	{
		return parentFolder;
	}

	public void setParentFolder(Folder parentFolder)
	{
		this.parentFolder = parentFolder;
	}

	/**
	 * Reads whatever this resource keeps on disk beyond its list entry. Subclasses that keep more
	 * on disk read it and then call this.
	 */
	public void load() throws IOException
	{
		loaded = true;
	}

	public boolean hasLoaded()
	{
		return loaded;
	}

	public void markAsLoaded()
	{
		loaded = true;
	}

	public void unload()
	{
		loaded = false;
	}

	public abstract AbstractResource copy();

	/**
	 * Takes over the state of another resource of the same kind.
	 */
	public void setTo(AbstractResource r)
	{
		ID = r.ID;
		name = r.name;
		description = r.description;
		parentFolder = r.parentFolder;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
