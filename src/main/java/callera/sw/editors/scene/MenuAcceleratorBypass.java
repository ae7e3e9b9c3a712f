package callera.sw.editors.scene;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import callera.sw.SW;

/**
 * While a scene tab is active, the menu accelerators that are single keys (no Ctrl, Alt or Meta)
 * are taken off the menu bar, so those keys reach the scene designer; disable() puts them back.
 */
public class MenuAcceleratorBypass
{
	private final HashMap<JMenuItem, KeyStroke> removed = new HashMap<JMenuItem, KeyStroke>();

	public void enable()
	{
		disable();
		JMenuBar bar = SW.get().getJMenuBar();

		for(int i = 0; bar != null && i < bar.getMenuCount(); i++)
		{
			collect(bar.getMenu(i));
		}

		for(Map.Entry<JMenuItem, KeyStroke> e : removed.entrySet())
		{
			e.getKey().setAccelerator(null);
		}
	}

	private void collect(JMenu menu)
	{
		for(int i = 0; menu != null && i < menu.getItemCount(); i++)
		{
			JMenuItem item = menu.getItem(i);

			if(item instanceof JMenu)
			{
				collect((JMenu) item);
			}
			else if(item != null && item.getAccelerator() != null && (item.getAccelerator().getModifiers() & (java.awt.event.InputEvent.CTRL_DOWN_MASK | java.awt.event.InputEvent.ALT_DOWN_MASK | java.awt.event.InputEvent.META_DOWN_MASK)) == 0)
			{
				removed.put(item, item.getAccelerator());
			}
		}
	}

	public void disable()
	{
		for(Map.Entry<JMenuItem, KeyStroke> e : removed.entrySet())
		{
			e.getKey().setAccelerator(e.getValue());
		}

		removed.clear();
	}
}
