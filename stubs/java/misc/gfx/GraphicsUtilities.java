// Stand-in for the bundled third-party helper misc.gfx.GraphicsUtilities: image helpers (compatible images, thumbnails, pixel access).
// callera.thirdparty.misc.gfx.GraphicsUtilities is the same class under its other name.
package misc.gfx;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

public class GraphicsUtilities
{
	protected GraphicsUtilities()
	{
	}

	/** A copy of image in the screen's own pixel format (drawn faster), or image itself if it already is. */
	public static BufferedImage toCompatibleImage(BufferedImage image)
	{
		if(image == null || GraphicsEnvironment.isHeadless())
			return image;
		GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
		if(image.getColorModel().equals(gc.getColorModel()))
			return image;
		BufferedImage copy = gc.createCompatibleImage(image.getWidth(), image.getHeight(), image.getTransparency());
		Graphics2D g = copy.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return copy;
	}

	/** image scaled to exactly w by h; shrinking goes in halving steps for a smooth result. */
	public static BufferedImage createThumbnail(BufferedImage image, int w, int h)
	{
		int type = image.getTransparency() == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
		BufferedImage cur = image;
		int cw = image.getWidth(), ch = image.getHeight();
		do
		{
			cw = cw / 2 >= w ? cw / 2 : w;
			ch = ch / 2 >= h ? ch / 2 : h;
			BufferedImage next = new BufferedImage(cw, ch, type);
			Graphics2D g = next.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(cur, 0, 0, cw, ch, null);
			g.dispose();
			cur = next;
		}
		while(cw != w || ch != h);
		return cur;
	}

	/** The ARGB pixels of the w by h area at x,y, into pixels (allocated when null or too small). */
	public static int[] getPixels(BufferedImage img, int x, int y, int w, int h, int[] pixels)
	{
		if(w == 0 || h == 0)
			return new int[0];
		if(pixels == null || pixels.length < w * h)
			pixels = new int[w * h];
		return img.getRGB(x, y, w, h, pixels, 0, w);
	}

	/** Writes ARGB pixels into the w by h area at x,y. */
	public static void setPixels(BufferedImage img, int x, int y, int w, int h, int[] pixels)
	{
		if(pixels == null || w == 0 || h == 0)
			return;
		if(pixels.length < w * h)
			throw new IllegalArgumentException("pixels array must have a length >= w*h");
		img.setRGB(x, y, w, h, pixels, 0, w);
	}
}
