// Stand-in for the bundled third-party helper misc.Version: a dotted version number ("1.2.3"), compared part by part.
package misc;

import java.util.Arrays;

public class Version implements Comparable<Version>
{
	public static final Version emptyVersion = new Version("0.0.0");

	protected final int[] parts;

	public Version(String s)
	{
		if(s == null || !s.trim().matches("\\d+(\\.\\d+)*"))
			throw new IllegalArgumentException("Not a version: " + s);
		String[] tokens = s.trim().split("\\.");
		parts = new int[tokens.length];
		for(int i = 0; i < tokens.length; i++)
			parts[i] = Integer.parseInt(tokens[i]);
	}

	protected Version(int[] parts)
	{
		this.parts = parts;
	}

	public static Version parseVersion(String s)
	{
		return new Version(s);
	}

	private int part(int i)
	{
		return i < parts.length ? parts[i] : 0;
	}

	@Override
	public int compareTo(Version o)
	{
		for(int i = 0; i < Math.max(parts.length, o.parts.length); i++)
		{
			int c = Integer.compare(part(i), o.part(i));
			if(c != 0)
				return c;
		}
		return 0;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Version && compareTo((Version) o) == 0;
	}

	@Override
	public int hashCode()
	{
		int n = parts.length;
		while(n > 0 && parts[n - 1] == 0)
			n--;
		return Arrays.hashCode(Arrays.copyOf(parts, n));
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < parts.length; i++)
			sb.append(i == 0 ? "" : ".").append(parts[i]);
		return sb.toString();
	}
}
