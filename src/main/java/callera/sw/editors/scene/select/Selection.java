package callera.sw.editors.scene.select;

import java.awt.Rectangle;

/**
 * Something picked in a scene: an actor, a tile, a joint, a region, or a group of them.
 */
public abstract class Selection
{
	/**
	 * The scene-space pixel rectangle it covers.
	 */
	public abstract Rectangle getBounds();
}
