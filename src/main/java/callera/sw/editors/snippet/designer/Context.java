package callera.sw.editors.snippet.designer;

import java.util.Objects;

/**
 * One item of context a block may require or provide, written "[type]name": for example
 * "[c]actor" (the class is an actor script), "[k]return" (a keyword usable inside), "[b]12"
 * (inside behavior 12) or "[e]12-3" (inside event 3 of behavior 12).
 */
public final class Context
{
	public final String type;
	public final String name;

	public Context(String type, String name)
	{
		this.type = type;
		this.name = name;
	}

	/** Parses "[type]name"; text without a type marker is taken as a keyword. */
	public static Context parse(String s)
	{
		s = s.trim();

		if(s.startsWith("[") && s.indexOf(']') > 0)
		{
			int end = s.indexOf(']') + 1;
			return new Context(s.substring(0, end), s.substring(end));
		}

		return getKeyword(s);
	}

	public static Context[] parseList(String s)
	{
		if(s == null || s.trim().isEmpty())
		{
			return Definition.noContext;
		}

		String[] parts = s.split(",");
		Context[] result = new Context[parts.length];

		for(int i = 0; i < parts.length; i++)
		{
			result[i] = parse(parts[i]);
		}

		return result;
	}

	public static Context getBehavior(int snippetID)
	{
		return new Context("[b]", String.valueOf(snippetID));
	}

	public static Context getEvent(int snippetID, int eventID)
	{
		return new Context("[e]", snippetID + "-" + eventID);
	}

	public static Context getKeyword(String keyword)
	{
		return new Context("[k]", keyword);
	}

	public boolean isType(String type)
	{
		return this.type.equals(type);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Context && ((Context) o).type.equals(type) && ((Context) o).name.equals(name);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(type, name);
	}

	@Override
	public String toString()
	{
		return type + name;
	}
}
