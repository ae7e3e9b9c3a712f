// Stand-in for org.jbox2d.collision.PolygonDef of jbox2d 2.0 (absent from the served jbox2d-library 2.2): a polygon shape
// definition, with the fix-up methods the project's copy added (vertex direction, bounds, zero-length edges).
package org.jbox2d.collision;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.common.Vec2;

public class PolygonDef extends ShapeDef
{
	private static final float EPSILON = 1.1920929E-7f;

	private final List<Vec2> vertices = new ArrayList<Vec2>();

	public void addVertex(Vec2 v)
	{
		vertices.add(v);
	}

	public int getVertexCount()
	{
		return vertices.size();
	}

	public Vec2[] getVertexArray()
	{
		return vertices.toArray(new Vec2[vertices.size()]);
	}

	/** Box2D wants counter-clockwise vertices (positive area); reverses them otherwise. false means they were reversed. */
	public boolean ensureCorrectVertexDirection()
	{
		float area = 0;
		for(int i = 0; i < vertices.size(); i++)
		{
			Vec2 a = vertices.get(i), b = vertices.get((i + 1) % vertices.size());
			area += a.x * b.y - b.x * a.y;
		}
		if(area >= 0)
			return true;
		java.util.Collections.reverse(vertices);
		return false;
	}

	/** Clamps coordinates into [min, max]; those within eps of a bound are put exactly on it. */
	public void ensureVertexBounds(float min, float max, float eps)
	{
		for(Vec2 v : vertices)
		{
			v.x = bound(v.x, min, max, eps);
			v.y = bound(v.y, min, max, eps);
		}
	}

	private static float bound(float f, float min, float max, float eps)
	{
		if(f < min + eps)
			return min;
		if(f > max - eps)
			return max;
		return f;
	}

	/** Drops each vertex that coincides with the one before it (wrapping around). */
	public void ensureNoZeroLengthEdges()
	{
		for(int i = vertices.size() - 1; i >= 0 && vertices.size() > 1; i--)
		{
			Vec2 a = vertices.get(i), b = vertices.get((i + 1) % vertices.size());
			if(b.sub(a).lengthSquared() <= EPSILON * EPSILON)
				vertices.remove(i);
		}
	}
}
