package callera.sw.util.comp.menus;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;

/**
 * A submenu for DelayedPopupMenus.
 */
public class DelayedMenu extends JMenu
{
	private static final int DEFAULT_DELAY = 150;
	
	public DelayedMenu(String text)
	{
		super(text);
		setDelay(DEFAULT_DELAY);
	}
	
	public void setPopupBorder(Border border)
	{
		getPopupMenu().setBorder(border);
	}
	
	public void addSpacing(int height)
	{
		add(Box.createVerticalStrut(height));
	}
	
	@Override
	public Component add(Component c)
	{
		if(c instanceof JMenu)
			((JMenu) c).setDelay(getDelay());
		return super.add(c);
	}
	
	/**
	 * The DelayedPopupMenu this menu hangs from (following the chain of parent menus), or a new
	 * one when it has none; dismissHierarchy on it closes every open menu.
	 */
	public DelayedPopupMenu getOwnDelayedPopupMenu()
	{
		Component c = getParent();
		while(c instanceof JPopupMenu)
		{
			if(c instanceof DelayedPopupMenu)
				return (DelayedPopupMenu) c;
			Component invoker = ((JPopupMenu) c).getInvoker();
			c = invoker == null ? null : invoker.getParent();
		}
		return new DelayedPopupMenu();
	}
}
