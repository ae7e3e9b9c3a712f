/*
 * Holds the settings shared by scene layers as plain fields, read and written through accessors
 * that store values as given. Order and blend mode are set only by the constructor, while the
 * content offset starts at 0,0 and changes only through setOffset.
 */
package callera.core.lib.scene;

import callera.sw.util.gfx.BlendMode;

/**
 * What every scene layer has: ID, name, order (higher is drawn on top), opacity (0-100), blend
 * mode, scroll factors, visibility, lock and the offset of its contents.
 */
public class LayerBase
{
	private int ID;
	private String name;
	/**
	 * There is no setter, so a layer's draw order is fixed once the object is built.
	 */
	private int zOrder;
	private int opacity;
	private BlendMode blendMode;
	private float scrollFactorX;
	private float scrollFactorY;
	private boolean visible;
	private boolean locked;
	/**
	 * The offsets are not constructor arguments, so a new layer's contents start at 0,0 until
	 * setOffset is called.
	 */
	private int xOffset;
	private int yOffset;

	public LayerBase(int ID, String name, int zOrder, int opacity, BlendMode blendMode, float scrollFactorX, float scrollFactorY, boolean visible, boolean locked)
	{
		this.ID = ID;
		this.name = name;
		this.zOrder = zOrder;
		this.opacity = opacity;
		this.blendMode = blendMode;
		this.scrollFactorX = scrollFactorX;
		this.scrollFactorY = scrollFactorY;
		this.visible = visible;
		this.locked = locked;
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

	public int getZOrder()
	{
		return zOrder;
	}

	public int getOpacity()
	{
		return opacity;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	public BlendMode getBlendMode()
	{
		return blendMode;
	}

	public float getScrollFactorX()
	{
		return scrollFactorX;
	}

	public void setScrollFactorX(float scrollFactorX)
	{
		this.scrollFactorX = scrollFactorX;
	}

	public float getScrollFactorY()
	{
		return scrollFactorY;
	}

	public void setScrollFactorY(float scrollFactorY)
	{
		this.scrollFactorY = scrollFactorY;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public boolean isLocked()
	{
		return locked;
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	public int getXOffset()
	{
		return xOffset;
	}

	public int getYOffset()
	{
		return yOffset;
	}

	public void setOffset(int xOffset, int yOffset)
	{
		this.xOffset = xOffset;
		this.yOffset = yOffset;
	}

	@Override
	public String toString()
	{
		// The offsets are left out of this text, so two layers that differ only in offset print
		// the same.
		return "ID: " + ID + ", name: " + name + ", order: " + zOrder + ", opacity: " + opacity + ", blendMode: " + blendMode
				+ ", scroll: " + scrollFactorX + "/" + scrollFactorY + ", visible: " + visible + ", locked: " + locked;
	}
}
