package callera.core.lib.scene;

import java.awt.Color;

import org.jbox2d.collision.ShapeDef;

/**
 * A named area of a scene that reports actors entering and leaving it. Its shape is a CircleDef
 * or a PolygonDef; a "poly" region keeps its points in scene coordinates, other polygons
 * relative to (x, y).
 */
public class Region
{
	private int ID;
	private String name;
	private String type;
	private ShapeDef shape;
	private int x, y;
	private float width, height;
	private Color color;

	public Region(int ID, String name, String type, ShapeDef shape, int x, int y, float width, float height, Color color)
	{
		this.ID = ID;
		this.name = name;
		this.type = type;
		this.shape = shape;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.color = color;
	}

	public int getID()
	{
		return ID;
	}

	public void setID(int ID)
	{
		this.ID = ID;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public ShapeDef getShape()
	{
		return shape;
	}

	public void setShape(ShapeDef shape)
	{
		this.shape = shape;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public void setLocation(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public float getWidth()
	{
		return width;
	}

	public float getHeight()
	{
		return height;
	}

	public void setSize(float width, float height)
	{
		this.width = width;
		this.height = height;
	}

	public Color getColor()
	{
		return color;
	}

	public void setColor(Color color)
	{
		this.color = color;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
