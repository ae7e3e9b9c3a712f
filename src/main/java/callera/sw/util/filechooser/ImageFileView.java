/*
 * Gives each PNG, GIF or JPEG file in a file chooser a thumbnail icon at most 16 pixels on a side,
 * built once per file and cached; for folders and other files it returns null, so the chooser uses
 * its default icon.
 */
package callera.sw.util.filechooser;

import java.awt.Image;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileView;

import callera.sw.util.gfx.ImageUtil;

/**
 * Shows a small thumbnail as the icon of each image file in a file chooser.
 */
public class ImageFileView extends FileView
{
	private static final int SIZE = 16;
	private final Map<File, Icon> cache = new HashMap<File, Icon>();
	
	@Override
	public Icon getIcon(File f)
	{
		String name = f.getName().toLowerCase();
		if(!f.isFile() || !(name.endsWith(".png") || name.endsWith(".gif") || name.endsWith(".jpg") || name.endsWith(".jpeg")))
			return null;
		Icon icon = cache.get(f);
		if(icon == null)
		{
			ImageIcon full = new ImageIcon(f.getAbsolutePath());
			// ImageIcon reports a width of -1 when the file could not be loaded, so such a file
			// also gets the default icon.
			if(full.getIconWidth() <= 0)
				return null;
			Image small = ImageUtil.downsize(full.getImage(), SIZE);
			icon = new ImageIcon(small);
			cache.put(f, icon);
		}
		return icon;
	}
}
