/*
 * Declares what an atlas-packed resource with images must offer: a readable flag, memory-use
 * figures, loading and unloading of base and scaled images, a way to make missing scales, and its
 * files.
 */
package callera.core.lib;

import java.io.File;
import java.util.EnumSet;
import java.util.List;

/**
 * A resource that holds images at each project scale.
 */
public interface GraphicResource extends AtlasResource
{
	boolean isReadable();

	void setReadable(boolean value);

	long[] getMemoryUsage(boolean onDisk);

	void memoryUsageUpdated();

	void loadImages();

	void loadScaledImages();

	void unloadImages();

	void unloadScaledImages();

	boolean areImagesLoaded();

	boolean areScaledImagesLoaded();

	void ensureScaledImagesExist(EnumSet<Game.Scale> targetScales);

	List<File> listFiles();
}
