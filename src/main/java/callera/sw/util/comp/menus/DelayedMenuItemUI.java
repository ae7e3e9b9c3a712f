package callera.sw.util.comp.menus;

import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuItemUI;

/**
 * The UI of a DelayedMenuItem. It leaves mouse handling to the item's own listeners (so an item
 * can replace them) and otherwise paints like the standard menu item.
 */
public class DelayedMenuItemUI extends BasicMenuItemUI
{
	public static ComponentUI createUI(JComponent c)
	{
		return new DelayedMenuItemUI();
	}
	
	public JMenuItem getComponent()
	{
		return menuItem;
	}
	
	@Override
	protected MouseInputListener createMouseInputListener(JComponent c)
	{
		return new MouseInputAdapter()
		{
			@Override
			public void mouseDragged(MouseEvent e)
			{
			}
		};
	}
}
