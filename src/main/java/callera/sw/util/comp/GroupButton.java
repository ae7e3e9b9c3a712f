/*
 * Draws a custom button face and leaves Swing to draw only the text and icon. paintComponent takes
 * the outline for the position, fills it with a gradient from top() to bottom() scaled by a
 * brightness factor from the model state, adds an optional highlight line and a border, then calls
 * super for the label. Subclasses change the look by overriding top, bottom and outline.
 */
package callera.sw.util.comp;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.SwingConstants;

import callera.sw.lnf.Theme;

/**
 * A flat button with a gradient that can sit alone or in a row of joined buttons. position: 0
 * alone (all corners round), 1 first in a row, 2 in the middle, 3 last, 4 alone and square.
 */
public class GroupButton extends JButton
{
	public static final int ALONE = 0, LEFT = 1, MIDDLE = 2, RIGHT = 3, SQUARE = 4;
	
	protected final int position;
	private boolean etched = true;
	private float shade = 1f;
	private int targetHeight = -1;
	
	public GroupButton(int position)
	{
		this.position = position;
		setContentAreaFilled(false);
		setFocusPainted(false);
		setBorderPainted(false);
		setOpaque(false);
		setForeground(Theme.TEXT_COLOR);
		setHorizontalAlignment(SwingConstants.CENTER);
		setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 12));
	}
	
	/** Leaves out the light line under the top edge. */
	public void disableEtching()
	{
		etched = false;
		repaint();
	}
	
	/** Paints the button darker. */
	public void darken()
	{
		shade = 0.8f;
		repaint();
	}
	
	public void setTargetHeight(int height)
	{
		targetHeight = height;
		revalidate();
	}
	
	@Override
	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		// A height of zero or less, such as the default -1, keeps the normal preferred height.
		if(targetHeight > 0)
			d.height = targetHeight;
		return d;
	}
	
	protected Color top()
	{
		return Theme.LIGHT_BUTTON_BAR_START;
	}
	
	protected Color bottom()
	{
		return Theme.LIGHT_BUTTON_BAR_END;
	}
	
	protected static Color shade(Color c, float f)
	{
		// Each channel is scaled and capped at 255, e.g. 240 times 1.1 gives 264, kept as 255; the
		// result is always opaque.
		return new Color(Math.min(255, Math.round(c.getRed() * f)), Math.min(255, Math.round(c.getGreen() * f)), Math.min(255, Math.round(c.getBlue() * f)));
	}
	
	/**
	 * The outline for the position: round corners only on the free ends.
	 */
	protected Area outline(int w, int h)
	{
		int arc = position == SQUARE ? 0 : 8;
		Area a = new Area(new RoundRectangle2D.Float(0, 0, w - 1, h - 1, arc, arc));
		if(position == LEFT || position == MIDDLE)
			a.add(new Area(new Rectangle2D.Float(w / 2f, 0, w / 2f, h - 1)));
		if(position == RIGHT || position == MIDDLE)
			a.add(new Area(new Rectangle2D.Float(0, 0, w / 2f, h - 1)));
		return a;
	}
	
	protected boolean isLit()
	{
		return getModel().isPressed() || getModel().isSelected();
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = getWidth(), h = getHeight();
		// The factors multiply: darkened (0.8) and pressed (0.75) gives 0.6; rollover (1.1) on a
		// disabled button (0.85) gives 0.935.
		float f = shade * (isLit() ? 0.75f : getModel().isRollover() ? 1.1f : 1f) * (isEnabled() ? 1f : 0.85f);
		Area outline = outline(w, h);
		g2.setPaint(new GradientPaint(0, 0, shade(top(), f), 0, h, shade(bottom(), f)));
		g2.fill(outline);
		if(etched && !isLit())
		{
			g2.setColor(new Color(255, 255, 255, 40));
			g2.drawLine(4, 1, w - 5, 1);
		}
		g2.setColor(Theme.BORDER_COLOR);
		g2.draw(outline);
		g2.dispose();
		// Runs last so the text and icon land on top of the painted face.
		super.paintComponent(g);
	}
}
