/*
 * A GroupButton in the ALONE position that swaps in its own gradient pair and a capsule outline;
 * each theme method replaces the pair and repaints.
 */
package callera.sw.util.comp;

import java.awt.Color;

/**
 * A fully rounded button in one of three colours: grey (default), green or red.
 */
public class CapsuleButton extends GroupButton
{
	private Color top = new Color(0x8A8A8A), bottom = new Color(0x6C6C6C);
	
	public CapsuleButton()
	{
		super(ALONE);
		setForeground(Color.WHITE);
	}
	
	public void useGreenTheme()
	{
		top = new Color(0x6DBB4A);
		bottom = new Color(0x4E9630);
		repaint();
	}
	
	public void useRedTheme()
	{
		top = new Color(0xD9534F);
		bottom = new Color(0xB03A36);
		repaint();
	}
	
	@Override
	protected Color top()
	{
		return top;
	}
	
	@Override
	protected Color bottom()
	{
		return bottom;
	}
	
	@Override
	protected java.awt.geom.Area outline(int w, int h)
	{
		// An arc as large as the height makes each short end a half circle, e.g. 24 px high gives
		// ends of 12 px radius.
		return new java.awt.geom.Area(new java.awt.geom.RoundRectangle2D.Float(0, 0, w - 1, h - 1, h, h));
	}
}
