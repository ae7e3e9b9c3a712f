/*
 * One private write routine renders both bitmap-font files: base picks the file stem, and the fnt
 * and png flags pick which of the two files it produces. During a save, a must-write font is
 * handled for each enabled scale. A prerendered font gets both files under resources, overwriting
 * what is there, while for other fonts only the cached .fnt is deleted. convertFontHX renders both
 * files into the cache.
 */
package callera.sw.io.write.resource;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.core.lib.Resource;
import callera.sw.data.EditableFont;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;

/**
 * Writes fonts: the <font id name desc file family size bold italic color alphabet prerendered
 * atlasID shared oid/> element, and the bitmap font a game uses, rendered from the font's
 * characters into a PNG sheet and a text .fnt (BMFont layout) whose page is "font-<ID>.png".
 * Prerendered fonts keep these in resources/<ID><suffix>; the others go to
 * .cache/fonts/font-<ID><suffix>.
 */
public class FontWriter extends ResourceWriter
{
	private static final Logger log = Logger.getLogger(FontWriter.class);

	public FontWriter()
	{
		super("font", EditableFont.class);
	}

	@Override
	public Element write(Resource r, Document doc) throws IOException
	{
		EditableFont f = (EditableFont) r;
		Element e = begin(f, doc);
		e.setAttribute("file", f.getFontFileName());
		e.setAttribute("family", f.getFamily());
		e.setAttribute("size", String.valueOf(f.getSize()));
		e.setAttribute("bold", String.valueOf(f.isBold()));
		e.setAttribute("italic", String.valueOf(f.isItalic()));
		e.setAttribute("color", String.valueOf(f.getColor().getRGB()));
		e.setAttribute("alphabet", f.getAlphabet());
		e.setAttribute("prerendered", String.valueOf(f.isPrerendered()));
		e.setAttribute("atlasID", String.valueOf(f.getAtlasID()));

		if(f.mustWriteToDisk())
		{
			for(Scale scale : Game.getGame().projectScales.getEnabledScales())
			{
				if(f.isPrerendered())
				{
					writePrerenderedFontConfig(f, scale, false, true);
					writePrerenderedFontImage(f, scale, false, true);
				}
				else
				{
					// Only the .fnt is deleted; a cached .png with the same stem is left in place.
					FileHelper.delete(new File(base(f, scale, true) + ".fnt"));
				}
			}
			// Cleared only after all enabled scales are done; mustWriteToDisk then decides whether
			// a later save writes files again.
			f.markDiskAsClean();
		}

		return e;
	}

	/**
	 * For ID 7, the cache stem is .cache/fonts/font-7 and the resources stem is resources/7, each
	 * followed by the scale's suffix; the caller adds .fnt or .png.
	 */
	private static String base(EditableFont f, Scale scale, boolean toCache)
	{
		if(toCache)
		{
			return Locations.getGamePath(Game.getGame(), ".cache", "fonts") + "font-" + f.getID() + scale.getSuffix();
		}
		return Locations.getGamePath(Game.getGame(), "resources") + f.getID() + scale.getSuffix();
	}

	/**
	 * Writes the .fnt of a prerendered font (into the cache when toCache); an existing file is
	 * kept unless overwrite.
	 */
	public static void writePrerenderedFontConfig(EditableFont f, Scale scale, boolean toCache, boolean overwrite)
	{
		write(f, scale, base(f, scale, toCache), overwrite, true, false);
	}

	/**
	 * Writes the .png of a prerendered font (into the cache when toCache); an existing file is
	 * kept unless overwrite.
	 */
	public static void writePrerenderedFontImage(EditableFont f, Scale scale, boolean toCache, boolean overwrite)
	{
		write(f, scale, base(f, scale, toCache), overwrite, false, true);
	}

	/**
	 * Renders the font for a build into .cache/fonts/font-<ID><suffix>.fnt and .png.
	 */
	public static void convertFontHX(EditableFont f, Scale scale)
	{
		write(f, scale, base(f, scale, true), true, true, true);
	}

