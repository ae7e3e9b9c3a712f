package callera.core.lib.io;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.engine.snippet.GameAttribute;
import callera.core.lib.Game;
import callera.sw.editors.snippet.designer.AttributeType;

/**
 * Writes game attributes and list / map values. A list is a sequence of value elements, a map the
 * same with a "key" attribute on each (its value is an ArrayList of Map.Entry). A value element is
 * number, bool or text with a "value" attribute, or list / map holding its items. ActorTypeReader
 * reads them back.
 */
public final class GameAttributeWriter
{
	private GameAttributeWriter()
	{
	}

	/**
	 * The attributes element: one child per attribute, named by its type's tag, with id, cid,
	 * name and value (lists and maps as children).
	 */
	public static Element write(Document doc, Game game)
	{
		Element root = doc.createElement("attributes");

		for(GameAttribute a : game.getAttributes().values())
		{
			Element e = doc.createElement(a.getType().getTag());
			e.setAttribute("id", String.valueOf(a.getID()));
			e.setAttribute("cid", String.valueOf(a.getCategoryID()));
			e.setAttribute("name", a.getName());

			if(a.getType() == AttributeType.LIST || a.getType() == AttributeType.MAP)
			{
				e.setAttribute("value", "");
				List<Element> items = a.getValue() instanceof ArrayList ? (a.getType() == AttributeType.LIST ? writeList(doc, (ArrayList<?>) a.getValue()) : writeMap(doc, (ArrayList<?>) a.getValue())) : new ArrayList<Element>();

				for(Element item : items)
				{
					e.appendChild(item);
				}
			}
			else
			{
				e.setAttribute("value", String.valueOf(a.getValue()));
			}

			root.appendChild(e);
		}

		return root;
	}

	public static ArrayList<Element> writeList(Document doc, ArrayList<?> list)
	{
		ArrayList<Element> elements = new ArrayList<Element>();

		for(Object o : list)
		{
			elements.add(writeValue(doc, o));
		}

		return elements;
	}

	/**
	 * Entries that are not Map.Entry are left out.
	 */
	public static ArrayList<Element> writeMap(Document doc, ArrayList<?> map)
	{
		ArrayList<Element> elements = new ArrayList<Element>();

		for(Object o : map)
		{
			if(o instanceof Map.Entry)
			{
				Map.Entry<?,?> entry = (Map.Entry<?,?>) o;
				Element e = writeValue(doc, entry.getValue());
				e.setAttribute("key", String.valueOf(entry.getKey()));
				elements.add(e);
			}
		}

		return elements;
	}

	private static Element writeValue(Document doc, Object o)
	{
		Element e;

		if(o instanceof ArrayList)
		{
			ArrayList<?> list = (ArrayList<?>) o;
			boolean isMap = !list.isEmpty();

			for(Object item : list)
			{
				isMap = isMap && item instanceof Map.Entry;
			}

			e = doc.createElement(isMap ? "map" : "list");

			for(Element item : isMap ? writeMap(doc, list) : writeList(doc, list))
			{
				e.appendChild(item);
			}

			return e;
		}

		if(o instanceof Number)
		{
			e = doc.createElement("number");
		}
		else if(o instanceof Boolean)
		{
			e = doc.createElement("bool");
		}
		else
		{
			e = doc.createElement("text");
		}

		e.setAttribute("value", o == null ? "" : String.valueOf(o));
		return e;
	}
}
