package callera.sw.app.forge;

import org.w3c.dom.Element;

/**
 * An item of the Forge listing: its online ID, kind (actor, snippet, pack, background, font,
 * sound, tileset, game, kit, guide, addon...), name, author, description, the online IDs of what
 * it needs, free metadata (an add-on's name) and whether it has a playable preview.
 */
public final class OnlineResource
{
	private final int id;
	private final String type;
	private final String name;
	private final String author;
	private final String description;
	private final int[] dependencies;
	private final String metadata;
	private final boolean playable;

	public OnlineResource(int id, String type, String name, String author, String description, int[] dependencies, String metadata, boolean playable)
	{
		this.id = id;
		this.type = type;
		this.name = name;
		this.author = author;
		this.description = description;
		this.dependencies = dependencies;
		this.metadata = metadata;
		this.playable = playable;
	}

	/**
	 * From a listing's &lt;item id type name author description dependencies="1,2" metadata
	 * playable&gt;.
	 */
	public static OnlineResource fromElement(Element e)
	{
		String deps = e.getAttribute("dependencies").trim();
		String[] parts = deps.isEmpty() ? new String[0] : deps.split("\\s*,\\s*");
		int[] ids = new int[parts.length];

		for(int i = 0; i < parts.length; i++)
		{
			ids[i] = Integer.parseInt(parts[i]);
		}

		return new OnlineResource(Integer.parseInt(e.getAttribute("id").trim()), e.getAttribute("type"), e.getAttribute("name"), e.getAttribute("author"), e.getAttribute("description"), ids, e.getAttribute("metadata"), Boolean.parseBoolean(e.getAttribute("playable")));
	}

	public int getID()
	{
		return id;
	}

	public String getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public String getAuthor()
	{
		return author;
	}

	public String getDescription()
	{
		return description;
	}

	public int[] getDependencies()
	{
		return dependencies;
	}

	public String getMetadata()
	{
		return metadata;
	}

	public boolean isPlayable()
	{
		return playable;
	}

	/**
	 * Games, kits and guides install into the workspace; add-ons into the extensions; the rest
	 * into the open game.
	 */
	public boolean needsOpenGame()
	{
		return !(type.equals("game") || type.equals("kit") || type.equals("guide") || type.equals("addon"));
	}
}