	private static void write(EditableFont f, Scale scale, String base, boolean overwrite, boolean fnt, boolean png)
	{
		File fntFile = new File(base + ".fnt");
		File pngFile = new File(base + ".png");
		// A file is produced only when it is requested and either overwrite is set or the file is
		// missing; with overwrite false, an existing .fnt and a missing .png give the png only.
		fnt &= overwrite || !fntFile.exists();
		png &= overwrite || !pngFile.exists();
		if(!fnt && !png)
		{
			return;
		}

		Font font = f.createFont(scale.value);
		// A 1x1 image exists only to obtain FontMetrics for the scaled font.
		BufferedImage tmp = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		FontMetrics fm = tmp.createGraphics().getFontMetrics(font);
		int lineHeight = fm.getHeight();
		// The sheet width is 512 pixels times the scale, never below 256: scale 0.5 gives 256, and
		// scale 2 gives 1024.
		int maxWidth = Math.max(256, (int) (512 * scale.value));

		// Duplicate characters are dropped and first-appearance order is kept, so the char count,
		// the positions and the drawing loop all agree.
		LinkedHashSet<Character> chars = new LinkedHashSet<Character>();
		for(char c : f.getAlphabet().toCharArray())
		{
			chars.add(c);
		}

		StringBuilder charLines = new StringBuilder();
		int[][] pos = new int[chars.size()][];
		int x = 0;
		int y = 0;
		int i = 0;
		for(char c : chars)
		{
			// A zero-width character still takes one pixel, so every glyph gets its own cell.
			int w = Math.max(1, fm.charWidth(c));
			// Row wrap: with maxWidth 256, x 250 and w 10, the glyph moves to x 0 on the next row,
			// lineHeight + 1 lower. A glyph wider than the sheet is still placed at x 0.
			if(x + w > maxWidth)
			{
				x = 0;
				y += lineHeight + 1;
			}
			pos[i++] = new int[] {x, y};
			charLines.append("char id=").append((int) c).append(" x=").append(x).append(" y=").append(y).append(" width=").append(w).append(" height=").append(lineHeight)
				.append(" xoffset=0 yoffset=0 xadvance=").append(w).append(" page=0 chnl=15\n");
			x += w + 1;
		}
		// Covers the last row; an empty alphabet gives one row of lineHeight, at least 1 pixel.
		int height = Math.max(1, y + lineHeight);

		try
		{
			if(fnt)
			{
				// The page file is always font-<ID>.png, without the scale suffix or the resources
				// stem.
				String text = "info face=\"" + font.getFamily() + "\" size=" + font.getSize() + " bold=" + (f.isBold() ? 1 : 0) + " italic=" + (f.isItalic() ? 1 : 0)
					+ " charset=\"\" unicode=1 stretchH=100 smooth=1 aa=1 padding=0,0,0,0 spacing=1,1\n"
					+ "common lineHeight=" + lineHeight + " base=" + fm.getAscent() + " scaleW=" + maxWidth + " scaleH=" + height + " pages=1 packed=0\n"
					+ "page id=0 file=\"font-" + f.getID() + ".png\"\n"
					+ "chars count=" + chars.size() + "\n" + charLines;
				FileHelper.writeStringToFile(fntFile.getPath(), text);
			}

			if(png)
			{
				BufferedImage img = new BufferedImage(maxWidth, height, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = img.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setFont(font);
				g.setColor(f.getColor());
				i = 0;
				for(char c : chars)
				{
					// drawString takes the baseline, so the ascent is added to the row's top to
					// match the y written to the .fnt.
					g.drawString(String.valueOf(c), pos[i][0], pos[i][1] + fm.getAscent());
					i++;
				}
				g.dispose();
				FileHelper.writeToPNG(pngFile.getPath(), img);
			}
		}
		catch(IOException e)
		{
			// Write failures are only logged, so callers such as a save carry on.
			log.error("Could not write font " + f.getName(), e);
		}
	}
}
