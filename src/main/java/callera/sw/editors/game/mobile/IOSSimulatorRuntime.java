/*
 * Turns XML property lists into nested maps, lists, strings and Booleans, and builds runtime
 * values from them. readPlist is package-visible and also serves the device and device-type
 * classes. It finds the top dict with child, then readDict and readValue call each other to walk
 * nested dicts and arrays.
 */
package callera.sw.editors.game.mobile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import callera.sw.util.FileHelper;

/**
 * An iOS simulator runtime bundle (iOS 14.4.simruntime), read from its Contents/Info.plist.
 */
public class IOSSimulatorRuntime
{
	/**
	 * Used only to log failed plist reads, at debug level.
	 */
	private static final Logger log = Logger.getLogger(IOSSimulatorRuntime.class);

	public final String identifier;
	public final String version;

	public IOSSimulatorRuntime(String identifier, String version)
	{
		this.identifier = identifier;
		this.version = version;
	}

	/**
	 * The runtime in the bundle folder, or null when its Info.plist is missing or unreadable.
	 */
	public static IOSSimulatorRuntime fromFile(File bundle)
	{
		Map<String, Object> info = readPlist(new File(bundle, "Contents/Info.plist"));

		// A string bundle identifier is required, while the version may be missing.
		if(info == null || !(info.get("CFBundleIdentifier") instanceof String))
		{
			return null;
		}

		Object version = info.get("CFBundleShortVersionString");

		if(!(version instanceof String))
		{
			// "iOS 14.4.simruntime" gives "14.4".
			version = bundle.getName().replace(".simruntime", "").replaceAll("^[^0-9]*", "");
		}

		return new IOSSimulatorRuntime((String) info.get("CFBundleIdentifier"), (String) version);
	}

	/**
	 * The top dictionary of an XML property list: strings, numbers and booleans as text and
	 * Boolean, arrays as lists. Null for a missing, binary or malformed file.
	 */
	static Map<String, Object> readPlist(File f)
	{
		// A missing path or a directory gives null without parsing or logging.
		if(!f.isFile())
		{
			return null;
		}

		try
		{
			Document doc = FileHelper.readXMLFromFile(f);
			// Only the first dict element directly under the root is read, and a root without one
			// gives null.
			Element dict = child(doc.getDocumentElement(), "dict");
			return dict == null ? null : readDict(dict);
		}
		catch(Exception e)
		{
			// Every failure is logged and turned into null, so callers treat an unreadable file
			// like a missing one.
			log.debug("Could not read property list " + f + ": " + e.getMessage());
			return null;
		}
	}

	private static Element child(Element e, String tag)
	{
		// Whitespace text, comments and other non-element nodes are skipped, and the first
		// matching element wins.
		for(Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if(n instanceof Element && ((Element) n).getTagName().equals(tag))
				return (Element) n;
		}

		return null;
	}

	private static Map<String, Object> readDict(Element dict)
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Holds the last key seen, and each later value element is stored under it. A value before
		// any key is dropped, two values after one key keep the later one, and a key without a
		// value adds nothing.
		String key = null;

		for(Node n = dict.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if(!(n instanceof Element))
				continue;

			Element e = (Element) n;

			if(e.getTagName().equals("key"))
				key = e.getTextContent();
			else if(key != null)
				map.put(key, readValue(e));
		}

		return map;
	}

	private static Object readValue(Element e)
	{
		// Dicts and arrays recurse, so nesting of any depth comes back as maps and lists, while
		// any tag not listed returns its raw text.
		switch(e.getTagName())
		{
			case "true": return Boolean.TRUE;
			case "false": return Boolean.FALSE;
			case "dict": return readDict(e);
			case "array":
				List<Object> list = new ArrayList<Object>();
				for(Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
				{
					if(n instanceof Element)
						list.add(readValue((Element) n));
				}
				return list;
			default: return e.getTextContent();
		}
	}
}
