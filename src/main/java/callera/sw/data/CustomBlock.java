/*
 * Holds a user-made block as a resource: its definition, the function name it calls, the global
 * flag and the snippet that owns it. copy and setTo duplicate the definition with spec.copy(true).
 * They share the parent snippet by reference, so every copy points at the same snippet object.
 */
package callera.sw.data;

import callera.core.api.Reference;
import callera.core.engine.snippet.ISnippet;
import callera.core.lib.AbstractResource;
import callera.core.lib.Resource;
import callera.sw.editors.snippet.designer.Definition;

/**
 * A block made by the user inside a behavior: its spec (the block definition with the tag
 * "custom-<ID>"), the name of the function it calls and whether it is global.
 */
public class CustomBlock extends Resource
{
	private Definition spec;
	private String messageName;
	private boolean global;
	private ISnippet parentSnippet;

	public CustomBlock(Reference ref, String name, String desc, String messageName, boolean global, Definition spec)
	{
		super(name, desc, ref);
		// A null message name is stored as "", so getMessageName returns null only after
		// setMessageName(null).
		this.messageName = messageName == null ? "" : messageName;
		this.global = global;
		// Keeps the given definition object itself. copy passes in a fresh copy instead.
		this.spec = spec;
	}

	@Override
	public CustomBlock copy()
	{
		CustomBlock cb = new CustomBlock(getReferenceCopy(), getName(), getDescription(), messageName, global, spec == null ? null : spec.copy(true));
		// Set after construction because the constructor has no parameter for it. The snippet is
		// shared, not copied.
		cb.parentSnippet = parentSnippet;
		return cb;
	}

	@Override
	public void setTo(AbstractResource r)
	{
		super.setTo(r);
		// Throws ClassCastException if r is not a CustomBlock.
		CustomBlock cb = (CustomBlock) r;
		spec = cb.spec == null ? null : cb.spec.copy(true);
		messageName = cb.messageName;
		global = cb.global;
		parentSnippet = cb.parentSnippet;
	}

	public Definition getSpec()
	{
		return spec;
	}

	public void setSpec(Definition spec)
	{
		this.spec = spec;
	}

	public String getMessageName()
	{
		return messageName;
	}

	public void setMessageName(String messageName)
	{
		this.messageName = messageName;
	}

	public boolean isGlobal()
	{
		return global;
	}

	public void setGlobal(boolean global)
	{
		this.global = global;
	}

	public ISnippet getParentSnippet()
	{
		return parentSnippet;
	}

	public void setParentSnippet(ISnippet parentSnippet)
	{
		this.parentSnippet = parentSnippet;
	}
}
