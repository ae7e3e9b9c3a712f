/*
 * A Fonts object builds its eight fonts once, in the constructor, so they follow the look and feel
 * that is installed at that moment; the getters only return them. setUIDefaultFonts works on
 * UIManager alone and changes no Fonts object made before it.
 */
package callera.sw.util;

import java.awt.Component;
import java.awt.Font;
import java.util.Enumeration;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * The program's fonts, derived from the look and feel's label font.
 */
public class Fonts
{
	private final Font normal;
	private final Font plain;
	private final Font bold;
	private final Font titleBold;
	private final Font smallBold;
	private final Font toolbar;
	private final Font block;
	private final Font blockField;
	
	public Fonts()
	{
		Font base = UIManager.getFont("Label.font");
		// With no label font in the look and feel, a 12-point sans-serif font is the base.
		if(base == null)
			base = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
		normal = base.deriveFont(Font.PLAIN);
		plain = base.deriveFont(Font.PLAIN, 11f);
		bold = base.deriveFont(Font.BOLD);
		// The title is four points over the base, so a 12-point label font gives a 16-point bold
		// title.
		titleBold = base.deriveFont(Font.BOLD, base.getSize2D() + 4f);
		smallBold = base.deriveFont(Font.BOLD, 10f);
		toolbar = base.deriveFont(Font.PLAIN, 11f);
		// The block fonts are fixed 11-point sans-serif fonts and don't follow the look and feel.
		block = new Font(Font.SANS_SERIF, Font.BOLD, 11);
		blockField = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
	}
	
	public Font getNormalFont()
	{
		return normal;
	}
	
	public Font getPlainFont()
	{
		return plain;
	}
	
	public Font getBoldFont()
	{
		return bold;
	}
	
	public Font getTitleBoldFont()
	{
		return titleBold;
	}
	
	public Font getSmallBoldFont()
	{
		return smallBold;
	}
	
	public Font getToolbarFont()
	{
		return toolbar;
	}
	
	public Font getBlockFont()
	{
		return block;
	}
	
	public Font getBlockFieldFont()
	{
		return blockField;
	}
	
	/**
	 * Makes the named font (keeping each style) the default of every Swing component, and
	 * applies it to the given component tree.
	 */
	public static void setUIDefaultFonts(String name, int size, Component root)
	{
		Enumeration<Object> keys = UIManager.getDefaults().keys();
		while(keys.hasMoreElements())
		{
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			// Only FontUIResource values are replaced, so each one keeps its style but takes the
			// new name and size.
			if(value instanceof FontUIResource)
				UIManager.put(key, new FontUIResource(name, ((Font) value).getStyle(), size));
		}
		// A null root changes only the defaults, and components already shown keep their fonts.
		if(root != null)
			SwingUtilities.updateComponentTreeUI(root);
	}
}
