package callera.core.lib.bundle;

import org.w3c.dom.Element;

import callera.core.lib.io.AbstractReader;

/**
 * The app name, bundle ID and versions a game is published with in one app store; empty until
 * the user sets them.
 */
public class BundleInfo
{
	public String appName = "";
	public String id = "";
	public String version = "";
	public int internalVersion = 0;

	public void writeToXML(Element e)
	{
		e.setAttribute("appName", appName);
		e.setAttribute("id", id);
		e.setAttribute("version", version);
		e.setAttribute("internalVersion", String.valueOf(internalVersion));
	}

	public void readFromXML(Element e)
	{
		appName = AbstractReader.readString(e, "appName");
		id = AbstractReader.readString(e, "id");
		version = AbstractReader.readString(e, "version");
		internalVersion = AbstractReader.readInt(e, "internalVersion", 0);
	}
}
