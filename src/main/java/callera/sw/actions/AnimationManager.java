package callera.sw.actions;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

/**
 * One shared clock for animated previews: registered components are repainted on every tick.
 * The timer runs only while something is registered.
 */
public class AnimationManager
{
	public static final int TICK = 33;

	private final List<Component> animated = new ArrayList<Component>();
	private final Timer timer;
	private long elapsed;

	public AnimationManager()
	{
		timer = new Timer(TICK, e ->
		{
			elapsed += TICK;

			for(Component c : new ArrayList<Component>(animated))
			{
				c.repaint();
			}
		});
	}

	public void add(Component c)
	{
		if(!animated.contains(c))
		{
			animated.add(c);
		}

		if(!timer.isRunning())
		{
			timer.start();
		}
	}

	public void remove(Component c)
	{
		animated.remove(c);

		if(animated.isEmpty())
		{
			timer.stop();
		}
	}

	/**
	 * Milliseconds the clock has run, for picking the current frame of an animation.
	 */
	public long getElapsed()
	{
		return elapsed;
	}
}
