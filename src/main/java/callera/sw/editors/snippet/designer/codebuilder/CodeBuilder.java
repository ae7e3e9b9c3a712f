package callera.sw.editors.snippet.designer.codebuilder;

import java.util.ArrayDeque;

import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.block.Block;

/**
 * Writes code text line by line with indentation, and keeps the stack of blocks being written so
 * that fields can be filled in from the current block.
 */
public abstract class CodeBuilder
{
	protected StringBuilder builder = new StringBuilder();
	/** The current line, counted from 1. */
	protected int line = 1;
	/** Where the current line's indentation starts. */
	protected int newLineAt = 0;
	protected int indentLevel = 0;
	protected final ArrayDeque<Block> blockStack = new ArrayDeque<Block>();

	protected void reset()
	{
		builder = new StringBuilder();
		line = 1;
		newLineAt = 0;
		indentLevel = 0;
		blockStack.clear();
	}

	public CodeBuilder append(Object... parts)
	{
		for(Object o : parts)
		{
			int from = builder.length();
			builder.append(o);

			for(int i = builder.indexOf("\n", from); i >= 0; i = builder.indexOf("\n", i + 1))
			{
				line++;
				newLineAt = i + 1;
			}
		}

		return this;
	}

	/** Writes null in place of a value that could not be written (for example a deleted variable). */
	public CodeBuilder error()
	{
		builder.append("null");
		return this;
	}

	public int getLine()
	{
		return line;
	}

	/** Starts a new line at the current indentation. */
	public CodeBuilder nl()
	{
		builder.append("\n");
		line++;
		newLineAt = builder.length();

		for(int i = 0; i < indentLevel; i++)
		{
			builder.append("\t");
		}

		return this;
	}

	/** Begins a braced block. */
	public CodeBuilder bb()
	{
		builder.append("{");
		indentLevel++;
		return this;
	}

	/** Ends a braced block; on a line holding only indentation, the brace moves out one level. */
	public CodeBuilder eb()
	{
		if(builder.length() > newLineAt && builder.charAt(builder.length() - 1) == '\t' && builder.substring(newLineAt).trim().isEmpty())
		{
			builder.setLength(builder.length() - 1);
		}

		builder.append("}");
		indentLevel--;
		return this;
	}

	/** Writes field i of the block being written. */
	public abstract CodeBuilder fillinAt(int i);

	public Block peekBlock()
	{
		return blockStack.peek();
	}

	public AttributeType getTypeAt(int i)
	{
		return peekBlock().getDefinition().fields[i];
	}

	@Override
	public String toString()
	{
		return builder.toString();
	}
}
