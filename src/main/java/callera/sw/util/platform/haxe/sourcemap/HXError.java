/*
 * Holds one Haxe compiler error or warning: a behavior name, a reason and a position. When
 * columnsAreCharacters is false, that position is a line range instead of character columns. The
 * behavior is looked up again from the current game on each call, and display text falls back to
 * the raw name when no snippet matches.
 */
package callera.sw.util.platform.haxe.sourcemap;

import callera.core.engine.snippet.ISnippet;
import callera.core.lib.Game;

public class HXError extends HXSourceReference
{
	private final int line;
	private final int column1;
	private final int column2;
	private final boolean reportedAsCharacters;
	private final String behaviorName;
	private final String reason;
	private final boolean warning;
	
	public HXError(int line, int column1, int column2, boolean reportedAsCharacters, String behaviorName, String reason)
	{
		this(null, line, column1, column2, reportedAsCharacters, behaviorName, reason, false);
	}
	
	public HXError(String classPath, int line, int column1, int column2, boolean reportedAsCharacters, String behaviorName, String reason, boolean warning)
	{
		// Character positions pass (line, line, column1, column2) to the superclass. Otherwise
		// column1 and column2 hold a line range and it gets (column1, column2, -1, -1):
		// (12,5,9,true) gives (12,12,5,9), while (12,5,9,false) gives (5,9,-1,-1).
		super(classPath, reportedAsCharacters ? line : column1, reportedAsCharacters ? line : column2, reportedAsCharacters ? column1 : -1, reportedAsCharacters ? column2 : -1);
		this.warning = warning;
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
	
	public boolean isWarning()
	{
		return warning;
	}
	
	/**
	 * The design-mode behavior named by the class, else the code-mode behavior whose file it is.
	 */
	@Override
	public ISnippet getSnippet()
	{
		ISnippet behavior = getBehavior();
		return behavior != null ? behavior : super.getSnippet();
	}
	
	public ISnippet getBehavior()
	{
		// Finds the snippet whose class name is "scripts." plus the behavior name, so a null name
		// becomes "scripts.null".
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
