package callera.core.engine.snippet;

import java.util.HashMap;
import java.util.Map;

/**
 * A behavior attached to an actor type, actor or scene, with its attribute values by variable ID.
 */
public class SnippetInstance
{
	private ISnippet snippet;
	private boolean enabled;
	private final HashMap<Integer,Object> values = new HashMap<Integer,Object>();

	public SnippetInstance(ISnippet snippet, boolean enabled)
	{
		this.snippet = snippet;
		this.enabled = enabled;
	}

	public SnippetInstance copy()
	{
		SnippetInstance s = new SnippetInstance(snippet, enabled);
		s.values.putAll(values);
		return s;
	}

	public ISnippet getSnippet()
	{
		return snippet;
	}

	public void setSnippet(ISnippet snippet)
	{
		this.snippet = snippet;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public Map<Integer,Object> getValues()
	{
		return values;
	}
}
