package callera.sw.editors.snippet.designer;

import java.util.HashSet;

/**
 * The set of contexts that surround a block: what its event, behavior and enclosing wrappers
 * provide.
 */
public class ContextSet extends HashSet<Context>
{
	private static final long serialVersionUID = 1L;

	public ContextSet()
	{
	}

	public ContextSet(Context[] contexts)
	{
		addAll(contexts);
	}

	public void addAll(Context[] contexts)
	{
		if(contexts != null)
		{
			for(Context c : contexts)
			{
				add(c);
			}
		}
	}
}
