package callera.core.lib.io;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.lib.Resource;

/**
 * Writes one kind of resource: its element for resources.xml (read back by the reader registered
 * for the same tag) and any files of its own. Writers are registered with IOHelper.
 */
public abstract class AbstractWriter
{
	private final String tag;
	private final Class<? extends Resource> resourceClass;

	protected AbstractWriter(String tag, Class<? extends Resource> resourceClass)
	{
		this.tag = tag;
		this.resourceClass = resourceClass;
	}

	public String getTag()
	{
		return tag;
	}

	public Class<? extends Resource> getResourceClass()
	{
		return resourceClass;
	}

	/**
	 * Returns the element named getTag() with the attributes "id" and "name" and whatever else
	 * the reader needs.
	 */
	public abstract Element write(Resource r, Document doc) throws IOException;
}
