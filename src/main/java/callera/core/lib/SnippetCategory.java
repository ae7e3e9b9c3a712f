package callera.core.lib;

/**
 * A stock behavior category from data/snippet-categories/categories.xml; the key is a language
 * key, the type the kind of behavior it holds.
 */
public final class SnippetCategory
{
	private final int ID;
	private final String key;
	private final String type;

	public SnippetCategory(int ID, String key, String type)
	{
		this.ID = ID;
		this.key = key;
		this.type = type;
	}

	public int getID()
	{
		return ID;
	}

	public String getKey()
	{
		return key;
	}

	public String getType()
	{
		return type;
	}
}
