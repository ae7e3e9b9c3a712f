/*
 * Holds an actor type's animations, keyed by ID in insertion order, along with the frame size, the
 * default animation, the atlas settings and two pending-write flags. Frames are read from a strip
 * image per animation and scale, split on the animation's across/down grid, and dropped again on
 * unload. While the disk flag is set, loading and full unloading are skipped, so unsaved images in
 * memory are kept. The memory estimate is cached and cleared by every change to animations or
 * size. setTo() copies each animation through its copy() and does not touch the write flags.
 */
package callera.sw.data;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.ImageIcon;

import callera.core.api.Reference;
import callera.core.engine.shapes.ShapeEntry;
import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.core.lib.GraphicResource;
import callera.core.lib.Resource;
import callera.sw.util.Locations;
import callera.sw.util.gfx.ImageUtil;

/**
 * The animations of an actor type. Each animation is a strip of frames in
 * resources/<sprite ID>-<animation ID><scale suffix>.png.
 */
public class EditableSprite extends Resource implements GraphicResource
{
	/**
	 * A sprite animation: frames of width x height with an origin point.
	 */
	@SuppressWarnings("serial")
	public static class Animation extends EditableAnimation
	{
		/**
		 * The point inside a frame that the animation is anchored at. copy() sets it by hand after
		 * copyTo().
		 */
		public int originX;
		public int originY;

		public Animation()
		{
			super();
		}

		public Animation(Reference parent, int id, String name, HashMap<Integer, ShapeEntry> shapes, boolean looping, boolean sync)
		{
			super(parent, id, name, shapes, looping, sync);
		}

		@Override
		public Animation copy()
		{
			Animation a = new Animation();
			copyTo(a);
			a.originX = originX;
			a.originY = originY;
			return a;
		}
	}

	/**
	 * LinkedHashMap keeps insertion order. getAnimations() exposes that order, and
	 * generateThumbnail() uses it to pick the first animation.
	 */
	private LinkedHashMap<Integer, EditableAnimation> animations = new LinkedHashMap<Integer, EditableAnimation>();
	private int width;
	private int height;
	private int parentID = -1;
	private int defaultAnimation;
	private int atlasID;
	private boolean readable;
	/**
	 * Cached in-memory estimate per scale, indexed by Scale ordinal; null means it must be
	 * recomputed.
	 */
	private long[] memory;

	private boolean imagesLoaded;
	private boolean scaledImagesLoaded;
	private boolean mustWriteToDisk;
	/**
	 * Raised together with the disk flag, but cleared on its own by markCacheAsClean().
	 */
	private boolean mustWriteToCache;

	public EditableSprite(Reference ref, String name, String desc, int width, int height, int parentID, int defaultAnimation, int atlasID, boolean readable)
	{
		super(name, desc, ref);
		this.width = width;
		this.height = height;
		this.parentID = parentID;
		this.defaultAnimation = defaultAnimation;
		this.atlasID = atlasID;
		this.readable = readable;
	}

	@Override
	public EditableSprite copy()
	{
		EditableSprite s = new EditableSprite(getReferenceCopy(), getName(), getDescription(), width, height, parentID, defaultAnimation, atlasID, readable);
		s.setTo(this);
		return s;
	}

	@Override
	public void setTo(AbstractResource r)
	{
		super.setTo(r);
		EditableSprite s = (EditableSprite) r;
		width = s.width;
		height = s.height;
		parentID = s.parentID;
		defaultAnimation = s.defaultAnimation;
		atlasID = s.atlasID;
		readable = s.readable;
		imagesLoaded = s.imagesLoaded;
		scaledImagesLoaded = s.scaledImagesLoaded;
		// A fresh map of copied animations, so the two sprites never share the map.
		animations = new LinkedHashMap<Integer, EditableAnimation>();
		for(EditableAnimation a : s.animations.values())
		{
			animations.put(a.getID(), a.copy());
		}
		// The copied animations may differ in frame count, so the estimate is recomputed on next
		// use.
		memory = null;
	}

