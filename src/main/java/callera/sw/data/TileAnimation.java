/*
 * Holds a tile's animation frames per scale and, for autotiles, splits one template into
 * corner-assembled variants. Frames come either from the tileset loader (for multi-frame or
 * autotile tiles) or straight from a per-scale image array at the tile's frame index, and
 * setScaleImages repeats that choice for the other scales. createAutotileAnimations builds one
 * X1-only TileAnimation per variant by composing each frame through createAutotileImage and
 * copyPixels. The image getters return null rather than throwing when a scale or its list is
 * missing.
 */
package callera.sw.data;

import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import callera.core.engine.shapes.ShapeEntry;
import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.core.lib.Resource;
import callera.core.lib.tile.AutotileFormat;
import callera.thirdparty.misc.gfx.GraphicsUtilities;

@SuppressWarnings("serial")
public class TileAnimation extends EditableAnimation
{
	/**
	 * A non-null value marks this animation as an autotile; isAutotile and the choice of frame
	 * loading path depend on it.
	 */
	private AutotileFormat autotileFormat;

	private TileAnimation()
	{
		super();
	}

	public TileAnimation(EditableTileset parent, int animationID, int frameIndex, String name, HashMap<Integer, ShapeEntry> shape, boolean looping, boolean sync,
			AutotileFormat autotileFormat, int[] durations, Map<Scale, BufferedImage[]> allImages)
	{
		super(parent.getReferenceCopy(), animationID, name, shape, looping, sync);

		this.autotileFormat = autotileFormat;

		initImageList();

		// Animated or autotile frames are loaded from the tileset; a static tile takes its single frame directly
		if (durations.length > 1 || autotileFormat != null)
		{
			loadImages(durations, durations.length, 1);
		}

		else
		{
			ArrayList<Frame> frames = new ArrayList<Frame>();
			// Only durations[0] is used here, and frameIndex selects the image within the X1
			// array.
			frames.add(new Frame(allImages.get(Scale.X1)[frameIndex], durations[0]));
			imageList.put(Scale.X1, frames);
		}
	}

	public TileAnimation(Resource parent, int animationID)
	{
		super(parent, animationID);
	}

	@Override
	public TileAnimation copy()
	{
		TileAnimation anim = new TileAnimation();

		super.copyTo(anim);

		// autotileFormat is a field of this class, so it is set on the copy after copyTo fills the
		// inherited state.
		anim.setAutotileFormat(autotileFormat);

		return anim;
	}

	public boolean isAutotile()
	{
		return autotileFormat != null;
	}

	public AutotileFormat getAutotileFormat()
	{
		return autotileFormat;
	}

	public void setAutotileFormat(AutotileFormat autotileFormat)
	{
		this.autotileFormat = autotileFormat;
	}

	public TileAnimation[] createAutotileAnimations(AutotileFormat format)
	{
		TileAnimation[] allAnimations = new TileAnimation[format.autotileArrayLength];

		// Tile size comes from the first X1 frame: a 64-by-96 template with tilesAcross 2 and
		// tilesDown 3 gives 32-by-32 tiles.
		Image tileImg = imageList.get(Scale.X1).get(0).getImage();

		int tw = tileImg.getWidth(null) / format.tilesAcross;
		int th = tileImg.getHeight(null) / format.tilesDown;

		for (int i = 0; i < allAnimations.length; i++)
		{
			// Variants use the private constructor, so they carry no parent, ID or autotile
			// format, and only X1 frames, each keeping its source frame's duration.
			TileAnimation newTile = new TileAnimation();

			for (int frame = 0; frame < imageList.get(Scale.X1).size(); ++frame)
			{
				BufferedImage newImg = createAutotileImage(new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB), format.animCorners[i], frame, Scale.X1);

				newTile.addFrame(new Frame(newImg, imageList.get(Scale.X1).get(frame).getDuration()), Scale.X1);
			}

			allAnimations[i] = newTile;

		}

		return allAnimations;
	}

	public BufferedImage createAutotileImage(BufferedImage newImg, AutotileFormat.Corners corners, int frame, Scale scale)
	{
		// Each corner is a quarter of the output tile; for a 32-pixel tile, half_tw is 16.
		int half_tw = newImg.getWidth() / 2;
		int half_th = newImg.getHeight() / 2;

		BufferedImage template = (BufferedImage) imageList.get(scale).get(frame).getImage();

		// Top-Left
		copyPixels(template, newImg, 0, 0, corners.tl, half_tw, half_th);

		// Top-Right
		copyPixels(template, newImg, half_tw, 0, corners.tr, half_tw, half_th);

		// Bottom-Left
		copyPixels(template, newImg, 0, half_th, corners.bl, half_tw, half_th);

		// Bottom-Right
		copyPixels(template, newImg, half_tw, half_th, corners.br, half_tw, half_th);

		return newImg;
	}

	private static void copyPixels(BufferedImage template, BufferedImage newImg, int x, int y, Point fromCoord, int hw, int hh)
	{
		// fromCoord counts in half-tile steps: (3, 1) with hw and hh of 16 reads the 16-by-16
		// block at x 48, y 16 of the template.
		GraphicsUtilities.setPixels(newImg, x, y, hw, hh, GraphicsUtilities.getPixels(template, fromCoord.x * hw, fromCoord.y * hh, hw, hh, null));
	}

	/**
	 * Multi-frame and autotile animations reload every scale. A single frame takes t's frame index from each
	 * enabled scale, so allImages needs an entry per enabled scale. When allScales is false, the
	 * X1 frame is kept.
	 */
	public void setScaleImages(EditableTile t, Map<Scale, BufferedImage[]> allImages, boolean allScales)
	{
		if (getNumFrames() > 1 || isAutotile())
		{
			loadScaleImages();
		}

		else
		{
			for (Scale scale : Game.getGame().projectScales.getEnabledScales())
			{
				if (!allScales && scale == Scale.X1)
					continue;

				ArrayList<Frame> frames = new ArrayList<Frame>();
				// Every scale's single frame reuses the current frame-0 duration.
				frames.add(new Frame(allImages.get(scale)[t.getFrameIndex()], getDuration(0)));

				imageList.put(scale, frames);
			}
		}
	}

	public Image getImage(int animIndex, int autotileIndex)
	{
		return getImage(animIndex, autotileIndex, Scale.X1);
	}

	public Image getImage(int animIndex, int autotileIndex, Scale scale)
	{
		// The X1 list is checked even when another scale is requested, and animIndex must lie
		// within that scale's list or get throws.
		if (imageList.get(Scale.X1).isEmpty() || !imageList.containsKey(scale))
			return null;

		Frame f = imageList.get(scale).get(animIndex);

		if (f == null)
			return null;

		return imageList.get(scale).get(animIndex).getImage();
	}

	//Gets current image in animation cycle
	public Image getCurrentImage(int autotileIndex)
	{
		return getCurrentImage(autotileIndex, Scale.X1);
	}
	
	public Image getCurrentImage(int autotileIndex, Scale scale)
	{
		if (!imageList.containsKey(scale))
			return null;

		if (imageList.get(scale).isEmpty())
			return null;

		// currFrame is the inherited playback position and must be a valid index into this scale's
		// list.
		return imageList.get(scale).get(currFrame).getImage();
	}
}
