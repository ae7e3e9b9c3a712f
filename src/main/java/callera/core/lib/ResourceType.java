package callera.core.lib;

/**
 * A kind of resource: its ID is the tag that pages, folders, readers and writers use, and its
 * class the Java type of its resources.
 */
public final class ResourceType
{
	private final String id;
	private final Class<?> resourceClass;

	ResourceType(String id, Class<?> resourceClass)
	{
		this.id = id;
		this.resourceClass = resourceClass;
	}

	public String getId()
	{
		return id;
	}

	public Class<?> getResourceClass()
	{
		return resourceClass;
	}

	@Override
	public String toString()
	{
		return id;
	}
}
