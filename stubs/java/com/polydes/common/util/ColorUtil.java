// Stand-in for com.polydes.common.util.ColorUtil (the Polydes common library, served by no registry): colour helpers.
package com.polydes.common.util;

import java.awt.Color;

public class ColorUtil
{
	/** The colour's RGB as six upper-case hex digits after prefix, e.g. encode24(c, "0x") gives "0x1A2B3C". */
	public static String encode24(Color c, String prefix)
	{
		return prefix + String.format("%06X", c.getRGB() & 0xFFFFFF);
	}
}
