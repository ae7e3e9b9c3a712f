package callera.sw.lnf;

import java.awt.Color;

/**
 * Gives the background colour of each tab for AluminumJideTabbedPaneUI; null keeps the default.
 */
public abstract class TabColorProvider
{
	/**
	 * The factor the colour is darkened by towards the bottom of the tab (1 = flat).
	 */
	public abstract float getGradient();
	
	public abstract Color getColor(int tabIndex, boolean isSelected);
}
