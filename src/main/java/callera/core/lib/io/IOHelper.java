package callera.core.lib.io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.core.api.Reference;
import callera.core.engine.snippet.ISnippet;
import callera.core.lib.Resource;
import callera.sw.data.CustomBlock;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;

/**
 * The registry of resource readers (by tag) and writers (by resource class) that SW.initIO fills,
 * plus file access relative to the open game.
 */
public final class IOHelper
{
	private static final Logger log = Logger.getLogger(IOHelper.class);

	private static final HashMap<String,AbstractReader> readers = new HashMap<String,AbstractReader>();
	private static final LinkedHashMap<Class<?>,AbstractWriter> writers = new LinkedHashMap<Class<?>,AbstractWriter>();

	private IOHelper()
	{
	}

	public static void registerReader(AbstractReader r)
	{
		for(String tag : r.getTags())
		{
			readers.put(tag, r);
		}
	}

	public static void registerWriter(AbstractWriter w)
	{
		writers.put(w.getResourceClass(), w);
	}

	/**
	 * The writer for the resource's class, or for its closest registered superclass; null if none.
	 */
	public static AbstractWriter getWriter(Resource r)
	{
		for(Class<?> c = r.getClass(); c != null; c = c.getSuperclass())
		{
			if(writers.containsKey(c))
			{
				return writers.get(c);
			}
		}

		return null;
	}

	public static Resource read(Reference ref, String tag, String name, Element e)
	{
		return read(ref, tag, name, e, new HashMap<Integer,Integer>());
	}

	/**
	 * Hands the element to the reader registered for its tag; null (logged) for an unknown tag.
	 */
	public static Resource read(Reference ref, String tag, String name, Element e, HashMap<Integer,Integer> snippetMap)
	{
		AbstractReader r = readers.get(tag);

		if(r == null)
		{
			log.error("No reader for resource type: " + tag);
			return null;
		}

		return r.read(ref, tag, name, e, snippetMap);
	}

	/**
	 * The element of one resource for resources.xml; null (logged) when no writer takes it.
	 */
	public static Element write(Resource r, Document doc) throws IOException
	{
		AbstractWriter w = getWriter(r);

		if(w == null)
		{
			log.error("No writer for resource: " + r.getClass().getName());
			return null;
		}

		return w.write(r, doc);
	}

	/**
	 * The blocks element of a behavior in the behavior list holds its custom blocks, one element
	 * each (id, name), read by the reader registered for their tag.
	 */
	public static void handleSnippetRead(ISnippet snippet, Element blocks)
	{
		NodeList list = blocks.getChildNodes();

		for(int i = 0; i < list.getLength(); i++)
		{
			if(list.item(i) instanceof Element)
			{
				Element e = (Element) list.item(i);
				int ID = AbstractReader.readInt(e, "id", -1);
				Resource r = read(Reference.createReference(ID), e.getTagName(), AbstractReader.readString(e, "name"), e);

				if(r instanceof CustomBlock)
				{
					CustomBlock cb = (CustomBlock) r;
					cb.setParentSnippet(snippet);
					snippet.addCustomBlock(cb.getID(), cb);
				}
			}
		}
	}

	/**
	 * A file of the open game, by its path relative to the game folder.
	 */
	public static File getResource(String relativePath)
	{
		return new File(Locations.getCurrentGameLocation() + relativePath);
	}

	public static Document readXMLFromResource(String relativePath) throws IOException
	{
		return FileHelper.readXMLFromFile(getResource(relativePath));
	}

	/**
	 * The child elements of an element, in document order.
	 */
	public static List<Element> children(Element e)
	{
		ArrayList<Element> list = new ArrayList<Element>();
		NodeList nl = e.getChildNodes();

		for(int i = 0; i < nl.getLength(); i++)
		{
			if(nl.item(i) instanceof Element)
			{
				list.add((Element) nl.item(i));
			}
		}

		return list;
	}
}
