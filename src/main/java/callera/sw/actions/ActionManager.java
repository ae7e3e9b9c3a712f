package callera.sw.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Routes the events of SActions that have no listener of their own to every registered
 * SListener whose accepts takes the event.
 */
public class ActionManager implements ActionListener
{
	private final List<SListener> listeners = new ArrayList<SListener>();

	public void register(SListener listener)
	{
		listeners.add(listener);
	}

	public void unregister(SListener listener)
	{
		listeners.remove(listener);
	}

	public void actionPerformed(ActionEvent e)
	{
		for(SListener l : new ArrayList<SListener>(listeners))
		{
			if(l.accepts(e))
			{
				l.actionPerformed(e);
			}
		}
	}
}
