package callera.sw.util.gfx;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;
import org.w3c.dom.NodeList;

import callera.core.lib.Game;
import callera.sw.util.Locations;

public class ImageUtil
{
	private static final Logger log = Logger.getLogger(ImageUtil.class);
	
	/** The PNG text chunk keyword that carries the program's data (copied blocks). */
	public static final String METADATA_KEY = "callera";
	
	/* Reading */
	
	public static BufferedImage readRasterImage(File f) throws IOException
	{
		BufferedImage img = ImageIO.read(f);
		if(img == null)
			throw new IOException("Not a readable image: " + f);
		return toARGB(img);
	}
	
	/**
	 * The image, or a blank one of the given size when the file is missing or unreadable.
	 */
	public static BufferedImage readRasterImageWithFallback(File f, int width, int height)
	{
		try
		{
			return readRasterImage(f);
		}
		catch(IOException e)
		{
			log.warn("Could not read " + f + ", using a blank image: " + e.getMessage());
			return new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		}
	}
	
	/**
	 * The size from the PNG header alone; 0x0 when the file is missing or no PNG.
	 */
	public static Dimension readPNGImageSize(File f)
	{
		try(DataInputStream in = new DataInputStream(new FileInputStream(f)))
		{
			long sig = in.readLong();
			in.readInt();
			int type = in.readInt();
			if(sig != 0x89504E470D0A1A0AL || type != 0x49484452)
				return new Dimension(0, 0);
			return new Dimension(in.readInt(), in.readInt());
		}
		catch(IOException e)
		{
			return new Dimension(0, 0);
		}
	}
	
	/* Conversion */
	
	private static BufferedImage toARGB(BufferedImage img)
	{
		if(img.getType() == BufferedImage.TYPE_INT_ARGB)
			return img;
		BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return out;
	}
	
	/**
	 * The image as a BufferedImage (drawn into one when needed); an image not loaded yet is
	 * loaded first, and an empty one gives a 1x1 blank image.
	 */
	public static BufferedImage getBufferedImage(Image img)
	{
		BufferedImage b = getBufferedImageNoFallback(img);
		return b != null ? b : new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
	}
	
	/**
	 * As getBufferedImage, but null for a missing or empty image.
	 */
	public static BufferedImage getBufferedImageNoFallback(Image img)
	{
		if(img == null)
			return null;
		if(img instanceof BufferedImage)
			return (BufferedImage) img;
		img = new ImageIcon(img).getImage();
		int w = img.getWidth(null), h = img.getHeight(null);
		if(w <= 0 || h <= 0)
			return null;
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return out;
	}
	
	/* Scaling */
	
	private static BufferedImage scale(Image img, int w, int h, Object interpolation)
	{
		BufferedImage out = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(img, 0, 0, out.getWidth(), out.getHeight(), null);
		g.dispose();
		return out;
	}
	
