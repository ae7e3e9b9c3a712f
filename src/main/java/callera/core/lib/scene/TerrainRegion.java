/*
 * Adds an actor group ID to a Region; the constructor passes the shape, position, size and color
 * through to the base class unchanged.
 */
package callera.core.lib.scene;

import java.awt.Color;

import org.jbox2d.collision.ShapeDef;

/**
 * A region that is solid terrain for one actor group.
 */
public class TerrainRegion extends Region
{
	private int groupID;

	public TerrainRegion(int ID, String name, String type, ShapeDef shape, int x, int y, float width, float height, Color color, int groupID)
	{
		super(ID, name, type, shape, x, y, width, height, color);
		this.groupID = groupID;
	}

	public int getGroupID()
	{
		return groupID;
	}

	public void setGroupID(int groupID)
	{
		this.groupID = groupID;
	}
}
