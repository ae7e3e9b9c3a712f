package callera.sw.util;

import javax.swing.JProgressBar;

/**
 * A progress bar counting in percent.
 */
public class ProgressBar extends JProgressBar
{
	public ProgressBar()
	{
		super(0, 100);
	}
	
	public void update(double percent)
	{
		setValue((int) Math.round(Math.max(0, Math.min(100, percent))));
	}
}
