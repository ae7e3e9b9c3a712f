package callera.core.lib.io;

import java.awt.Color;
import java.util.HashMap;

import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.lib.Resource;

/**
 * Reads one kind of resource from its element in resources.xml (or a downloaded resource file).
 * Readers are registered with IOHelper under the tags they read. The static helpers read element
 * attributes: a missing attribute gives "" for text and the default otherwise.
 */
public abstract class AbstractReader
{
	private final String[] tags;

	protected AbstractReader(String... tags)
	{
		this.tags = tags;
	}

	public String[] getTags()
	{
		return tags;
	}

	/**
	 * Builds the resource that the element describes. snippetMap maps behavior IDs of the element
	 * to the game's IDs (downloaded resources); it may be empty or null.
	 */
	public abstract Resource read(Reference ref, String type, String name, Element e, HashMap<Integer,Integer> snippetMap);

	//-------------------------------------------------------------------------------
	// Attribute helpers
	//-------------------------------------------------------------------------------

	public static String readString(Element e, String name)
	{
		return readString(e, name, "");
	}

	public static String readString(Element e, String name, String def)
	{
		return e.hasAttribute(name) ? e.getAttribute(name) : def;
	}

	public static int readInt(Element e, String name)
	{
		return readInt(e, name, 0);
	}

	/**
	 * A missing or unreadable value gives def; "3.0" reads as 3.
	 */
	public static int readInt(Element e, String name, int def)
	{
		String s = e.getAttribute(name).trim();

		if(s.isEmpty())
		{
			return def;
		}

		try
		{
			return Integer.parseInt(s);
		}
		catch(NumberFormatException ex)
		{
			try
			{
				return (int) Float.parseFloat(s);
			}
			catch(NumberFormatException ex2)
			{
				return def;
			}
		}
	}

	public static float readFloat(Element e, String name)
	{
		return readFloat(e, name, 0);
	}

	public static float readFloat(Element e, String name, float def)
	{
		try
		{
			String s = e.getAttribute(name).trim();
			return s.isEmpty() ? def : Float.parseFloat(s);
		}
		catch(NumberFormatException ex)
		{
			return def;
		}
	}

	public static boolean readBool(Element e, String name)
	{
		return readBool(e, name, false);
	}

	public static boolean readBool(Element e, String name, boolean def)
	{
		String s = e.getAttribute(name).trim();
		return s.isEmpty() ? def : Boolean.parseBoolean(s);
	}

	/**
	 * Colors are stored as Color.getRGB() integers.
	 */
	public static Color readIntColor(Element e, String name, Color def)
	{
		String s = e.getAttribute(name).trim();

		if(s.isEmpty())
		{
			return def;
		}

		try
		{
			return new Color((int) Long.parseLong(s), true);
		}
		catch(NumberFormatException ex)
		{
			return def;
		}
	}

	/**
	 * "4,9,12" gives {4, 9, 12}; empty parts are skipped, so "" gives {} and "3,7," gives {3, 7}.
	 */
	public static int[] readIntArray(Element e, String name)
	{
		String[] parts = e.getAttribute(name).split(",");
		int[] values = new int[parts.length];
		int n = 0;

		for(String p : parts)
		{
			p = p.trim();

			if(!p.isEmpty())
			{
				try
				{
					values[n++] = Integer.parseInt(p);
				}
				catch(NumberFormatException ex)
				{
					//Not a number: left out
				}
			}
		}

		int[] result = new int[n];
		System.arraycopy(values, 0, result, 0, n);
		return result;
	}
}
