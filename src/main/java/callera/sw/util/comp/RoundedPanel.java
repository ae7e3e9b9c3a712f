/*
 * Draws a rounded box inset from the panel's edges; the panel is not opaque, so whatever lies
 * behind it shows in the margin and the cut corners.
 */
package callera.sw.util.comp;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

import callera.sw.lnf.Theme;

/**
 * A panel filled with its background colour inside a rounded rectangle, with an inner margin.
 */
public class RoundedPanel extends JPanel
{
	private final int margin;
	private final int arc;
	
	public RoundedPanel(int margin)
	{
		this(margin, 10);
	}
	
	public RoundedPanel(int margin, int arc)
	{
		this.margin = margin;
		this.arc = arc;
		setOpaque(false);
		setBackground(Theme.LIGHT_BG_COLOR);
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(getBackground());
		// Both shapes are inset by margin on every side and one pixel smaller so the outline stays
		// inside; e.g. 100 px wide with margin 5 spans x 5 to 94.
		g2.fillRoundRect(margin, margin, getWidth() - 2 * margin - 1, getHeight() - 2 * margin - 1, arc, arc);
		g2.setColor(Theme.BORDER_COLOR);
		g2.drawRoundRect(margin, margin, getWidth() - 2 * margin - 1, getHeight() - 2 * margin - 1, arc, arc);
		g2.dispose();
		super.paintComponent(g);
	}
}
