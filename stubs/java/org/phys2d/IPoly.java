// Stand-in for org.phys2d.IPoly (the phys2d physics library, served by no registry): a shape made of vertices.
package org.phys2d;

import org.jbox2d.common.Vec2;

public interface IPoly
{
	/** The shape's own vertex array (not a copy). */
	Vec2[] getVertices();

	int getPointCount();
}
