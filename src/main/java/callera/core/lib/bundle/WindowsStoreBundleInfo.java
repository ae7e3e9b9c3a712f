package callera.core.lib.bundle;

import java.awt.Color;

import org.w3c.dom.Element;

import callera.core.lib.io.AbstractReader;

/**
 * Bundle data for the Windows store, which also names the author and the tile color.
 */
public class WindowsStoreBundleInfo extends BundleInfo
{
	public String author = "";
	public Color metroColor = Color.DARK_GRAY;

	@Override
	public void writeToXML(Element e)
	{
		super.writeToXML(e);
		e.setAttribute("author", author);
		e.setAttribute("metroColor", String.valueOf(metroColor.getRGB()));
	}

	@Override
	public void readFromXML(Element e)
	{
		super.readFromXML(e);
		author = AbstractReader.readString(e, "author");
		metroColor = AbstractReader.readIntColor(e, "metroColor", Color.DARK_GRAY);
	}
}
