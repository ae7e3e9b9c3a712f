package callera.sw.app.notice;

import callera.core.lib.AbstractResource;

/**
 * A change to a resource, broadcast through the Workspace to keep open editors in step.
 */
public abstract class Event
{
	private final AbstractResource resource;

	protected Event(AbstractResource resource)
	{
		this.resource = resource;
	}

	public AbstractResource getResource()
	{
		return resource;
	}
}
