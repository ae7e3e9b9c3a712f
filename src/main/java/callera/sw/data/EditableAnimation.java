/*
 * Keeps an animation's settings (parent reference, ID, name, shapes, looping, sync and strip
 * layout) and its frames per scale in imageList. The X1 list is the master: the frame count, the
 * durations and the current image all come from it, and other scales take their durations from it
 * when loaded. The usual order is to set X1 durations, then give each scale its images; hi-def
 * scales are cut from strip files named after the parent and animation IDs. Unloading clears the
 * X1 images but keeps their durations, and drops every other scale. Subclasses supply copy, and
 * copyTo fills a given instance field by field.
 */
package callera.sw.data;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import callera.core.api.Reference;
import callera.core.engine.shapes.ShapeEntry;
import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.core.lib.Resource;
import callera.sw.util.Locations;
import callera.sw.util.gfx.ImageUtil;

/**
 * Frames of one animation, per scale. The X1 list always holds every frame with its duration;
 * while images are unloaded its frames keep their durations and hold no image. Frames that
 * have their own file live in resources/<parent ID>-<animation ID><scale suffix>.png as a strip
 * of across x down cells.
 */
@SuppressWarnings("serial")
public abstract class EditableAnimation implements Serializable
{
	private static final Logger log = Logger.getLogger(EditableAnimation.class);

	protected Reference parent;
	protected int ID;
	protected String name = "";
	protected HashMap<Integer, ShapeEntry> shapes;
	protected boolean looping = true;
	protected boolean sync;
	/**
	 * Size of the strip's cell grid. Both stay at least 1 after loadImages(durations, …) or
	 * setLayout.
	 */
	protected int across = 1;
	protected int down = 1;

	protected Map<Scale, ArrayList<Frame>> imageList;
	/**
	 * Index into the X1 list used by getCurrentImage. removeFrame resets it to 0.
	 */
	protected int currFrame;
	/**
	 * Set by loadScaleImages and cleared by unloadScaledImages.
	 */
	boolean scaledImagesLoaded;

	public EditableAnimation()
	{
		// Leaves parent and shapes null. Only the X1 list is created, so frame queries return 0
		// frames at once.
		initImageList();
	}

	public EditableAnimation(Resource parent, int animID)
	{
		// Starts with an empty shape map, looping on and sync off.
		this(parent.getReferenceCopy(), animID, "", new HashMap<Integer, ShapeEntry>(), true, false);
	}

	public EditableAnimation(Reference parent, int id, String name, HashMap<Integer, ShapeEntry> shapes, boolean looping, boolean sync)
	{
		this.parent = parent;
		this.ID = id;
		this.name = name;
		this.shapes = shapes == null ? new HashMap<Integer, ShapeEntry>() : shapes;
		this.looping = looping;
		this.sync = sync;
		initImageList();
	}

	protected void initImageList()
	{
		imageList = new EnumMap<Scale, ArrayList<Frame>>(Scale.class);
		imageList.put(Scale.X1, new ArrayList<Frame>());
	}

	public abstract EditableAnimation copy();

	public void copyTo(EditableAnimation a)
	{
		a.parent = parent == null ? null : parent.copy();
		a.ID = ID;
		a.name = name;
		// A new map, but the ShapeEntry values are the same objects as in this animation.
		a.shapes = new HashMap<Integer, ShapeEntry>(shapes == null ? new HashMap<Integer, ShapeEntry>() : shapes);
		a.looping = looping;
		a.sync = sync;
		a.across = across;
		a.down = down;
		a.currFrame = 0;
		a.scaledImagesLoaded = scaledImagesLoaded;
		// Gives the target a fresh map before copying. Each Frame is new, but it holds the same
		// Image object, so image data is shared.
		a.initImageList();
		for(Map.Entry<Scale, ArrayList<Frame>> e : imageList.entrySet())
		{
			ArrayList<Frame> frames = new ArrayList<Frame>();
			for(Frame f : e.getValue())
			{
				frames.add(new Frame(f.getImage(), f.getDuration()));
			}
			a.imageList.put(e.getKey(), frames);
		}
	}

	//======================================================
	// Frames
	//======================================================

	public int getNumFrames()
	{
		return imageList.get(Scale.X1).size();
	}

	public int getDuration(int frame)
	{
		// Throws IndexOutOfBoundsException for a frame out of range, whereas getImage returns null
		// past the end.
		return imageList.get(Scale.X1).get(frame).getDuration();
	}

	public int[] getDurations()
	{
		int[] d = new int[getNumFrames()];
		for(int i = 0; i < d.length; i++)
		{
			d[i] = getDuration(i);
		}
		return d;
	}

	public ArrayList<Frame> getFrames(Scale scale)
	{
		return imageList.get(scale);
	}

	public Image getImage(int frame)
	{
		ArrayList<Frame> frames = imageList.get(Scale.X1);
		// An index past the last frame gives null instead of throwing.
		return frame < frames.size() ? frames.get(frame).getImage() : null;
	}

	public Image getCurrentImage()
	{
		return getImage(currFrame);
	}

