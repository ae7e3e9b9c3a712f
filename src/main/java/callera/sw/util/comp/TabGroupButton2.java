package callera.sw.util.comp;

import java.awt.Color;
import java.awt.Graphics;

import callera.sw.lnf.Theme;

/**
 * A flat tab: only the selected one is painted, with a bar along its bottom edge.
 */
public class TabGroupButton2 extends GroupToggleButton
{
	private Color barColor = Theme.TEXT_COLOR;
	
	public TabGroupButton2(int position, String text)
	{
		super(position);
		setText(text);
		switchToRolloverOnly();
	}
	
	public void switchToBlueTheme()
	{
		barColor = new Color(0x3D7BC2);
		repaint();
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if(isSelected())
		{
			g.setColor(barColor);
			g.fillRect(2, getHeight() - 3, getWidth() - 4, 3);
		}
	}
}
