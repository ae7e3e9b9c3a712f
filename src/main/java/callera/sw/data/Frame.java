package callera.sw.data;

import java.awt.Image;
import java.io.Serializable;

/**
 * One frame of an animation: an image (null while images are unloaded) and its duration in ms.
 */
@SuppressWarnings("serial")
public class Frame implements Serializable
{
	private transient Image image;
	private int duration;

	public Frame(Image image, int duration)
	{
		this.image = image;
		this.duration = duration;
	}

	public Image getImage()
	{
		return image;
	}

	public void setImage(Image image)
	{
		this.image = image;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}
}
