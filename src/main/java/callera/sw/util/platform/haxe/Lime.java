package callera.sw.util.platform.haxe;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * The Haxe libraries installed in the toolchain's library folder, as haxelib lays them out:
 * {@code <lib>/.current} names the active version, whose files are in {@code <lib>/<1,2,3>/}, and
 * {@code <lib>/.dev} (when present) holds the path of a development copy that overrides it.
 */
public class Lime
{
	private static final Logger log = Logger.getLogger(Lime.class);
	
	private Lime()
	{
	}
	
	public static class Haxelib
	{
		private final File folder;
		
		private Haxelib(File folder)
		{
			this.folder = folder;
		}
		
		/**
		 * The folder the library is used from: the development copy when one is set, else the
		 * current version's folder.
		 */
		public String getActiveLocation()
		{
			String dev = read(new File(folder, ".dev"));
			if(!dev.isEmpty())
				return dev;
			return new File(folder, read(new File(folder, ".current")).replace('.', ',')).getAbsolutePath();
		}
	}
	
	public static boolean isHaxelibPathOverriden(String lib)
	{
		return !read(new File(getLibFolder(lib), ".dev")).isEmpty();
	}
	
	public static Haxelib getHaxelib(String lib)
	{
		return new Haxelib(getLibFolder(lib));
	}
	
	private static File getLibFolder(String lib)
	{
		return new File(Haxe.getBinFolder(), "lib" + File.separator + lib);
	}
	
	private static String read(File f)
	{
		try
		{
			return f.exists() ? FileUtils.readFileToString(f, StandardCharsets.UTF_8).trim() : "";
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			return "";
		}
	}
}
