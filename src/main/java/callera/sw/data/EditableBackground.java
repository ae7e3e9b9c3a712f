/*
 * Holds an image background's size, repeat flag, atlas and readable settings, and its frames in a
 * BackgroundAnimation whose X1 frame count comes from the durations given at construction. Images
 * load on request, per scale and per frame file, passing the size expected at that scale, and
 * unload on request. While mustWriteToDisk is set, the in-memory images are neither replaced by
 * the files nor dropped. The memory estimate is cached and cleared whenever the size or the
 * animation changes. Copying goes through setTo, which copies the animation and points it at the
 * new resource.
 */
package callera.sw.data;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import callera.core.api.Reference;
import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.core.lib.GraphicResource;
import callera.core.lib.Resource;
import callera.core.lib.background.Background;
import callera.sw.util.Locations;
import callera.sw.util.gfx.ImageUtil;

/**
 * An image background. Frame i of scale s lives in resources/<ID>-<i><s suffix>.png.
 */
public class EditableBackground extends Resource implements Background, GraphicResource
{
	private BackgroundAnimation anim;
	private int width;
	private int height;
	private boolean repeats;
	private int atlasID;
	private boolean readable;
	/**
	 * Cached per-scale estimate indexed by Scale ordinal; null means it must be recomputed.
	 */
	private long[] memory;

	private boolean imagesLoaded;
	private boolean scaledImagesLoaded;
	/**
	 * markAsMustWrite sets both flags together. markDiskAsClean and markCacheAsClean clear them
	 * separately.
	 */
	private boolean mustWriteToDisk;
	private boolean mustWriteToCache;

	public EditableBackground(Reference ref, String name, String desc, int width, int height, boolean repeats, int[] durations, int atlasID, boolean readable)
	{
		super(name, desc, ref);
		this.width = width;
		this.height = height;
		this.repeats = repeats;
		this.atlasID = atlasID;
		this.readable = readable;
		Map<Scale, BufferedImage[]> empty = new EnumMap<Scale, BufferedImage[]>(Scale.class);
		// X1 starts with one null image per duration, so the frame count equals durations.length
		// before any load.
		empty.put(Scale.X1, new BufferedImage[durations.length]);
		anim = new BackgroundAnimation(getReference(), true, false, durations, empty);
	}

	@Override
	public EditableBackground copy()
	{
		// Built with no frames because setTo then replaces the animation completely.
		EditableBackground b = new EditableBackground(getReferenceCopy(), getName(), getDescription(), width, height, repeats, new int[0], atlasID, readable);
		b.setTo(this);
		return b;
	}

	@Override
	public void setTo(AbstractResource r)
	{
		super.setTo(r);
		EditableBackground b = (EditableBackground) r;
		anim = b.anim.copy();
		// The copied animation's parent is set to this resource's reference, so it no longer
		// points at the source.
		anim.setParent(getReferenceCopy());
		width = b.width;
		height = b.height;
		repeats = b.repeats;
		atlasID = b.atlasID;
		readable = b.readable;
		// The load flags are copied, but the must-write flags are not, so the target keeps its
		// own.
		imagesLoaded = b.imagesLoaded;
		scaledImagesLoaded = b.scaledImagesLoaded;
		memory = null;
	}

	public BackgroundAnimation getAnimation()
	{
		return anim;
	}

