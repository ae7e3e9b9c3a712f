package callera.sw.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

import callera.sw.SW;
import callera.sw.util.Loader;

/**
 * A named action of a type. The name is also its short description and action command. When
 * fired, the event (with this action as its source) goes to the action's own listeners, or to
 * the ActionManager when it has none.
 */
public class SAction extends AbstractAction
{
	private final String type;
	private final List<ActionListener> listeners = new ArrayList<ActionListener>();

	public SAction(String type, String name, String iconPath)
	{
		super(name, iconPath == null ? null : Loader.loadIcon(iconPath));
		this.type = type;
		putValue(SHORT_DESCRIPTION, name);
		putValue(ACTION_COMMAND_KEY, name);
	}

	public SAction(String type, String name)
	{
		this(type, name, (String) null);
	}

	public SAction(String type, ActionListener listener, String name)
	{
		this(type, name, (String) null);
		setListener(listener);
	}

	public String getType()
	{
		return type;
	}

	/**
	 * A new action of the same type with the same values and enabled state, but no listeners.
	 */
	public SAction getCopy()
	{
		SAction copy = new SAction(type, (String) getValue(NAME));

		Object[] keys = getKeys();

		for(int i = 0; keys != null && i < keys.length; i++)
		{
			copy.putValue((String) keys[i], getValue((String) keys[i]));
		}

		copy.setEnabled(isEnabled());
		return copy;
	}

	public void setListener(ActionListener listener)
	{
		listeners.clear();

		if(listener != null)
		{
			listeners.add(listener);
		}
	}

	/**
	 * Adds a listener; one already attached is not added twice.
	 */
	public void addListener(ActionListener listener)
	{
		if(listener != null && !listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public void clearListeners()
	{
		listeners.clear();
	}

	public void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand() != null ? e.getActionCommand() : (String) getValue(ACTION_COMMAND_KEY);
		ActionEvent event = new ActionEvent(this, e.getID(), command, e.getWhen(), e.getModifiers());

		if(listeners.isEmpty())
		{
			SW.get().getActionManager().actionPerformed(event);
		}

		else
		{
			for(ActionListener l : new ArrayList<ActionListener>(listeners))
			{
				l.actionPerformed(event);
			}
		}
	}
}
