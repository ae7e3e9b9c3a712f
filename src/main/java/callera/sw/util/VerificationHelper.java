package callera.sw.util;

import javax.swing.JLabel;

import callera.sw.lnf.Theme;

/**
 * Rules for names and numbers typed by the user, and the state label shown next to a field.
 */
public class VerificationHelper
{
	public enum LabelType
	{
		OK("res/common/validate/ok.png"),
		REQUIRED("res/common/validate/required.png"),
		ALERT("res/common/validate/alert.png"),
		ERROR("res/common/validate/error.png");
		
		public final String icon;
		
		LabelType(String icon)
		{
			this.icon = icon;
		}
	}
	
	public static boolean isNullOrEmpty(String s)
	{
		return s == null || s.trim().isEmpty();
	}
	
	public static boolean isInteger(String s)
	{
		return s != null && s.trim().matches("-?\\d+") && fitsInt(s.trim());
	}
	
	public static boolean isPositiveInteger(String s)
	{
		return isInteger(s) && Integer.parseInt(s.trim()) > 0;
	}
	
	private static boolean fitsInt(String s)
	{
		try
		{
			Integer.parseInt(s);
			return true;
		}
		catch(NumberFormatException e)
		{
			return false;
		}
	}
	
	/**
	 * A plain decimal number such as 3, -2.5 or .5, with no exponent or other characters.
	 */
	public static boolean isCleanNumber(String s)
	{
		return s != null && s.trim().matches("-?(\\d+(\\.\\d*)?|\\.\\d+)");
	}
	
	public static boolean isAlphanumeric(String s)
	{
		return s != null && s.matches("[A-Za-z0-9]+");
	}
	
	/**
	 * A game name is also its folder name: letters, digits, spaces, underscores, hyphens and
	 * dots, starting with a letter or digit and not ending with a space or dot.
	 */
	public static boolean isValidGameName(String s)
	{
		return s != null && s.matches("[A-Za-z0-9][A-Za-z0-9 _.\\-]*") && !s.endsWith(" ") && !s.endsWith(".");
	}
	
	/**
	 * A reverse-domain identifier such as com.example.game: at least two dot-separated parts,
	 * each starting with a letter, made of letters, digits, underscores and hyphens.
	 */
	public static boolean isValidBundleID(String s)
	{
		return s != null && s.matches("[A-Za-z][A-Za-z0-9_\\-]*(\\.[A-Za-z][A-Za-z0-9_\\-]*)+");
	}
	
	public static String removeNonAlphanumeric(String s)
	{
		return s == null ? "" : s.replaceAll("[^A-Za-z0-9]", "");
	}
	
	public static String removeNonAlphanumericUnderscoreSpace(String s)
	{
		return s == null ? "" : s.replaceAll("[^A-Za-z0-9_ ]", "");
	}
	
	public static void refreshErrorLabel(JLabel label, String text, LabelType type)
	{
		label.setText(text);
		label.setIcon(Loader.loadIcon(type.icon));
		label.setForeground(type == LabelType.ERROR ? new java.awt.Color(0xFF6A5E) : Theme.TEXT_COLOR);
	}
}
