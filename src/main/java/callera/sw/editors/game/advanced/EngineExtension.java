package callera.sw.editors.game.advanced;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import misc.Version;

import org.apache.log4j.Logger;

import callera.sw.util.FileHelper;

/**
 * An engine extension: a Haxe/OpenFL extension folder in the workspace's engine-extensions
 * folder, whose include.xml a build includes. Its description comes from info.txt (key=value
 * lines: name, description, author, version, compatibility); a missing version is taken from
 * haxelib.json.
 */
public class EngineExtension
{
	private static final Logger log = Logger.getLogger(EngineExtension.class);

	private final String id;
	private final File folder;
	private final Properties info = new Properties();
	private Version version = Version.emptyVersion;

	public EngineExtension(File folder)
	{
		this.folder = folder;
		this.id = folder.getName();

		try
		{
			File infoFile = new File(folder, "info.txt");

			if(infoFile.exists())
			{
				info.load(new java.io.StringReader(FileHelper.readFileToString(infoFile)));
			}

			String v = info.getProperty("version");
			File haxelib = new File(folder, "haxelib.json");

			if(v == null && haxelib.exists())
			{
				Matcher m = Pattern.compile("\"version\"\\s*:\\s*\"([^\"]+)\"").matcher(FileHelper.readFileToString(haxelib));
				v = m.find() ? m.group(1) : null;
			}

			if(v != null)
			{
				version = Version.parseVersion(v.trim());
			}
		}
		catch(IOException | IllegalArgumentException e)
		{
			log.warn("Could not read the description of engine extension " + id + ": " + e.getMessage());
		}
	}

	public String getName()
	{
		return info.getProperty("name", id);
	}

	public Version getVersion()
	{
		return version;
	}

	/**
	 * "all", or the OpenFL condition (such as "android || ios") under which a build includes it.
	 */
	public String getCompatibility()
	{
		return info.getProperty("compatibility", "all").trim();
	}

	/**
	 * The extension folder, which holds its include.xml.
	 */
	public String getPath()
	{
		return folder.getAbsolutePath();
	}

	@Override
	public String toString()
	{
		return getName() + " " + version;
	}
}
