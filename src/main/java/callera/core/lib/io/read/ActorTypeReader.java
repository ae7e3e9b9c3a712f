package callera.core.lib.io.read;

import java.awt.Color;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.io.AbstractReader;
import callera.core.lib.io.IOHelper;
import callera.sw.editors.snippet.designer.AttributeType;

/**
 * Reads an actor type:
 * &lt;actor id name desc sprite group atlasID eventsnippetid shared oid&gt; with a snippets child in
 * the scene header's form (s id=behavior ID, enabled; prop id, list 0|1|2, val). Also reads list
 * and map values as GameAttributeWriter writes them.
 */
public class ActorTypeReader extends AbstractReader
{
	private static final Logger log = Logger.getLogger(ActorTypeReader.class);

	public ActorTypeReader()
	{
		super("actor");
	}

	@Override
	public Resource read(Reference ref, String type, String name, Element e, HashMap<Integer,Integer> snippetMap)
	{
		IActorType a = new IActorType(ref, name, readString(e, "desc"), readInt(e, "sprite", -1), readInt(e, "group", 3), readInt(e, "atlasID", 0), readInt(e, "eventsnippetid", -1));
		a.setShared(readBool(e, "shared"));
		a.setOnlineID(readInt(e, "oid", -1));

		for(Element child : IOHelper.children(e))
		{
			if(child.getTagName().equals("snippets"))
			{
				a.getSnippets().putAll(readSnippets(child, snippetMap));
			}
		}

		return a;
	}

	/**
	 * Reads a snippets element into instances keyed by behavior ID (mapped through snippetMap when
	 * it has the ID). Behaviors the game lacks are skipped.
	 */
	public static HashMap<Integer,SnippetInstance> readSnippets(Element snippets, HashMap<Integer,Integer> snippetMap)
	{
		HashMap<Integer,SnippetInstance> map = new HashMap<Integer,SnippetInstance>();

		for(Element s : IOHelper.children(snippets))
		{
			int ID = readInt(s, "id", -1);

			if(snippetMap != null && snippetMap.containsKey(ID))
			{
				ID = snippetMap.get(ID);
			}

			ISnippet snippet = Game.getGame() == null ? null : Game.getGame().getSnippetList().get(ID);

			if(snippet == null)
			{
				log.warn("Skipping instance of missing behavior " + ID);
				continue;
			}

			SnippetInstance inst = new SnippetInstance(snippet, readBool(s, "enabled", true));

			for(Element prop : IOHelper.children(s))
			{
				int propID = readInt(prop, "id", -1);
				String list = readString(prop, "list", "0");

				if(list.equals("1"))
				{
					inst.getValues().put(propID, readList(prop));
				}
				else if(list.equals("2"))
				{
					inst.getValues().put(propID, readMap(prop));
				}
				else
				{
					IVariable var = snippet.getVariables().get(propID);
					inst.getValues().put(propID, parseValue(var == null ? null : var.getType(), readString(prop, "val")));
				}
			}

			map.put(ID, inst);
		}

		return map;
	}

	/**
	 * A plain value as written: numbers as Float, booleans as Boolean, colors "r,g,b,a" as Color,
	 * everything else as text.
	 */
	public static Object parseValue(AttributeType type, String val)
	{
		try
		{
			if(type == AttributeType.NUMBER)
			{
				return Float.valueOf(val);
			}
			else if(type == AttributeType.INT)
			{
				return Integer.valueOf(val);
			}
			else if(type == AttributeType.BOOLEAN)
			{
				return Boolean.valueOf(val);
			}
			else if(type == AttributeType.COLOR)
			{
				String[] c = val.split(",");

				if(c.length >= 3)
				{
					return new Color(Integer.parseInt(c[0].trim()), Integer.parseInt(c[1].trim()), Integer.parseInt(c[2].trim()), c.length > 3 ? Integer.parseInt(c[3].trim()) : 255);
				}
			}
		}
		catch(NumberFormatException ex)
		{
			log.warn("Unreadable " + type + " value: " + val);
		}

		return val;
	}

	/**
	 * The value elements under e as a list.
	 */
	public static Object readList(Element e)
	{
		ArrayList<Object> list = new ArrayList<Object>();

		for(Element item : IOHelper.children(e))
		{
			list.add(readValue(item));
		}

		return list;
	}

	/**
	 * The value elements under e as a map: an ArrayList of Map.Entry by their "key" attributes.
	 */
	public static Object readMap(Element e)
	{
		ArrayList<Object> map = new ArrayList<Object>();

		for(Element item : IOHelper.children(e))
		{
			map.add(new AbstractMap.SimpleEntry<String,Object>(readString(item, "key"), readValue(item)));
		}

		return map;
	}

	private static Object readValue(Element item)
	{
		String tag = item.getTagName();

		if(tag.equals("list"))
		{
			return readList(item);
		}
		else if(tag.equals("map"))
		{
			return readMap(item);
		}
		else if(tag.equals("number"))
		{
			return readFloat(item, "value", 0);
		}
		else if(tag.equals("bool"))
		{
			return readBool(item, "value");
		}

		return readString(item, "value");
	}
}
