/*
 * Keeps a category's fixed ID and its renamable name, and toString returns the name, so anything
 * that prints a category shows its name.
 */
package callera.core.lib;

/**
 * A group of game attributes; category 0 is the built-in one.
 */
public final class AttributeCategory
{
	/**
	 * Built once when the class loads and shared by every caller.
	 */
	public static final AttributeCategory DEFAULT_CATEGORY = new AttributeCategory(0, "Default");

	private final int ID;
	private String name;

	public AttributeCategory(int ID, String name)
	{
		this.ID = ID;
		this.name = name;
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

	@Override
	public String toString()
	{
		return name;
	}
}
