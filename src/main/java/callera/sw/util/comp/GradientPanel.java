/*
 * Paints a fixed-height title bar: the label sits in the centre of a BorderLayout, and
 * paintComponent fills the gradient from start at the top to end at the bottom, then draws the
 * border on the last pixel row.
 */
package callera.sw.util.comp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import callera.sw.lnf.Theme;

/**
 * A header strip: the title on a vertical gradient, with a border line at the bottom.
 */
public class GradientPanel extends JPanel
{
	private final Color start, end, border;
	private final JLabel label;
	
	public GradientPanel(String title, Color start, Color end, Color border, int height)
	{
		super(new BorderLayout());
		this.start = start;
		this.end = end;
		this.border = border;
		label = new JLabel(title);
		label.setForeground(Theme.TEXT_COLOR);
		label.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
		add(label, BorderLayout.CENTER);
		// Width is fixed here from the label, whose size already counts its 6 px side borders,
		// plus 12; e.g. text 80 px wide gives 92 for the label and 104 for the panel.
		setPreferredSize(new Dimension(label.getPreferredSize().width + 12, height));
		setOpaque(true);
	}
	
	public String getTitle()
	{
		return label.getText();
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setPaint(new GradientPaint(0, 0, start, 0, getHeight(), end));
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.setColor(border);
		g2.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
		g2.dispose();
	}
}
