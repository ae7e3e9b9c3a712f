/*
 * Pairs a jbox2d ShapeDef with a fixed ID and an editable name; the ShapeDef object is stored as
 * given, so later changes to it show through getShape.
 */
package callera.core.engine.shapes;

import org.jbox2d.collision.ShapeDef;

/**
 * A named collision shape of the game (used by tiles).
 */
public class ShapeEntry
{
	private final int ID;
	private String name;
	private ShapeDef shape;

	public ShapeEntry(int ID, String name, ShapeDef shape)
	{
		this.ID = ID;
		this.name = name;
		this.shape = shape;
	}

	public int getID()
	{
		return ID;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public ShapeDef getShape()
	{
		return shape;
	}

	public void setShape(ShapeDef shape)
	{
		this.shape = shape;
	}

	/**
	 * The text form is the name.
	 */
	@Override
	public String toString()
	{
		return name;
	}
}
