package callera.core.lib;

import java.awt.Image;
import java.util.LinkedHashSet;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.core.lib.io.AbstractReader;

/**
 * A user folder on a library page; it holds the IDs of resources of one type. Stored in game.xml
 * as group id, name, desc, type with r id children.
 */
public final class Folder extends AbstractResource
{
	private final ResourceType type;
	private final LinkedHashSet<Integer> children = new LinkedHashSet<Integer>();

	private Image icon;

	/** For behavior folders: the kind of behavior page ("actor", "scene", "code") it belongs to. */
	public String snippet;

	private Folder(int ID, String name, String desc, ResourceType type)
	{
		super(ID, name, desc);
		this.type = type;
	}

	public static Folder createNewFolder(String name, String desc, ResourceType type, int ID)
	{
		return new Folder(ID, name, desc, type);
	}

	public static Folder createNewFolder(Element e, String gameLocation)
	{
		Folder f = new Folder(AbstractReader.readInt(e, "id"), AbstractReader.readString(e, "name"),
				AbstractReader.readString(e, "desc"), ResourceTypes.get(AbstractReader.readString(e, "type")));

		NodeList list = e.getElementsByTagName("r");

		for(int i = 0; i < list.getLength(); i++)
		{
			f.children.add(AbstractReader.readInt((Element) list.item(i), "id"));
		}

		return f;
	}

	public ResourceType getType()
	{
		return type;
	}

	public LinkedHashSet<Integer> getChildren()
	{
		return children;
	}

	/**
	 * The folder's own picture, or null for the default folder icon.
	 */
	public Image getIcon()
	{
		return icon;
	}

	public void setIcon(Image icon)
	{
		this.icon = icon;
	}

	@Override
	public Folder copy()
	{
		Folder f = new Folder(ID, name, description, type);
		f.setTo(this);
		return f;
	}

	@Override
	public void setTo(AbstractResource r)
	{
		super.setTo(r);
		children.clear();
		children.addAll(((Folder) r).children);
		icon = ((Folder) r).icon;
		snippet = ((Folder) r).snippet;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Folder && ((Folder) o).ID == ID && ((Folder) o).type == type;
	}

	@Override
	public int hashCode()
	{
		return ID * 31 + (type == null ? 0 : type.getId().hashCode());
	}
}
