package callera.sw.editors.scene;

import java.awt.KeyboardFocusManager;
import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import callera.sw.SW;

/**
 * While a scene tab is active, hands the key presses of the main window to its designer first
 * (wherever the focus is, except in text fields), so that the scene keys work without clicking
 * the canvas.
 */
public class GlobalKeyDispatcher implements KeyEventDispatcher
{
	private Designer target;

	public void enable(Designer target)
	{
		disable();
		this.target = target;
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
	}

	public void disable()
	{
		target = null;
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e)
	{
		Designer d = target;

		// Only keys typed in the main window, outside text fields, while the designer is shown.
		if(d == null || e.getID() != KeyEvent.KEY_PRESSED || e.getComponent() instanceof JTextComponent || !d.isShowing()
			|| (e.getComponent() != SW.get() && SwingUtilities.getWindowAncestor(e.getComponent()) != SW.get()))
		{
			return false;
		}

		return d.handleKey(e);
	}
}
