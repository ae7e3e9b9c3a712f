/*
 * Image layer stored as "image-background", adding a resource ID in field 9 and a custom-scroll
 * flag in field 10.
 */
package callera.sw.io.mbs.scene.layers;

import mbs.io.MbsIO;

/**
 * A layer showing a background resource (-1 for none).
 */
public class MbsImageBackground extends MbsLayer
{
	public static final String TYPE = "image-background";

	public MbsImageBackground(MbsIO io)
	{
		// Eleven fields: 0 to 8 from MbsLayer, then 9 and 10.
		super(io, TYPE, 11);
	}

	public void setResourceID(int v) { set(9, v); }
	public int getResourceID() { return getInt(9); }
	public void setCustomScroll(boolean v) { set(10, v); }
	public boolean getCustomScroll() { return getBool(10); }
}
