/*
 * Builds a background's animation frames per scale. The constructor fills X1 from an image array
 * and per-frame durations, and setScaleImages then builds each other enabled scale with those same
 * durations. copy starts from the private no-argument constructor and lets copyTo fill it.
 */
package callera.sw.data;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Map;

import callera.core.api.Reference;
import callera.core.lib.Game;
import callera.core.lib.Game.Scale;

@SuppressWarnings("serial")
public class BackgroundAnimation extends EditableAnimation
{
	private BackgroundAnimation()
	{
		super();
	}

	public BackgroundAnimation(Reference parent, boolean looping, boolean sync, int[] durations, Map<Scale, BufferedImage[]> allImages)
	{
		// Background animations always get ID 0, the name "bg" and no shape, and are attached to
		// parent.copy() rather than to parent.
		super(parent.copy(), 0, "bg", null, looping, sync);

		initImageList();

		ArrayList<Frame> frames = new ArrayList<Frame>();

		for (int i = 0; i < durations.length; i++)
			frames.add(new Frame(allImages.get(Scale.X1)[i], durations[i]));

		imageList.put(Scale.X1, frames);
	}

	public void setScaleImages(Map<Scale, BufferedImage[]> allImages)
	{
		// With no frames, the single slot defaults to 100, so a scale that has images still gets
		// one frame.
		int[] durations = new int[Math.max(1, getNumFrames())];
		durations[0] = 100;
		for (int r = 0; r < getNumFrames(); ++r)
		{
			durations[r] = getDuration(r);
		}

		for (Scale scale : Game.getGame().projectScales.getEnabledScales())
		{
			if (scale == Scale.X1)
				continue;

			ArrayList<Frame> frames = new ArrayList<Frame>();

			for (int i = 0; i < durations.length; i++)
			{
				// A missing or shorter image array leaves that scale with fewer frames, or none,
				// instead of failing.
				if (allImages.get(scale) != null && i < allImages.get(scale).length)
					frames.add(new Frame(allImages.get(scale)[i], durations[i]));
			}

			imageList.put(scale, frames);
		}
	}

	@Override
	public BackgroundAnimation copy()
	{
		BackgroundAnimation anim = new BackgroundAnimation();

		super.copyTo(anim);

		return anim;
	}
}
