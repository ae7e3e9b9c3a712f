package callera.core.api;

/**
 * Points at a resource by its ID. The text form is the ID, so it reads back with createReference.
 */
public final class Reference
{
	private final int ID;

	private Reference(int ID)
	{
		this.ID = ID;
	}

	public static Reference createReference(int ID)
	{
		return new Reference(ID);
	}

	public static Reference getNullReference()
	{
		return new Reference(-1);
	}

	public Reference copy()
	{
		return new Reference(ID);
	}

	public int getID()
	{
		return ID;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Reference && ((Reference) o).ID == ID;
	}

	@Override
	public int hashCode()
	{
		return ID;
	}

	@Override
	public String toString()
	{
		return String.valueOf(ID);
	}
}
