/*
 * Stores an RGB color that a scene may or may not use; a negative channel marks it as empty, and
 * its ID is always -1.
 */
package callera.core.lib.background;

/**
 * A scene's plain background color; -1 channels mean no color (empty).
 */
public class ColorBackground implements Background
{
	private int red, green, blue;

	public ColorBackground(int red, int green, int blue)
	{
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	/**
	 * The empty background.
	 */
	public ColorBackground()
	{
		this(-1, -1, -1);
	}

	@Override
	public int getID()
	{
		return -1;
	}

	public int getRed()
	{
		return red;
	}

	public int getGreen()
	{
		return green;
	}

	public int getBlue()
	{
		return blue;
	}

	public void setColor(int red, int green, int blue)
	{
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public boolean isEmpty()
	{
		// A single negative channel is enough, so (-1, 40, 40) counts as empty.
		return red < 0 || green < 0 || blue < 0;
	}
}
