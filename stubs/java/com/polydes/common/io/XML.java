// Stand-in for com.polydes.common.io.XML (the Polydes common library, served by no registry): DOM helpers.
package com.polydes.common.io;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XML
{
	/** The element children of e, in document order. */
	public static List<Element> children(Element e)
	{
		List<Element> list = new ArrayList<Element>();
		for(Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if(n instanceof Element)
				list.add((Element) n);
		return list;
	}
}
