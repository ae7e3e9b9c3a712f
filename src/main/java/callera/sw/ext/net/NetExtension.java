package callera.sw.ext.net;

import java.util.List;
import java.util.TreeMap;

import javax.swing.Icon;

import misc.Version;

import callera.sw.ext.ExtensionDependency;
import callera.sw.ext.ExtensionManifest;

/**
 * An extension a repository offers, with the versions usable by this program. The repository
 * updates the fields of the same object when its listing is read again, so the object stays a
 * stable key.
 */
public final class NetExtension
{
	/**
	 * One downloadable version.
	 */
	public static final class VersionInfo
	{
		public final Version version;
		public final List<ExtensionDependency> dependencies;

		public VersionInfo(Version version, List<ExtensionDependency> dependencies)
		{
			this.version = version;
			this.dependencies = dependencies;
		}
	}

	public final String repository;
	public final ExtensionType type;
	public final String id;
	public String name;
	public String author;
	public String description;
	public String website;
	public Icon icon;
	public ExtensionManifest.ExtensionCategory cat;
	final TreeMap<Version, VersionInfo> versions = new TreeMap<Version, VersionInfo>();

	public NetExtension(String repository, ExtensionType type, String id)
	{
		this.repository = repository;
		this.type = type;
		this.id = id;
	}

	public VersionInfo getVersion(Version v)
	{
		return versions.get(v);
	}

	/**
	 * The highest version, or null when none is usable.
	 */
	public Version getLatestVersion()
	{
		return versions.isEmpty() ? null : versions.lastKey();
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof NetExtension))
		{
			return false;
		}

		NetExtension e = (NetExtension) o;
		return repository.equals(e.repository) && type == e.type && id.equals(e.id);
	}

	@Override
	public int hashCode()
	{
		return (repository + "::" + type + "::" + id).hashCode();
	}

	@Override
	public String toString()
	{
		return type + ":" + id;
	}
}
