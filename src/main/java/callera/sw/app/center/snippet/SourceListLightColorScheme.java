/*
 * Keeps the standard scheme's selection painting and icons and overrides four colours. Both active
 * and inactive backgrounds share one colour, and unselected item text and category headers each
 * get their own.
 */
package callera.sw.app.center.snippet;

import java.awt.Color;

import com.explodingpixels.macwidgets.SourceListStandardColorScheme;

/**
 * The standard source list look (selection painters, disclosure icons) on a lighter background.
 */
public class SourceListLightColorScheme extends SourceListStandardColorScheme
{
	private static final Color BACKGROUND = new Color(0xEDF0F5);
	private static final Color TEXT = new Color(0x1E1E1E);
	private static final Color CATEGORY = new Color(0x6E7A8A);

	@Override
	public Color getActiveBackgroundColor()
	{
		return BACKGROUND;
	}

	@Override
	public Color getInactiveBackgroundColor()
	{
		return BACKGROUND;
	}

	@Override
	public Color getUnselectedItemTextColor()
	{
		return TEXT;
	}

	@Override
	public Color getCategoryTextColor()
	{
		return CATEGORY;
	}
}