	public void addFrame(Frame f, Scale scale)
	{
		if(imageList == null)
		{
			initImageList();
		}

		// Each scale gets its list when its first frame is added.
		if(!imageList.containsKey(scale))
		{
			imageList.put(scale, new ArrayList<Frame>());
		}

		imageList.get(scale).add(f);
	}

	public void removeFrame(int index)
	{
		// Removes the index from every scale that has that many frames, which keeps the scales
		// aligned. Shorter lists are left unchanged.
		for(ArrayList<Frame> frames : imageList.values())
		{
			if(index < frames.size())
			{
				frames.remove(index);
			}
		}
		currFrame = 0;
	}

	//======================================================
	// Images
	//======================================================

	/**
	 * Sets the frame structure (durations) of a strip of frames in rows rows, with no images yet.
	 */
	public void loadImages(int[] durations, int frames, int rows)
	{
		// For example, frames 7 and rows 2 give down 2 and across (7+1)/2 = 4, a 4x2 grid with one
		// empty cell. Rows of 0 or less are treated as 1.
		down = Math.max(1, rows);
		across = Math.max(1, (frames + down - 1) / down);
		ArrayList<Frame> list = new ArrayList<Frame>();
		for(int i = 0; i < frames; i++)
		{
			// A frame without a given duration gets 100. This replaces the X1 list and drops its
			// images; other scales are not touched.
			list.add(new Frame(null, i < durations.length ? durations[i] : 100));
		}
		imageList.put(Scale.X1, list);
	}

	public void loadSingleImage(Scale scale, BufferedImage img)
	{
		ArrayList<Frame> x1 = imageList.get(Scale.X1);
		// The single frame takes the first X1 duration, or 100 if X1 is empty. The scale's list is
		// replaced, and that includes X1 when X1 is passed.
		int duration = x1.isEmpty() ? 100 : x1.get(0).getDuration();
		ArrayList<Frame> frames = new ArrayList<Frame>();
		frames.add(new Frame(img, duration));
		imageList.put(scale, frames);
	}

	/**
	 * Gives the frames of a scale their images. Durations come from X1 (100 where X1 has none).
	 */
	public void loadImages(Scale scale, BufferedImage[] imgs)
	{
		ArrayList<Frame> x1 = imageList.get(Scale.X1);
		ArrayList<Frame> frames = new ArrayList<Frame>();
		for(int i = 0; i < imgs.length; i++)
		{
			// For example, 3 images with 2 X1 frames give the third frame 100.
			frames.add(new Frame(imgs[i], i < x1.size() ? x1.get(i).getDuration() : 100));
		}
		imageList.put(scale, frames);
	}

	/**
	 * Reads this animation's strip file for every enabled hi-def scale.
	 */
	public void loadScaleImages()
	{
		// Needs an open game, because Game.getGame() is used directly.
		for(Scale scale : Game.getGame().projectScales.getEnabledScales())
		{
			// X1 images are not read here.
			if(scale == Scale.X1)
			{
				continue;
			}

			File f = new File(getFileLocation(scale));
			// A missing file skips that scale, which then has no entry in imageList.
			if(!f.exists())
			{
				continue;
			}

			try
			{
				BufferedImage img = ImageUtil.readRasterImage(f);
				// The strip is cut by the current across, down and X1 frame count, so the layout
				// and durations must be set before this call.
				loadImages(scale, ImageUtil.readSpriteSheet(img, across, down, getNumFrames()));
			}
			catch(IOException e)
			{
				log.error(e.getMessage(), e);
			}
		}

		// Set even when some scales were missing or failed to read.
		scaledImagesLoaded = true;
	}

	public String getFileLocation(Scale scale)
	{
		// Needs a parent reference; the no-argument constructor leaves it null.
		return Locations.getPath(Locations.getCurrentGameLocation(), "resources") + parent.getID() + "-" + ID + scale.getSuffix() + ".png";
	}

	public void unloadImages()
	{
		for(Frame f : imageList.get(Scale.X1))
		{
			// Only the images are cleared, so the frame count and durations survive.
			f.setImage(null);
		}
		unloadScaledImages();
	}

	public void unloadScaledImages()
	{
		// retainAll on the key-set view removes every other scale's entry from the map itself.
		imageList.keySet().retainAll(java.util.Collections.singleton(Scale.X1));
		scaledImagesLoaded = false;
	}

	public boolean areScaledImagesLoaded()
	{
		return scaledImagesLoaded;
	}

	//======================================================
	// Properties
	//======================================================

	public int getID()
	{
		return ID;
	}

	public void setID(int ID)
	{
		this.ID = ID;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Reference getParent()
	{
		return parent;
	}

	public void setParent(Reference parent)
	{
		this.parent = parent;
	}

	public HashMap<Integer, ShapeEntry> getShapes()
	{
		return shapes;
	}

	public boolean isLooping()
	{
		return looping;
	}

	public boolean isSync()
	{
		return sync;
	}

	public int getAcross()
	{
		return across;
	}

	public int getDown()
	{
		return down;
	}

	public void setLayout(int across, int down)
	{
		// Values below 1 are raised to 1.
		this.across = Math.max(1, across);
		this.down = Math.max(1, down);
	}

	@Override
	public String toString()
	{
		return name;
	}
}
