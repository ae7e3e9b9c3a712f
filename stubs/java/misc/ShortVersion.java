// Stand-in for the bundled third-party helper misc.ShortVersion: a "major.minor" version (SDK versions such as "14.4").
package misc;

import java.util.Arrays;

public class ShortVersion extends Version
{
	public ShortVersion(String s)
	{
		super(Arrays.copyOf(new Version(s).parts, 2));
	}

	public static ShortVersion parseVersion(String s)
	{
		return new ShortVersion(s);
	}

	public static ShortVersion parseVersion(String s, String def)
	{
		try
		{
			return new ShortVersion(s);
		}
		catch(RuntimeException e)
		{
			return new ShortVersion(def);
		}
	}
}
