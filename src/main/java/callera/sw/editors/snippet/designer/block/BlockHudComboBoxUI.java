/*
 * Replaces the combo box look with one custom-painted button stretched over the whole combo, while
 * the combo's own paint methods draw nothing. Subclasses supply the colours, an optional icon and
 * updateDisplayedItem, which puts the current text on the button and sizes the combo with
 * getDisplayWidth. A listener from createComboBoxListener is added when the UI installs its
 * listeners and removed when it uninstalls them.
 */
package callera.sw.editors.snippet.designer.block;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicComboBoxUI;

/**
 * A combo box drawn as a small pill in the colour of its block. The whole combo is its arrow
 * button, which shows the chosen text (and icon) and opens the list.
 */
public abstract class BlockHudComboBoxUI extends BasicComboBoxUI
{
	/** True until the displayed item has been sized once. */
	protected boolean first = true;

	/**
	 * Kept so uninstallListeners removes the same instance that installListeners added.
	 */
	private ActionListener blockListener;

	protected abstract JComboBox<String> getBlockCombo();

	protected abstract Color getDrawColor();

	protected abstract Color getDrawTextColor();

	protected abstract Icon getIcon();

	public abstract void updateDisplayedItem(boolean init);

	/** A listener for the combo's selection changes, or null for none. */
	protected ActionListener createComboBoxListener()
	{
		return null;
	}

	@Override
	protected void installListeners()
	{
		super.installListeners();
		// Runs after the superclass install, so comboBox is already set; a null listener adds
		// nothing.
		blockListener = createComboBoxListener();

		if(blockListener != null)
		{
			comboBox.addActionListener(blockListener);
		}
	}

	@Override
	protected void uninstallListeners()
	{
		super.uninstallListeners();

		if(blockListener != null)
		{
			comboBox.removeActionListener(blockListener);
		}
	}

	/** Width the arrow button needs to show s in its 10 pt font, arrow included. */
	protected int getDisplayWidth(String s)
	{
		JComponent c = arrowButton != null ? arrowButton : comboBox;
		FontMetrics fm = c.getFontMetrics(c.getFont().deriveFont(10.0f));
		// The 18 pixels cover the 6-pixel text inset and the arrow in the last 10 pixels; e.g.
		// text 40 pixels wide needs 58.
		return fm.stringWidth(s == null ? "" : s) + 18;
	}

	public void updateFontColor()
	{
		if(arrowButton != null)
		{
			arrowButton.setForeground(getDrawTextColor());
			arrowButton.repaint();
		}
	}

	@Override
	protected JButton createArrowButton()
	{
		JButton b = new JButton()
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g)
			{
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				int w = getWidth();
				int h = getHeight();
				g2.setColor(getDrawColor());
				// Using the drawn height as the arc gives fully rounded ends, a pill; fill and
				// outline leave one pixel free at top and bottom.
				g2.fillRoundRect(0, 1, w - 1, h - 2, h - 2, h - 2);
				g2.setColor(getDrawColor().darker());
				g2.drawRoundRect(0, 1, w - 1, h - 2, h - 2, h - 2);
				int x = 6;

				if(getIcon() != null)
				{
					getIcon().paintIcon(this, g2, x, (h - getIcon().getIconHeight()) / 2);
					// The text moves past the icon plus a 5-pixel gap, the same extra width a
					// subclass adds for an icon when sizing.
					x += getIcon().getIconWidth() + 5;
				}

				g2.setColor(getDrawTextColor());
				g2.setFont(getFont());
				FontMetrics fm = g2.getFontMetrics();

				if(getText() != null)
				{
					// A baseline at (h + ascent - descent) / 2 centres the glyphs vertically.
					g2.drawString(getText(), x, (h + fm.getAscent() - fm.getDescent()) / 2);
				}

				int ax = w - 10;
				int ay = h / 2 - 1;
				// A downward triangle 6 pixels wide and 3 tall, its left corner 10 pixels from the
				// right edge.
				g2.fillPolygon(new int[]{ax, ax + 6, ax + 3}, new int[]{ay, ay, ay + 3}, 3);
				// g2 came from g.create(), so disposing it leaves the caller's Graphics untouched.
				g2.dispose();
			}
		};

		b.setOpaque(false);
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		b.setFocusable(false);
		b.setFont(b.getFont().deriveFont(10.0f));
		return b;
	}

	@Override
	protected LayoutManager createLayoutManager()
	{
		return new LayoutManager()
		{
			public void addLayoutComponent(String name, java.awt.Component comp)
			{
			}

			public void removeLayoutComponent(java.awt.Component comp)
			{
			}

			public Dimension preferredLayoutSize(Container parent)
			{
				// Uses the size set on the combo itself instead of computing one from its
				// children.
				return parent.getPreferredSize();
			}

			public Dimension minimumLayoutSize(Container parent)
			{
				return parent.getMinimumSize();
			}

			public void layoutContainer(Container parent)
			{
				if(arrowButton != null)
				{
					// The button covers the whole combo, so it receives every click on it.
					arrowButton.setBounds(0, 0, parent.getWidth(), parent.getHeight());
				}
			}
		};
	}

	@Override
	public void paint(Graphics g, JComponent c)
	{
	}

	@Override
	public void paintCurrentValueBackground(Graphics g, java.awt.Rectangle bounds, boolean hasFocus)
	{
	}
}
