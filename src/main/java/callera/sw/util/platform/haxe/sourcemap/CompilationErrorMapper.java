package callera.sw.util.platform.haxe.sourcemap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/**
 * Collects the Haxe compiler's diagnostics from the build output:
 * {@code <file>.hx:<line>: characters <a>-<b> : [Warning : ]<message>} or the same with
 * {@code lines <a>-<b>}. Relative file names are resolved against the folder the compiler ran in.
 */
public class CompilationErrorMapper implements HXSourceMapper
{
	private static final Pattern DIAGNOSTIC = Pattern.compile("^\\s*(.+?\\.hx):(\\d+): (characters|lines) (\\d+)-(\\d+) : (Warning : )?(.*)$");
	
	private final String workingDir;
	private final List<HXSourceReference> sources = new ArrayList<HXSourceReference>();
	
	public CompilationErrorMapper(String workingDir)
	{
		this.workingDir = workingDir;
	}
	
	@Override
	public Level parseForSources(String line)
	{
		Matcher m = DIAGNOSTIC.matcher(line);
		if(!m.matches())
			return Level.NONE;
		
		File file = new File(m.group(1));
		if(!file.isAbsolute())
			file = new File(workingDir, m.group(1));
		String classPath = FilenameUtils.separatorsToUnix(file.getPath());
		
		boolean warning = m.group(6) != null;
		sources.add(new HXError(classPath, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
			m.group(3).equals("characters"), FilenameUtils.getBaseName(classPath), m.group(7), warning));
		
		return warning ? Level.WARNING : Level.ERROR;
	}
	
	@Override
	public List<HXSourceReference> getSources()
	{
		return sources;
	}
}
