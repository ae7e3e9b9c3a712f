package callera.core.lib.io;

import static org.junit.Assert.assertEquals;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.lib.io.read.ActorTypeReader;

/**
 * List and map values as written for attributes and read back: numbers come back as Float,
 * null as empty text, nested lists and maps keep their form, and an empty list stays a list.
 */
public class GameAttributeWriterTest
{
	private static Object roundTrip(ArrayList<?> value, boolean map) throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element e = doc.createElement("list");
		for(Element item : map ? GameAttributeWriter.writeMap(doc, value) : GameAttributeWriter.writeList(doc, value))
			e.appendChild(item);
		return map ? ActorTypeReader.readMap(e) : ActorTypeReader.readList(e);
	}

	private static SimpleEntry<String, Object> entry(String k, Object v)
	{
		return new SimpleEntry<String, Object>(k, v);
	}

	@Test
	public void listAndMapValueForms() throws Exception
	{
		ArrayList<Object> nestedMap = new ArrayList<Object>(Arrays.asList(entry("k", 2.5f), entry("flag", false)));
		ArrayList<Object> list = new ArrayList<Object>(Arrays.asList(3, null, "a,b", new ArrayList<Object>(), nestedMap, new ArrayList<Object>(Arrays.asList(true, "x"))));
		List<Object> expected = Arrays.asList(3.0f, "", "a,b", new ArrayList<Object>(), nestedMap, Arrays.asList(true, "x"));
		assertEquals(expected, roundTrip(list, false));

		ArrayList<Object> map = new ArrayList<Object>(Arrays.asList(entry("", "empty key"), entry("inner", list), "not an entry"));
		assertEquals(Arrays.asList(entry("", "empty key"), entry("inner", expected)), roundTrip(map, true));
	}
}
