package callera.sw.io.mbs.scene.layers;

import mbs.io.MbsIO;

import callera.sw.io.mbs.MbsRecord;

/**
 * The scene's plain colour background (an ARGB int).
 */
public class MbsColorBackground extends MbsRecord
{
	public static final String TYPE = "color-background";

	public MbsColorBackground(MbsIO io)
	{
		super(io, TYPE, 1);
	}

	public void setColor(int v) { set(0, v); }
	public int getColor() { return getInt(0); }
}
