/*
 * Renders each list value as a centred tile, with the game's logo above its name. The logo comes
 * from logo.png in that game's folder, or from a bundled default when the file is missing or
 * unreadable. Scaled logos are kept in one static cache shared by every instance and subclass, so
 * a replaced logo appears only after clearCache.
 */
package callera.sw.app.lists.game;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

import callera.sw.lnf.Theme;
import callera.sw.util.Loader;
import callera.sw.util.Locations;

/**
 * Draws a game of a game list as a tile: its logo (logo.png in the game folder, or a default
 * image) above its name. Scaled logos are cached until clearCache.
 */
public class GameItemRenderer extends JLabel implements ListCellRenderer<Object>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by game name plus target size, so the same game drawn at two sizes gets two entries;
	 * static, so every renderer shares it.
	 */
	private static final Map<String, ImageIcon> cache = new HashMap<String, ImageIcon>();

	protected final int imgWidth;
	protected final int imgHeight;

	public GameItemRenderer(int imgWidth, int imgHeight, int cellWidth, int cellHeight)
	{
		this.imgWidth = imgWidth;
		this.imgHeight = imgHeight;
		setOpaque(true);
		setHorizontalAlignment(SwingConstants.CENTER);
		setHorizontalTextPosition(SwingConstants.CENTER);
		setVerticalTextPosition(SwingConstants.BOTTOM);
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
	}

	public static void clearCache()
	{
		cache.clear();
	}

	/**
	 * The logo of the named game, scaled to the given size.
	 */
	protected static ImageIcon getLogo(String gameName, int w, int h)
	{
		// For example, game "Space" at 64 by 48 gives the key "Space@64x48".
		String key = gameName + "@" + w + "x" + h;
		ImageIcon icon = cache.get(key);

		if(icon == null)
		{
			Image img = null;
			File f = new File(Locations.getGameLocation(gameName) + "logo.png");

			try
			{
				// A missing file skips reading; ImageIO.read also returns null for a format it
				// cannot decode, and both cases fall through to the default image.
				BufferedImage b = f.exists() ? ImageIO.read(f) : null;
				img = b;
			}
			catch(Exception e)
			{
				img = null;
			}

			if(img == null)
			{
				img = Loader.loadIcon("res/global/default-game.png").getImage();
			}

			// Scaling is done once per key and then cached, so repainting a cell does not rescale
			// the image.
			icon = new ImageIcon(img.getScaledInstance(w, h, Image.SCALE_SMOOTH));
			cache.put(key, icon);
		}

		return icon;
	}

	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		// A null value becomes the text "null", and its logo is looked up under that name.
		String name = String.valueOf(value);
		setText(name);
		setIcon(getLogo(name, imgWidth, imgHeight));
		setFont(list.getFont());
		setBackground(isSelected ? Theme.BUTTON_BAR_START : list.getBackground());
		setForeground(isSelected ? Color.WHITE : Theme.TEXT_COLOR);
		// One label is reconfigured and returned for every cell, so each property must be set on
		// every call or the previous cell's value would show.
		return this;
	}
}
