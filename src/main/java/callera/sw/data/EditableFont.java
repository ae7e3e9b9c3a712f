/*
 * Holds the settings of a bitmap font resource and turns them into an AWT Font. The constructor
 * replaces missing values with defaults. copy() builds a twin, and setTo() copies every setting
 * but the write flag, so a copy starts with nothing pending. createFont() prefers a TrueType file
 * resolved in the current game's resources folder and falls back to the family. Only the mark
 * methods set or clear the write flag.
 */
package callera.sw.data;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import callera.core.api.Reference;
import callera.core.lib.AbstractResource;
import callera.core.lib.AtlasResource;
import callera.core.lib.Resource;
import callera.sw.util.Locations;

/**
 * A bitmap font made from a TrueType file (or a system font family): size, style, colour and the
 * characters to render. A prerendered font keeps its rendered bitmap and .fnt in
 * resources/<ID><scale suffix>.png|.fnt; the others are rendered into .cache/fonts for a build.
 */
public class EditableFont extends Resource implements AtlasResource
{
	private static final Logger log = Logger.getLogger(EditableFont.class);

	/**
	 * The printable ASCII characters from space to tilde. The constructor uses it when the
	 * alphabet is null or empty.
	 */
	public static final String DEFAULT_ALPHABET = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";

	/**
	 * Only a file name, never a path; empty means no file. getFontFile() joins it to the resources
	 * folder.
	 */
	private String fontFile;
	private String family;
	private int size;
	private boolean bold;
	private boolean italic;
	private Color color;
	private String alphabet;
	private boolean prerendered;
	private int atlasID;
	private boolean mustWriteToDisk;

	public EditableFont(Reference ref, String name, String desc, String fontFile, String family, int size, boolean bold, boolean italic, Color color, String alphabet, boolean prerendered, int atlasID)
	{
		super(name, desc, ref);
		this.fontFile = fontFile == null ? "" : fontFile;
		// A null or empty family becomes the sans-serif logical font, so the fallback in
		// createFont() has a family to use.
		this.family = family == null || family.isEmpty() ? Font.SANS_SERIF : family;
		this.size = size;
		this.bold = bold;
		this.italic = italic;
		this.color = color == null ? Color.BLACK : color;
		this.alphabet = alphabet == null || alphabet.isEmpty() ? DEFAULT_ALPHABET : alphabet;
		this.prerendered = prerendered;
		this.atlasID = atlasID;
	}

	@Override
	public EditableFont copy()
	{
		EditableFont f = new EditableFont(getReferenceCopy(), getName(), getDescription(), fontFile, family, size, bold, italic, color, alphabet, prerendered, atlasID);
		f.setTo(this);
		return f;
	}

	@Override
	public void setTo(AbstractResource r)
	{
		super.setTo(r);
		EditableFont f = (EditableFont) r;
		fontFile = f.fontFile;
		family = f.family;
		size = f.size;
		bold = f.bold;
		italic = f.italic;
		color = f.color;
		alphabet = f.alphabet;
		prerendered = f.prerendered;
		atlasID = f.atlasID;
	}

	/**
	 * The AWT font at the given pixel scale: from the TrueType file when there is one, otherwise
	 * the family.
	 */
	public Font createFont(float scale)
	{
		// BOLD and ITALIC are separate bits, so both give BOLD|ITALIC and neither gives PLAIN (0).
		int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
		File f = getFontFile();
		// A missing file is treated like no file: the family is used and nothing is logged.
		if(f != null && f.exists())
		{
			try
			{
				// deriveFont takes the style and a float size, so size 12 at scale 1.5 gives 18.0
				// and fractions are kept.
				return Font.createFont(Font.TRUETYPE_FONT, f).deriveFont(style, size * scale);
			}
			catch(IOException | FontFormatException e)
			{
				// A broken file is logged, and the method falls through to the family font instead
				// of failing.
				log.error("Could not read font file " + f, e);
			}
		}
		// The int constructor needs a whole size: size 12 at scale 1.25 gives 15, and size 1 at
		// scale 0.25 rounds to 0, which is raised to 1.
		return new Font(family, style, Math.max(1, Math.round(size * scale)));
	}

	/**
	 * Takes a TrueType file for this font; the file is kept in the game's resources folder.
	 */
	public void setFontFile(File f)
	{
		// Keeps only the name, so getFontFile() finds the file only if it sits in the current
		// game's resources folder.
		fontFile = f == null ? "" : f.getName();
	}

	public File getFontFile()
	{
		// Resolved against the current game on each call, so the result follows a change of game.
		return fontFile.isEmpty() ? null : new File(Locations.getPath(Locations.getCurrentGameLocation(), "resources") + fontFile);
	}

	public String getFontFileName()
	{
		return fontFile;
	}

	public String getFamily()
	{
		return family;
	}

	public void setFamily(String family)
	{
		this.family = family;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public boolean isBold()
	{
		return bold;
	}

	public void setBold(boolean bold)
	{
		this.bold = bold;
	}

	public boolean isItalic()
	{
		return italic;
	}

	public void setItalic(boolean italic)
	{
		this.italic = italic;
	}

	public Color getColor()
	{
		return color;
	}

	public void setColor(Color color)
	{
		this.color = color;
	}

	public String getAlphabet()
	{
		return alphabet;
	}

	public void setAlphabet(String alphabet)
	{
		this.alphabet = alphabet;
	}

	public boolean isPrerendered()
	{
		return prerendered;
	}

	@Override
	public int getAtlasID()
	{
		return atlasID;
	}

	@Override
	public void setAtlasID(int ID)
	{
		atlasID = ID;
	}

	public void markAsMustWrite()
	{
		mustWriteToDisk = true;
	}

	public void markDiskAsClean()
	{
		mustWriteToDisk = false;
	}

	public boolean mustWriteToDisk()
	{
		return mustWriteToDisk;
	}
}
