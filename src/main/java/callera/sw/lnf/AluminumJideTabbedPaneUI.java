/*
 * Paints each JIDE tab as a top-to-bottom gradient that ends in a darkened copy of the top colour,
 * with a border line at its right edge. An optional TabColorProvider may replace the colour and
 * the darkening factor tab by tab.
 */
package callera.sw.lnf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

import com.jidesoft.plaf.basic.BasicJideTabbedPaneUI;

/**
 * Document tabs painted with a vertical gradient of the theme's command bar colours, or of the
 * colour a TabColorProvider gives the tab.
 */
public class AluminumJideTabbedPaneUI extends BasicJideTabbedPaneUI
{
	private TabColorProvider tabColorProvider;
	
	public static ComponentUI createUI(JComponent c)
	{
		return new AluminumJideTabbedPaneUI();
	}
	
	public void setTabColorProvider(TabColorProvider provider)
	{
		tabColorProvider = provider;
		// Repaints at once so a new provider shows straight away; before the UI is installed there
		// is no pane to repaint.
		if(_tabPane != null)
			_tabPane.repaint();
	}
	
	public TabColorProvider getTabColorProvider()
	{
		return tabColorProvider;
	}
	
	@Override
	protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected)
	{
		Color top = isSelected ? Theme.COMMAND_BAR_START : Theme.BUTTON_BAR_END;
		float gradient = 0.85f;
		if(tabColorProvider != null)
		{
			Color c = tabColorProvider.getColor(tabIndex, isSelected);
			if(c != null)
			{
				top = c;
				// The provider's factor is used only when it also gave a colour; otherwise the
				// default 0.85 stays.
				gradient = tabColorProvider.getGradient();
			}
		}
		// Each channel is scaled by the factor: a top of 84,84,84 with 0.85 gives 71,71,71 at the
		// bottom.
		Color bottom = new Color(Math.round(top.getRed() * gradient), Math.round(top.getGreen() * gradient), Math.round(top.getBlue() * gradient));
		// Paints on a copy of the Graphics so the paint and colour changes don't reach the
		// caller's context.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setPaint(new GradientPaint(x, y, top, x, y + h, bottom));
		g2.fillRect(x, y, w, h);
		g2.setColor(Theme.BORDER_COLOR);
		g2.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
		g2.dispose();
	}
}
