package callera.sw.ext;

import java.util.ArrayList;
import java.util.List;

import misc.Version;

import callera.sw.ext.net.ExtensionType;

/**
 * "Extension id, at least this version". Written as type:id:version, e.g. "toolset:com.x.tiles:1.2.0".
 */
public final class ExtensionDependency
{
	public enum Type
	{
		TOOLSET,
		ENGINE;

		public ExtensionType toExtensionType()
		{
			return this == TOOLSET ? ExtensionType.TOOLSET : ExtensionType.ENGINE;
		}
	}

	public final Type type;
	public final String id;
	public final Version version;

	public ExtensionDependency(Type type, String id, Version version)
	{
		this.type = type;
		this.id = id;
		this.version = version;
	}

	/**
	 * Reads "type:id:version"; an unknown type or a missing part gives null.
	 */
	public static ExtensionDependency parse(String s)
	{
		String[] parts = s.trim().split(":");

		if(parts.length != 3)
		{
			return null;
		}

		try
		{
			return new ExtensionDependency(Type.valueOf(parts[0].trim().toUpperCase()), parts[1].trim(), new Version(parts[2].trim()));
		}
		catch(IllegalArgumentException e)
		{
			return null;
		}
	}

	/**
	 * A comma-separated list of dependencies; unreadable entries are skipped.
	 */
	public static List<ExtensionDependency> parseList(String s)
	{
		List<ExtensionDependency> deps = new ArrayList<ExtensionDependency>();

		if(s != null)
		{
			for(String part : s.split(","))
			{
				ExtensionDependency d = part.trim().isEmpty() ? null : parse(part);

				if(d != null)
				{
					deps.add(d);
				}
			}
		}

		return deps;
	}

	public String getVersionlessIdentifier()
	{
		return type.name().toLowerCase() + ":" + id;
	}

	public String toFileString()
	{
		return getVersionlessIdentifier() + ":" + version;
	}

	/**
	 * Safe as a file name (the browser downloads to "<this>.zip").
	 */
	@Override
	public String toString()
	{
		return type.name().toLowerCase() + "-" + id + "-" + version;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ExtensionDependency && toFileString().equals(((ExtensionDependency) o).toFileString());
	}

	@Override
	public int hashCode()
	{
		return toFileString().hashCode();
	}
}
