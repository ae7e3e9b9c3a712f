package callera.sw.app.notice;

import callera.core.lib.AbstractResource;

/**
 * The game's actor or collision groups changed; the resource may be null.
 */
public class GroupEvent extends Event
{
	public GroupEvent()
	{
		super(null);
	}

	public GroupEvent(AbstractResource resource)
	{
		super(resource);
	}
}
