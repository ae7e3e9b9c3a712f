package callera.sw.app.notice;

import callera.core.lib.AbstractResource;

/**
 * A resource was deleted from the game.
 */
public class RemoveEvent extends Event
{
	public RemoveEvent(AbstractResource resource)
	{
		super(resource);
	}
}
