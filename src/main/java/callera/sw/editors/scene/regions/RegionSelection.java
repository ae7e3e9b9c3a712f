/*
 * Wraps a scene region so it can be picked and outlined; its bounds are the region's position and
 * its size truncated to whole pixels, never below 1.
 */
package callera.sw.editors.scene.regions;

import java.awt.Rectangle;

import callera.core.lib.scene.Region;
import callera.sw.editors.scene.select.Selection;

/**
 * A region of a scene.
 */
public class RegionSelection extends Selection
{
	private final Region region;

	public RegionSelection(Region region)
	{
		this.region = region;
	}

	public Region getRegion()
	{
		return region;
	}

	@Override
	public Rectangle getBounds()
	{
		return new Rectangle(region.getX(), region.getY(), Math.max(1, (int) region.getWidth()), Math.max(1, (int) region.getHeight()));
	}
}
