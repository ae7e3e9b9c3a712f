/*
 * Event for a resource whose contents changed; it adds nothing to Event.
 */
package callera.sw.app.notice;

import callera.core.lib.AbstractResource;

/**
 * A resource was changed.
 */
public class ModifyEvent extends Event
{
	public ModifyEvent(AbstractResource resource)
	{
		super(resource);
	}
}
