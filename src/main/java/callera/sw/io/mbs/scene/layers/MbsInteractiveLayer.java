package callera.sw.io.mbs.scene.layers;

import mbs.io.MbsIO;

/**
 * A layer holding tiles and actors, with the colour of its handle in the editor.
 */
public class MbsInteractiveLayer extends MbsLayer
{
	public static final String TYPE = "interactive-layer";

	public MbsInteractiveLayer(MbsIO io)
	{
		super(io, TYPE, 10);
	}

	public void setColor(int v) { set(9, v); }
	public int getColor() { return getInt(9); }
}
