/*
 * Holds one event's fixed ID and display name with its editable name, repeat flag, order and
 * enabled flag; copy builds a new event with the same values, which ISnippet.setTo uses when it
 * copies a behavior's events.
 */
package callera.core.engine.snippet;

/**
 * An event of a behavior (one event sheet in the design view).
 */
public class BehaviorEvent
{
	private final int ID;
	/**
	 * The display name has no setter, so after construction only name, repeats, order and enabled
	 * can change.
	 */
	private String displayName;
	private String name;
	private boolean repeats;
	private int order;
	private boolean enabled;

	public BehaviorEvent(int ID, String displayName, String name, boolean repeats, int order, boolean enabled)
	{
		this.ID = ID;
		this.displayName = displayName;
		this.name = name;
		this.repeats = repeats;
		this.order = order;
		this.enabled = enabled;
	}

	public BehaviorEvent copy()
	{
		return new BehaviorEvent(ID, displayName, name, repeats, order, enabled);
	}

	public int getID()
	{
		return ID;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isRepeats()
	{
		return repeats;
	}

	public void setRepeats(boolean repeats)
	{
		this.repeats = repeats;
	}

	public int getOrder()
	{
		return order;
	}

	public void setOrder(int order)
	{
		this.order = order;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * The text form is the display name, not the name.
	 */
	@Override
	public String toString()
	{
		return displayName;
	}
}
