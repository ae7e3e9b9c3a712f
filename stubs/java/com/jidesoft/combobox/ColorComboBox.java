// Stand-in for com.jidesoft.combobox.ColorComboBox (the commercial JIDE Grids module, served by no registry): a combo box
// that picks a Color from a palette, or any colour through "More Colors...".
package com.jidesoft.combobox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JList;

public class ColorComboBox extends JComboBox<Object>
{
	private static final String MORE = "More Colors...";
	private static final Color[] PALETTE = {Color.BLACK, Color.DARK_GRAY, Color.GRAY, Color.LIGHT_GRAY, Color.WHITE, Color.RED,
		Color.ORANGE, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.PINK};

	private Color selected;

	public ColorComboBox()
	{
		for(Color c : PALETTE)
			addItem(c);
		setAllowMoreColors(true);
		setRenderer(new DefaultListCellRenderer()
		{
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean hasFocus)
			{
				super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
				if(value instanceof Color)
				{
					Color c = (Color) value;
					setText(String.format("#%06X", c.getRGB() & 0xFFFFFF));
					setIcon(new Swatch(c));
				}
				return this;
			}
		});
		setSelectedColor(Color.BLACK);
		addActionListener(e ->
		{
			if(getSelectedItem() == MORE)
			{
				Color c = JColorChooser.showDialog(this, MORE, selected);
				setSelectedColor(c != null ? c : selected);
			}
			else if(getSelectedItem() instanceof Color)
				selected = (Color) getSelectedItem();
		});
	}

	/** Whether the list ends with "More Colors...", which opens a colour chooser. */
	public void setAllowMoreColors(boolean allow)
	{
		boolean has = getItemCount() > 0 && getItemAt(getItemCount() - 1) == MORE;
		if(allow && !has)
			addItem(MORE);
		else if(!allow && has)
			removeItem(MORE);
	}

	/** The colour chosen in the list; while "More Colors..." is chosen, the colour before it. */
	public Color getSelectedColor()
	{
		return getSelectedItem() instanceof Color ? (Color) getSelectedItem() : selected;
	}

	/** Selects c, adding it to the list when it is not in the palette. */
	public void setSelectedColor(Color c)
	{
		selected = c;
		if(c != null && ((javax.swing.DefaultComboBoxModel<Object>) getModel()).getIndexOf(c) == -1)
			insertItemAt(c, getItemAt(getItemCount() - 1) == MORE ? getItemCount() - 1 : getItemCount());
		setSelectedItem(c);
	}

	private static class Swatch implements Icon
	{
		private final Color color;

		Swatch(Color color)
		{
			this.color = color;
		}

		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			g.setColor(color);
			g.fillRect(x, y, 16, 12);
			g.setColor(Color.GRAY);
			g.drawRect(x, y, 15, 11);
		}

		public int getIconWidth()
		{
			return 16;
		}

		public int getIconHeight()
		{
			return 12;
		}
	}
}
