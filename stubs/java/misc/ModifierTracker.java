// Stand-in for the bundled third-party helper misc.ModifierTracker: keeps the state of the Alt, Shift and Control keys from every AWT input event.
package misc;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

public class ModifierTracker
{
	private static boolean alt, shift, control, altConsumed;

	static
	{
		try
		{
			Toolkit.getDefaultToolkit().addAWTEventListener(e -> track((InputEvent) e), AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
		}
		catch(RuntimeException e)
		{
			// no toolkit (headless): all keys read as released
		}
	}

	private static synchronized void track(InputEvent e)
	{
		alt = e.isAltDown();
		shift = e.isShiftDown();
		control = e.isControlDown();
		if(e instanceof KeyEvent && ((KeyEvent) e).getKeyCode() == KeyEvent.VK_ALT)
			alt = e.getID() == KeyEvent.KEY_PRESSED;
		if(!alt)
			altConsumed = false;
	}

	public static synchronized boolean isAltDown()
	{
		return alt && !altConsumed;
	}

	public static synchronized boolean isShiftDown()
	{
		return shift;
	}

	public static synchronized boolean isControlDown()
	{
		return control;
	}

	/** The current Alt press reads as released until Alt is pressed again. */
	public static synchronized void consumeCurrentAltPress()
	{
		altConsumed = true;
	}

	public static synchronized void releaseAlt()
	{
		alt = false;
		altConsumed = false;
	}
}
