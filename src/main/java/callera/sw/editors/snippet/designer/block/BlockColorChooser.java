/*
 * Turns the object chooser into a colour field: its element pick opens a colour dialog, and the
 * colour is kept in color and drawn as a swatch icon. A variable pick clears the swatch and offers
 * number variables. Undo snapshots add the colour as a fifth entry, and code output is either the
 * variable name or a hex literal.
 */
package callera.sw.editors.snippet.designer.block;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JColorChooser;

import callera.core.engine.snippet.ISnippet;
import callera.sw.SW;
import callera.sw.app.TaskManager;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.editors.snippet.designer.codebuilder.CodeBuilder;

/**
 * A colour field: a colour picked directly (shown as a swatch) or a number variable holding one.
 */
public class BlockColorChooser extends GenericObjectChooser
{
	private static final long serialVersionUID = 1L;

	private Color color;

	public BlockColorChooser(Block block, ISnippet snippet, EditArea editArea, String[] choices)
	{
		this(block, snippet, editArea, choices, Color.WHITE);
	}

	public BlockColorChooser(Block block, ISnippet snippet, EditArea editArea, String[] choices, Color defaultColor)
	{
		super(block, snippet, editArea, AttributeType.COLOR, choices);
		color = defaultColor;
		// Starts as a chosen element with an empty label, so only the swatch of the default colour
		// shows.
		state = ELEMENT;
		display = "";
		icon = new Swatch(defaultColor);
		refreshDisplay(true);
	}

	public Color getColor()
	{
		return color;
	}

	public void setColor(Color c)
	{
		color = c;
		state = ELEMENT;
		variableID = -1;
		display = "";
		icon = new Swatch(c);
		refreshDisplay(false);
	}

	public void setVariable(int ID)
	{
		// The swatch is dropped first so the width the UI measures no longer counts the icon.
		icon = null;
		setVariable(null, ID);
	}

	@Override
	protected boolean pickElement()
	{
		Color c = JColorChooser.showDialog(SW.get(), getItemAt(0), color);

		// A null result means the dialog was cancelled; the colour stays and the listener records
		// no edit.
		if(c != null)
		{
			setColor(c);
			return true;
		}

		return false;
	}

	@Override
	protected AttributeType getVariableType()
	{
		return AttributeType.NUMBER;
	}

	@Override
	protected Object[] saveState()
	{
		return new Object[]{state, elementID, variableID, display, color};
	}

	@Override
	protected void restoreState(Object[] s)
	{
		color = (Color) s[4];
		// The icon is rebuilt before the superclass restore, because that restore refreshes the
		// display and measures the icon's width.
		icon = ((Integer) s[0]) == ELEMENT ? new Swatch(color) : null;
		super.restoreState(s);
	}

	@Override
	public void toCode(CodeBuilder builder)
	{
		if(choseVariable())
		{
			super.toCode(builder);
		}
		else
		{
			// The mask drops the alpha byte: Color.WHITE's getRGB is 0xFFFFFFFF, masked to
			// 0xFFFFFF and written as 0xFFFFFF.
			builder.append(String.format("0x%06X", color.getRGB() & 0xFFFFFF));
		}
	}

	private static final class Swatch implements Icon
	{
		private final Color c;

		Swatch(Color c)
		{
			this.c = c;
		}

		public void paintIcon(Component comp, Graphics g, int x, int y)
		{
			g.setColor(c);
			g.fillRect(x, y, 14, 12);
			g.setColor(Color.BLACK);
			// The outline is one pixel smaller than the fill because drawRect covers width+1 by
			// height+1 pixels, so both fit the 14 by 12 icon.
			g.drawRect(x, y, 13, 11);
		}

		public int getIconWidth()
		{
			return 14;
		}

		public int getIconHeight()
		{
			return 12;
		}
	}
}