	/**
	 * Points every animation at this sprite's current ID (after the sprite got a new ID).
	 */
	public void resetAnimID()
	{
		for(EditableAnimation a : animations.values())
		{
			// Each animation gets its own reference copy rather than one shared instance.
			a.setParent(getReferenceCopy());
		}
	}

	//======================================================
	// Animations
	//======================================================

	public Collection<EditableAnimation> getAnimations()
	{
		return animations.values();
	}

	public EditableAnimation getAnimation(int ID)
	{
		return animations.get(ID);
	}

	public void addAnimation(EditableAnimation a)
	{
		animations.put(a.getID(), a);
		// The frame count may have changed, so the memory estimate is stale.
		memory = null;
	}

	public void removeAnimation(int ID)
	{
		animations.remove(ID);
		memory = null;
	}

	public int nextAnimationID()
	{
		// Starting at -1 makes an empty sprite hand out 0. IDs {0, 3} give 4, so gaps are never
		// refilled.
		int max = -1;
		for(int id : animations.keySet())
		{
			max = Math.max(max, id);
		}
		return max + 1;
	}

	public int getDefaultAnimation()
	{
		return defaultAnimation;
	}

	public void setDefaultAnimation(int defaultAnimation)
	{
		this.defaultAnimation = defaultAnimation;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
		memory = null;
	}

	/**
	 * The ID of the actor type that uses this sprite.
	 */
	public int getParent()
	{
		return parentID;
	}

	public void setParent(int parentID)
	{
		this.parentID = parentID;
	}

	//======================================================
	// Images
	//======================================================

	private void loadImages(Scale scale)
	{
		for(EditableAnimation a : animations.values())
		{
			File f = new File(a.getFileLocation(scale));
			// The cast truncates. A 32x48 sprite at a scale value of 1.5 expects 48x72 frames, so
			// a strip 4 across and 2 down is read as 192x144.
			int w = (int) (width * scale.value);
			int h = (int) (height * scale.value);
			// The expected strip size goes to the fallback reader along with the file. The strip
			// is then cut into getNumFrames() frames on the across/down grid.
			BufferedImage img = ImageUtil.readRasterImageWithFallback(f, w * a.getAcross(), h * a.getDown());
			a.loadImages(scale, ImageUtil.readSpriteSheet(img, a.getAcross(), a.getDown(), a.getNumFrames()));
		}
	}

	@Override
	public void loadImages()
	{
		// Images waiting to be written are newer than the files.
		if(!imagesLoaded && !mustWriteToDisk)
		{
			loadImages(Scale.X1);
		}
		// The flag is set even when loading was skipped, so a later call does not reload over the
		// unsaved images.
		imagesLoaded = true;
	}

	@Override
	public void loadScaledImages()
	{
		if(!scaledImagesLoaded && !mustWriteToDisk)
		{
			for(Scale scale : Game.getGame().projectScales.getEnabledHidefScales())
			{
				loadImages(scale);
			}
			// Unlike loadImages(), the flag stays false when loading is skipped, so a call after
			// the disk write still loads.
			scaledImagesLoaded = true;
		}
	}

	@Override
	public void unloadImages()
	{
		// Unloading now would lose edits not yet written.
		if(mustWriteToDisk)
		{
			return;
		}

		for(EditableAnimation a : animations.values())
		{
			a.unloadImages();
		}
		imagesLoaded = false;
		scaledImagesLoaded = false;
	}

	@Override
	public void unloadScaledImages()
	{
		// Unlike unloadImages(), this is not guarded by the disk flag.
		for(EditableAnimation a : animations.values())
		{
			a.unloadScaledImages();
		}
		scaledImagesLoaded = false;
	}

	@Override
	public boolean areImagesLoaded()
	{
		return imagesLoaded;
	}

	@Override
	public boolean areScaledImagesLoaded()
	{
		return scaledImagesLoaded;
	}

