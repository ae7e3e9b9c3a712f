/*
 * Overrides two painting hooks of the JIDE Xerto painter. Dockable frame title bars get a vertical
 * COMMAND_BAR_START to COMMAND_BAR_END gradient with a border line along the bottom. Grippers
 * become five small dots.
 */
package callera.sw.lnf;

import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;

import com.jidesoft.plaf.xerto.XertoPainter;

/**
 * The JIDE theme painter: title panes and grippers in the theme's command bar gradient.
 */
public class CalleraPainter extends XertoPainter
{
	@Override
	public void paintDockableFrameTitlePane(JComponent c, Graphics g, Rectangle rect, int orientation, int state)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setPaint(new GradientPaint(rect.x, rect.y, Theme.COMMAND_BAR_START, rect.x, rect.y + rect.height, Theme.COMMAND_BAR_END));
		g2.fill(rect);
		g2.setColor(Theme.BORDER_COLOR);
		g2.drawLine(rect.x, rect.y + rect.height - 1, rect.x + rect.width - 1, rect.y + rect.height - 1);
		g2.dispose();
	}
	
	@Override
	public void paintGripper(JComponent c, Graphics g, Rectangle rect, int orientation, int state)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(Theme.LIGHT_BG_COLOR3);
		// The dots run along the longer side of the rectangle; a square counts as horizontal.
		boolean vertical = rect.height > rect.width;
		int cx = rect.x + rect.width / 2, cy = rect.y + rect.height / 2;
		// Five 2x2 dots, 4 pixels apart, centred on the middle of the rectangle.
		for(int i = -2; i <= 2; i++)
		{
			if(vertical)
				g2.fillRect(cx - 1, cy + i * 4 - 1, 2, 2);
			else
				g2.fillRect(cx + i * 4 - 1, cy - 1, 2, 2);
		}
		g2.dispose();
	}
}
