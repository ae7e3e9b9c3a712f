package callera.sw.util.comp;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class SwingUtilities4
{
	/**
	 * Where to put the popup (relative to the component) so that it opens at (x, y) but stays
	 * inside the screen holding the component.
	 */
	public static Point getIdealPopupLocation(Component c, int x, int y, JPopupMenu popup)
	{
		Point p = new Point(x, y);
		SwingUtilities.convertPointToScreen(p, c);
		Dimension size = popup.getPreferredSize();
		GraphicsConfiguration gc = c.getGraphicsConfiguration();
		Rectangle screen = gc != null ? gc.getBounds() : new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		Insets in = gc != null ? Toolkit.getDefaultToolkit().getScreenInsets(gc) : new Insets(0, 0, 0, 0);
		int maxX = screen.x + screen.width - in.right, maxY = screen.y + screen.height - in.bottom;
		if(p.x + size.width > maxX)
			p.x = Math.max(screen.x + in.left, maxX - size.width);
		if(p.y + size.height > maxY)
			p.y = Math.max(screen.y + in.top, maxY - size.height);
		SwingUtilities.convertPointFromScreen(p, c);
		return p;
	}
}
