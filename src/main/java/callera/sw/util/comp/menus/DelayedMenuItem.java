package callera.sw.util.comp.menus;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

/**
 * A menu item whose mouse handling lives in its own listeners (mouseListener,
 * mouseMotionListener), which subclasses can replace: entering selects it without closing the
 * sibling submenu's path first, releasing the mouse over it clicks it and closes the menus.
 */
public class DelayedMenuItem extends JMenuItem
{
	protected MouseListener mouseListener;
	protected MouseMotionListener mouseMotionListener;
	
	public DelayedMenuItem()
	{
		this("");
	}
	
	public DelayedMenuItem(String text)
	{
		super(text);
		setUI(new DelayedMenuItemUI());
		mouseListener = createMouseListener();
		mouseMotionListener = createMouseMotionListener();
		addMouseListener(mouseListener);
		addMouseMotionListener(mouseMotionListener);
	}
	
	@Override
	public void updateUI()
	{
		// A look and feel change keeps the item's own UI.
		if(getUI() instanceof DelayedMenuItemUI)
			setUI(getUI());
		else
			super.updateUI();
	}
	
	/**
	 * The selection path of this item: the open path down to its popup, then this item.
	 */
	protected MenuElement[] pathToThis()
	{
		MenuElement[] old = MenuSelectionManager.defaultManager().getSelectedPath();
		List<MenuElement> path = new ArrayList<MenuElement>();
		for(MenuElement e : old)
		{
			path.add(e);
			if(e == getParent())
				break;
		}
		if(path.isEmpty() || path.get(path.size() - 1) != getParent())
		{
			path.clear();
			if(getParent() instanceof JPopupMenu)
				path.add((JPopupMenu) getParent());
		}
		path.add(this);
		return path.toArray(new MenuElement[0]);
	}
	
	protected MouseListener createMouseListener()
	{
		return new MouseAdapter()
		{
			@Override
			public void mouseEntered(MouseEvent e)
			{
				if(isEnabled())
					MenuSelectionManager.defaultManager().setSelectedPath(pathToThis());
			}
			
			@Override
			public void mouseExited(MouseEvent e)
			{
				getModel().setArmed(false);
			}
			
			@Override
			public void mouseReleased(MouseEvent e)
			{
				if(isEnabled() && contains(e.getPoint()))
				{
					MenuSelectionManager.defaultManager().clearSelectedPath();
					doClick(0);
				}
			}
		};
	}
	
	protected MouseMotionListener createMouseMotionListener()
	{
		return new MouseMotionAdapter()
		{
			@Override
			public void mouseMoved(MouseEvent e)
			{
				if(isEnabled() && !isArmed())
					MenuSelectionManager.defaultManager().setSelectedPath(pathToThis());
			}
		};
	}
}