	/**
	 * Fits the image into a square of the given size, keeping its proportions; smaller images are
	 * returned as they are.
	 */
	public static Image downsize(Image img, int size)
	{
		BufferedImage b = getBufferedImage(img);
		int w = b.getWidth(), h = b.getHeight();
		if(w <= size && h <= size)
			return b;
		double f = (double) size / Math.max(w, h);
		return scale(b, (int) Math.round(w * f), (int) Math.round(h * f), RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	}
	
	/**
	 * The image at exactly the given size: scaled when it has another size.
	 */
	public static BufferedImage ensureSize(BufferedImage img, int w, int h)
	{
		if(img.getWidth() == w && img.getHeight() == h)
			return img;
		return scale(img, w, h, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	}
	
	/**
	 * Rescales an image drawn for one project scale to another. quality: 0 nearest neighbour,
	 * 1 bilinear, 2 (or more) bicubic.
	 */
	public static BufferedImage rescaleImage(BufferedImage img, Game.Scale target, Game.Scale source, int quality)
	{
		if(target == source)
			return img;
		double f = target.value / source.value;
		Object hint = quality <= 0 ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
			: quality == 1 ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_BICUBIC;
		return scale(img, (int) Math.round(img.getWidth() * f), (int) Math.round(img.getHeight() * f), hint);
	}
	
	/**
	 * For a game file given without scale suffix and extension (relative to the current game,
	 * such as "resources/3-0"), makes each target scale's PNG from the source scale's PNG where
	 * it is missing.
	 */
	public static void rescaleSourceIfMissing(String relativeBase, Game.Scale source, Collection<Game.Scale> targets)
	{
		String base = Locations.getCurrentGameLocation() + relativeBase;
		File src = new File(base + source.getSuffix() + ".png");
		BufferedImage img = null;
		for(Game.Scale target : targets)
		{
			File dest = new File(base + target.getSuffix() + ".png");
			if(target == source || dest.exists() || !src.exists())
				continue;
			try
			{
				if(img == null)
					img = readRasterImage(src);
				ImageIO.write(rescaleImage(img, target, source, 2), "png", dest);
			}
			catch(IOException e)
			{
				log.error("Could not make " + dest, e);
			}
		}
	}
	
	public static BufferedImage rotateCW90(BufferedImage img)
	{
		int w = img.getWidth(), h = img.getHeight();
		BufferedImage out = new BufferedImage(h, w, BufferedImage.TYPE_INT_ARGB);
		for(int y = 0; y < h; y++)
			for(int x = 0; x < w; x++)
				out.setRGB(h - 1 - y, x, img.getRGB(x, y));
		return out;
	}
	
	/* Sprite sheets */
	
	/**
	 * Cuts a sheet into count frames, row by row, each (sheet width / across) x (sheet height /
	 * down) pixels.
	 */
	public static BufferedImage[] readSpriteSheet(BufferedImage sheet, int across, int down, int count)
	{
		across = Math.max(1, across);
		down = Math.max(1, down);
		int fw = Math.max(1, sheet.getWidth() / across), fh = Math.max(1, sheet.getHeight() / down);
		BufferedImage[] frames = new BufferedImage[Math.max(0, count)];
		for(int i = 0; i < frames.length; i++)
		{
			int x = (i % across) * fw, y = (i / across) * fh;
			BufferedImage frame = new BufferedImage(fw, fh, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = frame.createGraphics();
			g.drawImage(sheet, 0, 0, fw, fh, x, y, x + fw, y + fh, null);
			g.dispose();
			frames[i] = frame;
		}
		return frames;
	}
	
	/**
	 * The frames of a sheet drawn at sourceScale, for each of the scales.
	 */
	public static EnumMap<Game.Scale, BufferedImage[]> readAndScaleSpriteSheet(BufferedImage sheet, int across, int down, int count, Game.Scale sourceScale, Collection<Game.Scale> scales)
	{
		BufferedImage[] frames = readSpriteSheet(sheet, across, down, count);
		EnumMap<Game.Scale, BufferedImage[]> result = new EnumMap<Game.Scale, BufferedImage[]>(Game.Scale.class);
		for(Game.Scale s : scales)
		{
			BufferedImage[] scaled = new BufferedImage[frames.length];
			for(int i = 0; i < frames.length; i++)
				scaled[i] = rescaleImage(frames[i], s, sourceScale, 2);
			result.put(s, scaled);
		}
		return result;
	}
	
	/* PNG text metadata */
	
	/**
	 * Writes the image as PNG with the text in a tEXt chunk under METADATA_KEY.
	 */
	public static void writePNGWithMetadata(BufferedImage img, String path, String text) throws IOException
	{
		ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
		IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), writer.getDefaultWriteParam());
		String format = "javax_imageio_png_1.0";
		IIOMetadataNode entry = new IIOMetadataNode("tEXtEntry");
		entry.setAttribute("keyword", METADATA_KEY);
		entry.setAttribute("value", text == null ? "" : text);
		IIOMetadataNode tEXt = new IIOMetadataNode("tEXt");
		tEXt.appendChild(entry);
		IIOMetadataNode root = new IIOMetadataNode(format);
		root.appendChild(tEXt);
		meta.mergeTree(format, root);
		File f = new File(path);
		f.delete();
		try(ImageOutputStream out = ImageIO.createImageOutputStream(f))
		{
			writer.setOutput(out);
			writer.write(new IIOImage(img, null, meta));
		}
		finally
		{
			writer.dispose();
		}
	}
	
	public static String readMetadataFromPNG(File f) throws IOException
	{
		try(InputStream in = new FileInputStream(f))
		{
			return readMetadataFromPNG(in);
		}
	}
	
	/**
	 * The text stored under METADATA_KEY, or null when the PNG has none.
	 */
	public static String readMetadataFromPNG(InputStream in) throws IOException
	{
		try(ImageInputStream iis = ImageIO.createImageInputStream(in))
		{
			Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("png");
			if(iis == null || !readers.hasNext())
				return null;
			ImageReader reader = readers.next();
			try
			{
				reader.setInput(iis, true);
				IIOMetadata meta = reader.getImageMetadata(0);
				IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree("javax_imageio_png_1.0");
				NodeList entries = root.getElementsByTagName("tEXtEntry");
				for(int i = 0; i < entries.getLength(); i++)
				{
					IIOMetadataNode e = (IIOMetadataNode) entries.item(i);
					if(METADATA_KEY.equals(e.getAttribute("keyword")))
						return e.getAttribute("value");
				}
				return null;
			}
			catch(IOException | RuntimeException e)
			{
				log.debug("No PNG metadata: " + e.getMessage());
				return null;
			}
			finally
			{
				reader.dispose();
			}
		}
	}
}
