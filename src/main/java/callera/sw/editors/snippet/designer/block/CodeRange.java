package callera.sw.editors.snippet.designer.block;

import callera.sw.util.platform.haxe.sourcemap.HXSourceReference;

/**
 * The part of the generated Haxe code that one block produced: from (startLine, startChar) to
 * (endLine, endChar), lines counted from 1 and characters from 0 on their line.
 */
public class CodeRange
{
	public final int startLine;
	public final int startChar;
	public final int endLine;
	public final int endChar;

	public CodeRange(int startLine, int startChar, int endLine, int endChar)
	{
		this.startLine = startLine;
		this.startChar = startChar;
		this.endLine = endLine;
		this.endChar = endChar;
	}

	/** Whether the start of the reference lies in this range (a line-only reference by line). */
	public boolean contains(HXSourceReference ref)
	{
		if(ref == null)
		{
			return false;
		}

		int line = ref.getStartingLine();

		if(line < startLine || line > endLine)
		{
			return false;
		}

		int c = ref.getStartingChar();

		if(c < 0)
		{
			return true;
		}

		// The compiler may count characters from 0 or from 1; both ends allow one of slack.
		boolean afterStart = line > startLine || c + 1 >= startChar;
		boolean beforeEnd = line < endLine || c <= endChar;
		return afterStart && beforeEnd;
	}

	@Override
	public String toString()
	{
		return startLine + ":" + startChar + "-" + endLine + ":" + endChar;
	}
}
