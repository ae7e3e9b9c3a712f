package callera.sw.util;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/**
 * Icons and resources of the install folder (paths such as "res/global/icon16.png" are relative
 * to the working directory; the class path is tried next), and key=value dictionaries.
 */
public class Loader
{
	private static final Logger log = Logger.getLogger(Loader.class);
	
	private static final Map<String, ImageIcon> icons = new HashMap<String, ImageIcon>();
	private static ImageIcon blankIcon;
	
	public static URL getResource(String path) throws IOException
	{
		File f = new File(path);
		if(f.isFile())
			return f.toURI().toURL();
		URL url = Loader.class.getClassLoader().getResource(path.replace('\\', '/'));
		if(url == null)
			throw new FileNotFoundException(path);
		return url;
	}
	
	public static byte[] getResourceAsByteArray(String path) throws IOException
	{
		try(InputStream in = getResource(path).openStream())
		{
			return in.readAllBytes();
		}
	}
	
	/**
	 * The icon, cached; a missing or broken image gives the blank icon.
	 */
	public static synchronized ImageIcon loadIcon(String path)
	{
		ImageIcon icon = icons.get(path);
		if(icon == null)
		{
			try
			{
				BufferedImage img = ImageIO.read(getResource(path));
				icon = img == null ? getBlankIcon() : new ImageIcon(img);
			}
			catch(IOException e)
			{
				log.warn("Missing icon: " + path);
				icon = getBlankIcon();
			}
			icons.put(path, icon);
		}
		return icon;
	}
	
	/**
	 * An icon from a file anywhere on disk (not cached), or null when it cannot be read.
	 */
	public static ImageIcon loadLocalIcon(String path)
	{
		try
		{
			BufferedImage img = ImageIO.read(new File(path));
			return img == null ? null : new ImageIcon(img);
		}
		catch(IOException e)
		{
			log.debug("Could not read icon " + path);
			return null;
		}
	}
	
	/**
	 * The icon as if punched into the surface: a light copy one pixel below, the icon on top.
	 */
	public static synchronized ImageIcon loadPunchIcon(String path)
	{
		String key = "punch:" + path;
		ImageIcon icon = icons.get(key);
		if(icon == null)
		{
			ImageIcon base = loadIcon(path);
			int w = base.getIconWidth(), h = base.getIconHeight();
			BufferedImage img = new BufferedImage(w, h + 1, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.drawImage(base.getImage(), 0, 1, null);
			g.setComposite(AlphaComposite.SrcIn.derive(0.6f));
			g.setColor(java.awt.Color.WHITE);
			g.fillRect(0, 0, w, h + 1);
			g.setComposite(AlphaComposite.SrcOver);
			g.drawImage(base.getImage(), 0, 0, null);
			g.dispose();
			icon = new ImageIcon(img);
			icons.put(key, icon);
		}
		return icon;
	}
	
	public static synchronized ImageIcon getBlankIcon()
	{
		if(blankIcon == null)
			blankIcon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
		return blankIcon;
	}
	
	/* Dictionaries: one key=value a line; blank lines and lines starting with # are skipped */
	
	public static void readLocalDictionary(String path, Map<String, ? super String> map)
	{
		readLocalDictionary(path, map, "UTF-8");
	}
	
	public static void readLocalDictionary(String path, Map<String, ? super String> map, String charset)
	{
		try(BufferedReader br = new BufferedReader(new InputStreamReader(Files.newInputStream(new File(path).toPath()), Charset.forName(charset))))
		{
			String line;
			while((line = br.readLine()) != null)
			{
				if(line.startsWith("\uFEFF"))
					line = line.substring(1);
				int eq = line.indexOf('=');
				if(line.trim().isEmpty() || line.trim().startsWith("#") || eq < 0)
					continue;
				map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		catch(IOException e)
		{
			log.error("Could not read " + path + ": " + e.getMessage());
		}
	}
	
	/**
	 * Writes the entries sorted by key; null values are written empty.
	 */
	public static void writeLocalDictionary(String path, Map<String, ?> map) throws IOException
	{
		File f = new File(path);
		if(f.getParentFile() != null)
			f.getParentFile().mkdirs();
		try(Writer w = Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8))
		{
			for(Map.Entry<String, ?> e : new TreeMap<String, Object>(map).entrySet())
			{
				w.write(e.getKey() + "=" + (e.getValue() == null ? "" : String.valueOf(e.getValue()).replace("\n", " ")) + "\n");
			}
		}
	}
}
