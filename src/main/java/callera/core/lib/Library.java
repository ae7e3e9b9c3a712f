package callera.core.lib;

import java.io.File;

import callera.sw.util.Locations;

/**
 * An outside code library ("Flash" or "iOS") the game links; the file is copied into the game's
 * libraries folder when the game is saved.
 */
public final class Library
{
	private final int ID;
	private String name;
	private File file;
	private String fileName;
	private String type;
	private String imports;

	public Library(int ID, String name, File file, String fileName, String type, String imports)
	{
		this.ID = ID;
		this.name = name;
		this.file = file;
		this.fileName = fileName;
		this.type = type;
		this.imports = imports;
	}

	public int getID()
	{
		return ID;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getImportList()
	{
		return imports;
	}

	/**
	 * The file given when the library was added, or else the copy saved in the game's
	 * libraries/flash or libraries/ios folder.
	 */
	public File getLibraryFile()
	{
		if(file == null && fileName != null && !fileName.isEmpty() && Game.getGame() != null)
		{
			String folder = "Flash".equals(type) ? "flash" : "ios";
			File f = new File(Locations.getGamePath(Game.getGame(), "libraries", folder) + fileName);
			return f.exists() ? f : null;
		}

		return file;
	}

	public void setLibraryFile(File file)
	{
		this.file = file;
		this.fileName = file == null ? fileName : file.getName();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
