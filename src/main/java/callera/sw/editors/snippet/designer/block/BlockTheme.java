package callera.sw.editors.snippet.designer.block;

import java.awt.Color;

/**
 * The colour set of a block: the main fill, two highlight shades and the shadow. Wrappers of the
 * orange theme alternate ORANGE and ORANGE2 by nesting level.
 */
public enum BlockTheme
{
	ORANGE(0xDC8025),
	ORANGE2(0xC06A16),
	RED(0xC0392B),
	BLUE(0x3B72C4),
	DARK_BLUE(0x2A4C9A),
	GREEN(0x4E9A2E),
	TEAL(0x2A9A8C),
	PURPLE(0x8A4CB8),
	PINK(0xC24C8A),
	YELLOW(0xC9A21C),
	BROWN(0x8E6A3E),
	GRAY(0x6E6E6E);

	public final Color main;
	public final Color light1;
	public final Color light2;
	public final Color shadow;

	private BlockTheme(int rgb)
	{
		main = new Color(rgb);
		light1 = blend(main, Color.WHITE, 0.25f);
		light2 = blend(main, Color.WHITE, 0.45f);
		shadow = blend(main, Color.BLACK, 0.35f);
	}

	private static Color blend(Color a, Color b, float t)
	{
		return new Color((int) (a.getRed() + (b.getRed() - a.getRed()) * t),
				(int) (a.getGreen() + (b.getGreen() - a.getGreen()) * t),
				(int) (a.getBlue() + (b.getBlue() - a.getBlue()) * t));
	}

	/** Reads a theme by name, ignoring case; unknown names give GRAY. */
	public static BlockTheme fromName(String name)
	{
		for(BlockTheme t : values())
		{
			if(t.name().equalsIgnoreCase(name.trim()))
			{
				return t;
			}
		}

		return GRAY;
	}
}
