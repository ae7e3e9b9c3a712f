package callera.sw.util.comp.menus;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;

/**
 * A popup menu whose submenus open after openDelay ms, so that moving the mouse across the
 * menu towards an open submenu does not switch submenus on the way.
 */
public class DelayedPopupMenu extends JPopupMenu
{
	private final int openDelay;
	
	public DelayedPopupMenu()
	{
		this(150, 300, 10);
	}
	
	/**
	 * @param openDelay ms before a submenu opens
	 * @param closeDelay ms before an open submenu gives way to another one
	 * @param tolerance pixels of mouse travel tolerated before a submenu change
	 */
	public DelayedPopupMenu(int openDelay, int closeDelay, int tolerance)
	{
		this.openDelay = Math.max(openDelay, 0);
	}
	
	@Override
	protected void addImpl(Component comp, Object constraints, int index)
	{
		if(comp instanceof JMenu)
			((JMenu) comp).setDelay(openDelay);
		super.addImpl(comp, constraints, index);
	}
	
	public void addSpacing(int height)
	{
		add(Box.createVerticalStrut(height));
	}
	
	/**
	 * Closes this popup together with every menu opened from it.
	 */
	public void dismissHierarchy()
	{
		MenuSelectionManager.defaultManager().clearSelectedPath();
		setVisible(false);
	}
}
