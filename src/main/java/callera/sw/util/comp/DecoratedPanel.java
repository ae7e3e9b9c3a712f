package callera.sw.util.comp;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

import callera.sw.lnf.Theme;

/**
 * A panel with a soft vertical gradient and a dark line at its top and bottom edges.
 */
public class DecoratedPanel extends JPanel
{
	public DecoratedPanel()
	{
		setOpaque(true);
		setBackground(Theme.LIGHT_BG_COLOR);
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		Color bg = getBackground();
		g2.setPaint(new GradientPaint(0, 0, bg.brighter(), 0, getHeight(), bg));
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.setColor(Theme.BORDER_COLOR);
		g2.drawLine(0, 0, getWidth(), 0);
		g2.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
		g2.dispose();
	}
}
