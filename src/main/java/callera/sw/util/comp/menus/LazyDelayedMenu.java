package callera.sw.util.comp.menus;

import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * A submenu whose items are made only when it first opens: the loader set with setLoader runs
 * once, just before the menu is shown.
 */
public class LazyDelayedMenu extends DelayedMenu
{
	private Runnable loader;
	private boolean loaded;
	
	public LazyDelayedMenu(String text)
	{
		super(text);
		addMenuListener(new MenuListener()
		{
			@Override
			public void menuSelected(MenuEvent e)
			{
				load();
			}
			
			@Override
			public void menuDeselected(MenuEvent e)
			{
			}
			
			@Override
			public void menuCanceled(MenuEvent e)
			{
			}
		});
	}
	
	public void setLoader(Runnable loader)
	{
		this.loader = loader;
		loaded = false;
	}
	
	/**
	 * Makes the items now if they were not made yet.
	 */
	public void load()
	{
		if(!loaded && loader != null)
		{
			loaded = true;
			loader.run();
		}
	}
}
