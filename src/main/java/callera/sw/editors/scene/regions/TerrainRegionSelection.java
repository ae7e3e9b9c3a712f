/*
 * Wraps a terrain region for picking and outlining. Its bounds are the region's position and its
 * size truncated to whole pixels, never below 1 by 1; for example, a width of 0.5 gives 1.
 */
package callera.sw.editors.scene.regions;

import java.awt.Rectangle;

import callera.core.lib.scene.TerrainRegion;
import callera.sw.editors.scene.select.Selection;

/**
 * A terrain region of a scene.
 */
public class TerrainRegionSelection extends Selection
{
	private final TerrainRegion region;

	public TerrainRegionSelection(TerrainRegion region)
	{
		this.region = region;
	}

	public TerrainRegion getTerrainRegion()
	{
		return region;
	}

	@Override
	public Rectangle getBounds()
	{
		return new Rectangle(region.getX(), region.getY(), Math.max(1, (int) region.getWidth()), Math.max(1, (int) region.getHeight()));
	}
}