	@Override
	public void ensureScaledImagesExist(EnumSet<Scale> targetScales)
	{
		for(EditableAnimation a : animations.values())
		{
			// Passes each animation's X1 base path, without scale suffix or extension, along with
			// the wanted scales.
			ImageUtil.rescaleSourceIfMissing("resources" + File.separator + getID() + "-" + a.getID(), Scale.X1, targetScales);
		}
	}

	@Override
	public List<File> listFiles()
	{
		ArrayList<File> files = new ArrayList<File>();
		for(EditableAnimation a : animations.values())
		{
			// Only enabled scales are listed, while getMemoryUsage(true) sums the files of every
			// Scale.
			for(Scale scale : Game.getGame().projectScales.getEnabledScales())
			{
				files.add(new File(Locations.getPath(Locations.getCurrentGameLocation(), "resources") + getID() + "-" + a.getID() + scale.getSuffix() + ".png"));
			}
		}
		return files;
	}

	@Override
	public BufferedImage generateThumbnail()
	{
		// Remembers whether images were loaded before, so making a thumbnail does not leave them
		// in memory.
		boolean unload = !imagesLoaded;
		loadImages();
		// Falls back to the first animation in insertion order when the default ID is missing, and
		// to null when there are none.
		EditableAnimation a = animations.containsKey(defaultAnimation) ? animations.get(defaultAnimation) : animations.values().stream().findFirst().orElse(null);
		Image img = a == null ? null : a.getImage(0);
		if(unload)
		{
			unloadImages();
		}
		// Frame 0 counts only when it is a BufferedImage; otherwise the result is null.
		return img instanceof BufferedImage ? (BufferedImage) img : null;
	}

	@Override
	public ImageIcon getSmallThumbnail()
	{
		// A null thumbnail is not cached, so the next call tries again.
		if(icon == null)
		{
			BufferedImage img = generateThumbnail();
			if(img != null)
			{
				icon = new ImageIcon(img);
			}
		}
		return icon;
	}

	//======================================================
	// Atlas
	//======================================================

	@Override
	public boolean isReadable()
	{
		return readable;
	}

	@Override
	public void setReadable(boolean value)
	{
		readable = value;
	}

	@Override
	public int getAtlasID()
	{
		return atlasID;
	}

	@Override
	public void setAtlasID(int ID)
	{
		atlasID = ID;
	}

	/**
	 * In memory: 4 bytes per pixel for every frame, per scale (grows with the square of the
	 * scale). On disk: the sizes of the files.
	 */
	@Override
	public long[] getMemoryUsage(boolean onDisk)
	{
		if(onDisk)
		{
			long[] result = new long[Scale.values().length];
			for(Scale scale : Scale.values())
			{
				for(EditableAnimation a : animations.values())
				{
					// File.length() is 0 for a missing file, so absent scales add nothing.
					result[scale.ordinal()] += new File(a.getFileLocation(scale)).length();
				}
			}
			return result;
		}

		if(memory == null)
		{
			long frames = 0;
			for(EditableAnimation a : animations.values())
			{
				frames += a.getNumFrames();
			}
			memory = new long[Scale.values().length];
			for(Scale scale : Scale.values())
			{
				// Example: a 32x32 sprite with 10 frames in all, at a scale value of 2, takes
				// 4*32*32*10*2*2 = 163840 bytes.
				memory[scale.ordinal()] = (long) (4L * width * height * frames * scale.value * scale.value);
			}
		}
		// The cached array itself is returned, not a copy.
		return memory;
	}

	@Override
	public void memoryUsageUpdated()
	{
		memory = null;
	}

	//======================================================
	// Save
	//======================================================

	public void markAsMustWrite()
	{
		// Raises both flags; each one is cleared by its own mark method.
		mustWriteToDisk = true;
		mustWriteToCache = true;
	}

	public void markDiskAsClean()
	{
		mustWriteToDisk = false;
	}

	public void markCacheAsClean()
	{
		mustWriteToCache = false;
	}

	public boolean mustWriteToDisk()
	{
		return mustWriteToDisk;
	}

	public boolean mustWriteToCache()
	{
		return mustWriteToCache;
	}
}
