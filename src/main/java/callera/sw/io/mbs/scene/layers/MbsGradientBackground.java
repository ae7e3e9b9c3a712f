package callera.sw.io.mbs.scene.layers;

import mbs.io.MbsIO;

import callera.sw.io.mbs.MbsRecord;

/**
 * The scene's gradient background, top colour then bottom colour (ARGB ints).
 */
public class MbsGradientBackground extends MbsRecord
{
	public static final String TYPE = "gradient-background";

	public MbsGradientBackground(MbsIO io)
	{
		super(io, TYPE, 2);
	}

	public void setColor1(int v) { set(0, v); }
	public int getColor1() { return getInt(0); }
	public void setColor2(int v) { set(1, v); }
	public int getColor2() { return getInt(1); }
}
