package callera.sw;

import java.util.HashMap;

/**
 * A map of settings whose values are Strings, Integers or Booleans, with typed reads that fall back
 * to a default when the key is absent or its value can't be read as that type.
 */
public class ObjectMap extends HashMap<String, Object>
{
	public String fetchString(String key, String defaultValue)
	{
		Object value = get(key);
		return value == null ? defaultValue : value.toString();
	}
	
	public int fetchInt(String key, int defaultValue)
	{
		Object value = get(key);
		if(value instanceof Number)
			return ((Number) value).intValue();
		try
		{
			return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
		}
		catch(NumberFormatException e)
		{
			return defaultValue;
		}
	}
	
	public boolean fetchBool(String key, boolean defaultValue)
	{
		Object value = get(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.toString().trim());
	}
	
	public boolean fetchBool(String key)
	{
		return fetchBool(key, false);
	}
}
