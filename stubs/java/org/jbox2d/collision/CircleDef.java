// Stand-in for org.jbox2d.collision.CircleDef of jbox2d 2.0 (absent from the served jbox2d-library 2.2): a circle shape definition.
package org.jbox2d.collision;

import org.jbox2d.common.Vec2;

public class CircleDef extends ShapeDef
{
	public float radius = 1.0f;
	/** The centre, relative to the body. */
	public Vec2 localPosition = new Vec2();
}
