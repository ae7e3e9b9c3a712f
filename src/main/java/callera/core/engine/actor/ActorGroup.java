/*
 * Holds one actor group's fixed ID, its editable name and description, and whether it is one of
 * the five built-in constants; identity rests on the ID alone, so group objects can be swapped
 * freely for any other object with the same ID.
 */
package callera.core.engine.actor;

/**
 * A collision group of actors. The built-in groups are added to every game and are not saved.
 */
public class ActorGroup
{
	/**
	 * Only these constants can have isDefault set, because the four-argument constructor is
	 * private and the public one always passes false; regions use -2 and the others 0 to 3.
	 */
	public static final ActorGroup REGION_GROUP = new ActorGroup(-2, "Regions", "", true);
	public static final ActorGroup PLAYER_GROUP = new ActorGroup(0, "Players", "", true);
	public static final ActorGroup TILE_GROUP = new ActorGroup(1, "Tiles", "", true);
	public static final ActorGroup DOODADS_GROUP = new ActorGroup(2, "Doodads", "", true);
	public static final ActorGroup ACTOR_GROUP = new ActorGroup(3, "Actors", "", true);

	private final int ID;
	private String name;
	private String description;
	private final boolean isDefault;

	public ActorGroup(int ID, String name, String description)
	{
		this(ID, name, description, false);
	}

	private ActorGroup(int ID, String name, String description, boolean isDefault)
	{
		this.ID = ID;
		this.name = name;
		this.description = description;
		this.isDefault = isDefault;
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

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isDefault()
	{
		return isDefault;
	}

	/**
	 * Only the ID is compared, so a renamed group still equals its old self, and two groups
	 * sharing an ID count as one in a set.
	 */
	@Override
	public boolean equals(Object o)
	{
		return o instanceof ActorGroup && ((ActorGroup) o).ID == ID;
	}

	@Override
	public int hashCode()
	{
		return ID;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
