/*
 * Shared base of the layer records, holding the nine common layer values at indices 0 to 8.
 * Subclasses supply their type name and a larger field count, then use index 9 onward for their
 * own values.
 */
package callera.sw.io.mbs.scene.layers;

import mbs.io.MbsIO;

import callera.sw.io.mbs.MbsRecord;

/**
 * The values every scene layer has; subclasses add theirs after these nine fields.
 */
public abstract class MbsLayer extends MbsRecord
{
	/**
	 * fieldCount must be at least 9, since these accessors reach index 8. The interactive layer
	 * passes 10 and the image layer passes 11.
	 */
	protected MbsLayer(MbsIO io, String type, int fieldCount)
	{
		super(io, type, fieldCount);
	}

	public void setId(int v) { set(0, v); }
	public int getId() { return getInt(0); }
	public void setName(String v) { set(1, v); }
	public String getName() { return getString(1); }
	public void setOrder(int v) { set(2, v); }
	public int getOrder() { return getInt(2); }
	public void setOpacity(int v) { set(3, v); }
	public int getOpacity() { return getInt(3); }
	public void setBlendmode(String v) { set(4, v); }
	public String getBlendmode() { return getString(4); }
	/**
	 * Scroll factors are stored narrowed to float; an unset factor reads as 0, not 1.
	 */
	public void setScrollFactorX(double v) { set(5, (float) v); }
	public float getScrollFactorX() { return getFloat(5); }
	public void setScrollFactorY(double v) { set(6, (float) v); }
	public float getScrollFactorY() { return getFloat(6); }
	public void setVisible(boolean v) { set(7, v); }
	public boolean getVisible() { return getBool(7); }
	public void setLocked(boolean v) { set(8, v); }
	public boolean getLocked() { return getBool(8); }
}
