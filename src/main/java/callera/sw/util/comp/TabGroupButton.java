package callera.sw.util.comp;

import java.awt.Color;

import callera.sw.lnf.Theme;

/**
 * A toggle button with text, one of a row of tabs (see GroupButton for positions).
 */
public class TabGroupButton extends GroupToggleButton
{
	private Color selectedColor = Theme.COMMAND_BAR_START;
	
	public TabGroupButton(int position, String text)
	{
		super(position);
		setText(text);
	}
	
	/** Shows the selected tab in blue. */
	public void switchToBlueTheme()
	{
		selectedColor = new Color(0x3D7BC2);
		repaint();
	}
	
	@Override
	protected void paintComponent(java.awt.Graphics g)
	{
		if(isSelected())
		{
			g.setColor(selectedColor);
			g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
		}
		super.paintComponent(g);
	}
}
