/*
 * Holds the fixed greys of the dark theme as shared constants. The painters in this package take
 * their command bar, button bar, border and light background colours from here.
 */
package callera.sw.lnf;

import java.awt.Color;

/**
 * The program's colours: dark panels with light text.
 */
public class Theme
{
	/**
	 * Every value is a neutral grey with equal red, green and blue; a lower number is darker.
	 */
	public static final Color APP_COLOR = new Color(58, 58, 58);
	public static final Color APP_COLOR2 = new Color(48, 48, 48);
	public static final Color BG_COLOR = new Color(62, 62, 62);
	public static final Color EDITOR_BG_COLOR = new Color(52, 52, 52);
	public static final Color NEUTRAL_BG_COLOR = new Color(70, 70, 70);
	public static final Color LIGHT_BG_COLOR = new Color(82, 82, 82);
	public static final Color LIGHT_BG_COLOR3 = new Color(98, 98, 98);
	public static final Color BORDER_COLOR = new Color(30, 30, 30);
	public static final Color DIALOG_BORDER = new Color(30, 30, 30);
	public static final Color TEXT_COLOR = new Color(232, 232, 232);
	public static final Color GRAY = new Color(128, 128, 128);
	
	/**
	 * Each START is lighter than its END, so a START-to-END gradient darkens along its length.
	 */
	public static final Color BUTTON_BAR_START = new Color(110, 110, 110);
	public static final Color BUTTON_BAR_END = new Color(90, 90, 90);
	public static final Color LIGHT_BUTTON_BAR_START = new Color(132, 132, 132);
	public static final Color LIGHT_BUTTON_BAR_END = new Color(108, 108, 108);
	public static final Color COMMAND_BAR_START = new Color(84, 84, 84);
	public static final Color COMMAND_BAR_END = new Color(64, 64, 64);
}
