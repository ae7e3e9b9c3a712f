/*
 * Describes one behavior attribute with its declared default text and a separate current
 * realValue; copy carries both over. The ID can change after construction, and ISnippet.setTo keys
 * the copied variables by it.
 */
package callera.core.engine.snippet;

import callera.sw.editors.snippet.designer.AttributeType;

/**
 * An attribute (variable) of a behavior: its name, display name, type and default value. The real
 * value starts as the default text; lists and maps hold their parsed value.
 */
public class IVariable
{
	private int ID;
	private int order;
	private String name;
	private String fullName;
	private String description;
	private AttributeType type;
	private String defaultValue;
	private boolean hidden;
	private String dropdown;
	private Object realValue;

	public IVariable(int ID, int order, String name, String fullName, String description, AttributeType type, String defaultValue, boolean hidden, String dropdown)
	{
		this.ID = ID;
		this.order = order;
		this.name = name;
		this.fullName = fullName;
		this.description = description;
		this.type = type;
		this.defaultValue = defaultValue;
		this.hidden = hidden;
		this.dropdown = dropdown;
		// A new variable reads its default text until setRealValue replaces it with, for instance,
		// a parsed list or map.
		this.realValue = defaultValue;
	}

	public IVariable copy()
	{
		IVariable v = new IVariable(ID, order, name, fullName, description, type, defaultValue, hidden, dropdown);
		// Without this the copy would drop back to the default text; the value is the same object,
		// not a copy of it.
		v.realValue = realValue;
		return v;
	}

	public int getID()
	{
		return ID;
	}

	/**
	 * Changing the ID does not move the entry in a behavior's variables map, but ISnippet.setTo
	 * keys copies by this ID.
	 */
	public void setID(int ID)
	{
		this.ID = ID;
	}

	public int getOrder()
	{
		return order;
	}

	public void setOrder(int order)
	{
		this.order = order;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getFullName()
	{
		return fullName;
	}

	/**
	 * The full name, or the name when no full name is set.
	 */
	public String getDisplayName()
	{
		// An empty full name counts as missing: a variable named speed with full name "" shows as
		// speed, and toString follows the same rule.
		return fullName == null || fullName.isEmpty() ? name : fullName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public AttributeType getType()
	{
		return type;
	}

	public void setType(AttributeType type)
	{
		this.type = type;
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}

	public boolean isHidden()
	{
		return hidden;
	}

	public String getDropdown()
	{
		return dropdown;
	}

	public Object getRealValue()
	{
		return realValue;
	}

	public void setRealValue(Object realValue)
	{
		this.realValue = realValue;
	}

	@Override
	public String toString()
	{
		return getDisplayName();
	}
}
