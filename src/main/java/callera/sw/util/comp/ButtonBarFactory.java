package callera.sw.util.comp;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.HierarchyEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import callera.sw.lnf.Theme;

/**
 * The button rows at the bottom of dialogs.
 */
public class ButtonBarFactory
{
	/**
	 * The first leftCount buttons go to the left, the others to the right; the last one is the
	 * dialog's default button (Enter).
	 */
	public static JPanel createButtonBar(JDialog dialog, JButton[] buttons, int leftCount)
	{
		AbstractButton[] left = new AbstractButton[Math.min(leftCount, buttons.length)];
		AbstractButton[] right = new AbstractButton[buttons.length - left.length];
		System.arraycopy(buttons, 0, left, 0, left.length);
		System.arraycopy(buttons, left.length, right, 0, right.length);
		JPanel bar = createCurvedButtonBar(left, right, -1, true);
		if(dialog != null && buttons.length > 0)
			dialog.getRootPane().setDefaultButton(buttons[buttons.length - 1]);
		return bar;
	}
	
	/**
	 * A bar with button groups on the left and right. The right button at defaultIndex (if any)
	 * becomes the default button of the window the bar is shown in; gradient paints the bar's
	 * background.
	 */
	public static JPanel createCurvedButtonBar(AbstractButton[] left, AbstractButton[] right, int defaultIndex, boolean gradient)
	{
		JPanel bar = new JPanel(new BorderLayout())
		{
			@Override
			protected void paintComponent(Graphics g)
			{
				if(!gradient)
				{
					super.paintComponent(g);
					return;
				}
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setPaint(new GradientPaint(0, 0, Theme.BUTTON_BAR_START, 0, getHeight(), Theme.BUTTON_BAR_END));
				g2.fillRect(0, 0, getWidth(), getHeight());
				g2.setColor(Theme.BORDER_COLOR);
				g2.drawLine(0, 0, getWidth(), 0);
				g2.dispose();
			}
		};
		bar.setBackground(Theme.BUTTON_BAR_END);
		bar.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
		bar.add(row(left, FlowLayout.LEFT), BorderLayout.WEST);
		bar.add(row(right, FlowLayout.RIGHT), BorderLayout.EAST);
		if(defaultIndex >= 0 && defaultIndex < right.length && right[defaultIndex] instanceof JButton)
		{
			JButton def = (JButton) right[defaultIndex];
			bar.addHierarchyListener(e ->
			{
				if((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0)
				{
					JRootPane root = SwingUtilities.getRootPane(bar);
					if(root != null)
						root.setDefaultButton(def);
				}
			});
		}
		return bar;
	}
	
	private static JPanel row(AbstractButton[] buttons, int align)
	{
		JPanel p = new JPanel(new FlowLayout(align, 6, 0));
		p.setOpaque(false);
		for(AbstractButton b : buttons)
			p.add(b);
		return p;
	}
}
