/*
 * Builds a manifest from a jar's main attributes and falls back to a default for each missing one.
 * The id falls back to the jar name, the name to the id, the text fields to "", and the version to
 * 0.0.0. The category is JAVA_LIBRARY only for that value in any case, otherwise EXTENSION.
 */
package callera.sw.ext;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import misc.Version;

/**
 * What a toolset extension jar says about itself, in the main attributes of its
 * META-INF/MANIFEST.MF: Extension-ID, Extension-Name, Extension-Description, Extension-Author,
 * Extension-Website, Extension-Version, Extension-Main-Class (a BaseExtension; none for a plain
 * Java library), Extension-Category (EXTENSION or JAVA_LIBRARY) and Extension-Dependencies
 * (comma-separated type:id:version).
 */
public final class ExtensionManifest
{
	public enum ExtensionCategory
	{
		EXTENSION,
		JAVA_LIBRARY
	}

	public String id;
	public String name;
	public String description;
	public String author;
	public String website;
	public Version version;
	public String mainClass;
	public ExtensionCategory category;
	public List<ExtensionDependency> dependencies;

	public static ExtensionManifest read(File jar) throws IOException
	{
		try(JarFile jf = new JarFile(jar))
		{
			Manifest mf = jf.getManifest();

			if(mf == null)
			{
				throw new IOException("No manifest in " + jar);
			}

			// Strips a trailing lowercase ".jar" only: "tiles.jar" becomes "tiles", but
			// "Tiles.JAR" stays unchanged.
			return read(mf.getMainAttributes(), jar.getName().replaceFirst("\\.jar$", ""));
		}
	}

	public static ExtensionManifest read(Attributes a, String defaultID)
	{
		ExtensionManifest m = new ExtensionManifest();
		m.id = value(a, "Extension-ID", defaultID);
		// The name falls back to the id, so the id must be read first.
		m.name = value(a, "Extension-Name", m.id);
		m.description = value(a, "Extension-Description", "");
		m.author = value(a, "Extension-Author", "");
		m.website = value(a, "Extension-Website", "");
		m.mainClass = value(a, "Extension-Main-Class", "");

		try
		{
			m.version = new Version(value(a, "Extension-Version", "0.0.0"));
		}
		catch(IllegalArgumentException e)
		{
			// A malformed version does not make the whole manifest fail.
			m.version = Version.emptyVersion;
		}

		m.category = "JAVA_LIBRARY".equalsIgnoreCase(value(a, "Extension-Category", "")) ? ExtensionCategory.JAVA_LIBRARY : ExtensionCategory.EXTENSION;
		// The raw value is passed through; parseList returns an empty list for null, so
		// dependencies is never null.
		m.dependencies = ExtensionDependency.parseList(a.getValue("Extension-Dependencies"));
		return m;
	}

	private static String value(Attributes a, String key, String def)
	{
		String v = a.getValue(key);
		// An attribute that is present but empty stays "" rather than falling back to the default.
		return v == null ? def : v.trim();
	}
}
