/*
 * Holds a game attribute's ID, category ID, editable name, AttributeType and value; the value is
 * kept as a plain Object beside its type, and setType and setValue each change one without
 * touching the other.
 */
package callera.core.engine.snippet;

import callera.sw.editors.snippet.designer.AttributeType;

/**
 * A game-wide attribute: a named, typed value in a category.
 */
public class GameAttribute
{
	private int ID;
	private int categoryID;
	private String name;
	private AttributeType type;
	private Object value;

	public GameAttribute(int ID, int categoryID, String name, AttributeType type, Object value)
	{
		this.ID = ID;
		this.categoryID = categoryID;
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public int getID()
	{
		return ID;
	}

	public int getCategoryID()
	{
		return categoryID;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public AttributeType getType()
	{
		return type;
	}

	public void setType(AttributeType type)
	{
		this.type = type;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	/**
	 * The text form is the name.
	 */
	@Override
	public String toString()
	{
		return name;
	}
}
