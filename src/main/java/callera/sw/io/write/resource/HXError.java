package callera.sw.io.write.resource;

import callera.core.engine.snippet.ISnippet;
import callera.core.lib.Game;

/**
 * A Haxe compile error tied to a behavior class. Column numbers are either character positions or
 * line numbers, as the flag says.
 */
public class HXError
{
	private final int line;
	private final int column1;
	private final int column2;
	private final boolean reportedAsCharacters;
	private final String behaviorName;
	private final String reason;
	
	public HXError(int line, int column1, int column2, boolean reportedAsCharacters, String behaviorName, String reason)
	{
		this.line = line;
		this.column1 = column1;
		this.column2 = column2;
		this.reportedAsCharacters = reportedAsCharacters;
		this.behaviorName = behaviorName;
		this.reason = reason;
	}
	
	public int getLine()
	{
		return line;
	}
	
	public int getCol1()
	{
		return column1;
	}
	
	public int getCol2()
	{
		return column2;
	}
	
	public boolean columnsAreCharacters()
	{
		return reportedAsCharacters;
	}
	
	public String getBehaviorName()
	{
		return behaviorName;
	}
	
	public String getReason()
	{
		return reason;
	}
	
	public ISnippet getBehavior()
	{
		// Looked up again on every call. A null result makes callers fall back to the raw
		// behaviorName.
		return Game.getGame().getSnippetByClassname("scripts." + behaviorName);
	}
	
	public String getNameAndReason()
	{
		ISnippet behavior = getBehavior();
		return (behavior != null ? behavior.getNiceName() : behaviorName) + ": " + reason;
	}
	
	@Override
	public String toString()
	{
		ISnippet behavior = getBehavior();
		if(behavior != null)
		{
			return behavior.getNiceName() + ": " + reason + "\n"
			+ "\tfrom " + behavior.getClassname() + "\n"
			+ "\tline: " + line + "\n"
			+ (reportedAsCharacters ? "\tcolumns: " : "\tlines: ") + column1 + "-" + column2;
		}
		else
		{
			return behaviorName + ": " + reason + "\n"
			+ "\tline: " + line + "\n"
			+ (reportedAsCharacters ? "\tcolumns: " : "\tlines: ") + column1 + "-" + column2;
		}
	}
}