	public void setAnimation(BackgroundAnimation anim)
	{
		this.anim = anim;
		memory = null;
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

	public boolean isRepeating()
	{
		return repeats;
	}

	public void setRepeating(boolean repeats)
	{
		this.repeats = repeats;
	}

	public String getFrameLocation(int frame, Scale scale)
	{
		return Locations.getPath(Locations.getCurrentGameLocation(), "resources") + getID() + "-" + frame + scale.getSuffix() + ".png";
	}

	private BufferedImage[] readFrames(Scale scale)
	{
		BufferedImage[] imgs = new BufferedImage[anim.getNumFrames()];
		for(int i = 0; i < imgs.length; i++)
		{
			// The expected size is truncated to int. For example, width 101 at a scale value of
			// 1.5 gives 151.
			imgs[i] = ImageUtil.readRasterImageWithFallback(new File(getFrameLocation(i, scale)), (int) (width * scale.value), (int) (height * scale.value));
		}
		return imgs;
	}

	@Override
	public void loadImages()
	{
		// Images waiting to be written are newer than the files.
		if(!imagesLoaded && !mustWriteToDisk)
		{
			anim.loadImages(Scale.X1, readFrames(Scale.X1));
		}
		// Marked loaded even when the read was skipped for pending writes, so a later call still
		// does not read the older files over the unsaved images.
		imagesLoaded = true;
	}

	@Override
	public void loadScaledImages()
	{
		// Unlike loadImages, the flag stays false when pending writes skip the read.
		if(!scaledImagesLoaded && !mustWriteToDisk)
		{
			Map<Scale, BufferedImage[]> all = new EnumMap<Scale, BufferedImage[]>(Scale.class);
			for(Scale scale : Game.getGame().projectScales.getEnabledHidefScales())
			{
				all.put(scale, readFrames(scale));
			}
			anim.setScaleImages(all);
			scaledImagesLoaded = true;
		}
	}

	@Override
	public void unloadImages()
	{
		// Unsaved images stay in memory, and both load flags stay unchanged.
		if(mustWriteToDisk)
		{
			return;
		}

		anim.unloadImages();
		imagesLoaded = false;
		scaledImagesLoaded = false;
	}

	@Override
	public void unloadScaledImages()
	{
		// Not guarded by mustWriteToDisk, unlike unloadImages.
		anim.unloadScaledImages();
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
		for(int i = 0; i < anim.getNumFrames(); i++)
		{
			// Each frame's X1 file, given by a path relative to the game without a scale suffix,
			// is the source for the target scales.
			ImageUtil.rescaleSourceIfMissing("resources" + File.separator + getID() + "-" + i, Scale.X1, targetScales);
		}
	}

	@Override
	public List<File> listFiles()
	{
		ArrayList<File> files = new ArrayList<File>();
		for(int i = 0; i < anim.getNumFrames(); i++)
		{
			// Lists every frame at every enabled scale, whether or not the file exists.
			for(Scale scale : Game.getGame().projectScales.getEnabledScales())
			{
				files.add(new File(getFrameLocation(i, scale)));
			}
		}
		return files;
	}

	@Override
	public BufferedImage generateThumbnail()
	{
		// Records whether images were already loaded, so a thumbnail doesn't leave them loaded.
		// unloadImages still keeps them while writes are pending.
		boolean unload = !imagesLoaded;
		loadImages();
		Image img = anim.getImage(0);
		if(unload)
		{
			unloadImages();
		}
		// Gives null when frame 0 has no image or the image is not a BufferedImage.
		return img instanceof BufferedImage ? (BufferedImage) img : null;
	}

	@Override
	public ImageIcon getSmallThumbnail()
	{
		// The inherited icon is built once and then reused. A null thumbnail is tried again on the
		// next call.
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

	@Override
	public long[] getMemoryUsage(boolean onDisk)
	{
		long[] result = new long[Scale.values().length];
		if(onDisk)
		{
			for(Scale scale : Scale.values())
			{
				for(int i = 0; i < anim.getNumFrames(); i++)
				{
					// On-disk sizes cover every scale, not just enabled ones. A missing file
					// counts as 0 bytes, and this result is not cached.
					result[scale.ordinal()] += new File(getFrameLocation(i, scale)).length();
				}
			}
			return result;
		}

		if(memory == null)
		{
			for(Scale scale : Scale.values())
			{
				// Four bytes per pixel. For example, 100x50 with 2 frames at a scale value of 2
				// gives 4*100*50*2*2*2 = 160000.
				result[scale.ordinal()] = (long) (4L * width * height * anim.getNumFrames() * scale.value * scale.value);
			}
			// The cached array itself is returned until setSize, setAnimation, setTo or
			// memoryUsageUpdated clears it.
			memory = result;
		}
		return memory;
	}

	@Override
	public void memoryUsageUpdated()
	{
		memory = null;
	}

	public void markAsMustWrite()
	{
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
