package callera.sw.util.platform.haxe.sourcemap;

import org.apache.commons.io.FilenameUtils;

import callera.core.engine.snippet.ISnippet;
import callera.core.lib.Game;

/**
 * A place in a generated Haxe source file: the file, its lines and, on a single line, its
 * characters (both ranges inclusive; characters are -1 when a whole range of lines is meant).
 */
public class HXSourceReference
{
	private final String classPath;
	private final int startLine;
	private final int endLine;
	private final int startChar;
	private final int endChar;
	
	public HXSourceReference(String classPath, int startLine, int endLine, int startChar, int endChar)
	{
		this.classPath = classPath;
		this.startLine = startLine;
		this.endLine = endLine;
		this.startChar = startChar;
		this.endChar = endChar;
	}
	
	/**
	 * The code-mode behavior whose class is this file (Source/<package path>/<Class>.hx), or null.
	 */
	public ISnippet getSnippet()
	{
		int i = classPath == null ? -1 : classPath.lastIndexOf("/Source/");
		if(i < 0)
			return null;
		String cls = FilenameUtils.removeExtension(classPath.substring(i + "/Source/".length())).replace('/', '.');
		for(ISnippet s : Game.getGame().getSnippets())
		{
			if(s.isArbitrary() && cls.equals(s.getPackageName().isEmpty() ? s.getClassname() : s.getPackageName() + "." + s.getClassname()))
				return s;
		}
		return null;
	}
	
	public String getClassPath()
	{
		return classPath;
	}
	
	public int getStartingLine()
	{
		return startLine;
	}
	
	public int getEndingLine()
	{
		return endLine;
	}
	
	public int getStartingChar()
	{
		return startChar;
	}
	
	public int getEndingChar()
	{
		return endChar;
	}
}
