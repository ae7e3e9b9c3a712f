package callera.sw.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A handler registered with the ActionManager. It receives only the action events it accepts.
 */
public interface SListener extends ActionListener
{
	boolean accepts(ActionEvent e);
}
