package callera.sw.util.gfx;

/**
 * How a scene layer is blended with what lies below it; the key is the engine's name for it.
 */
public enum BlendMode
{
	Normal("normal"),
	Add("add"),
	Multiply("multiply"),
	Screen("screen"),
	Overlay("overlay"),
	Subtract("subtract"),
	Difference("difference"),
	Invert("invert"),
	Lighten("lighten"),
	Darken("darken");
	
	private final String key;
	
	BlendMode(String key)
	{
		this.key = key;
	}
	
	public String getKey()
	{
		return key;
	}
	
	/**
	 * The mode with that key (case ignored); Normal for an unknown one.
	 */
	public static BlendMode fromKey(String key)
	{
		for(BlendMode m : values())
		{
			if(m.key.equalsIgnoreCase(key))
				return m;
		}
		return Normal;
	}
}
