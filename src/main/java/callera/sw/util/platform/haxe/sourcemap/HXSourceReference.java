package callera.sw.util.platform.haxe.sourcemap;

import callera.core.engine.snippet.ISnippet;

/**
 * A place in a generated Haxe source file: the file, its lines and, on a single line, its
 * characters (both ranges inclusive; characters are -1 when a whole range of lines is meant).
 */
public abstract class HXSourceReference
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
	 * The behavior whose generated class holds this place, or null.
	 */
	public abstract ISnippet getSnippet();
	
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
