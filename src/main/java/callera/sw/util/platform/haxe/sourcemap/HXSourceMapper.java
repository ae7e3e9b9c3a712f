package callera.sw.util.platform.haxe.sourcemap;

import java.util.List;

/**
 * Reads the toolchain's output line by line and collects the source locations it reports.
 */
public interface HXSourceMapper
{
	public static enum Level
	{
		NONE,
		WARNING,
		ERROR
	}
	
	/**
	 * Looks at one output line; NONE when it reports no source location.
	 */
	public Level parseForSources(String line);
	
	/**
	 * The locations found so far, in the order they were reported. The list is live.
	 */
	public List<HXSourceReference> getSources();
}
