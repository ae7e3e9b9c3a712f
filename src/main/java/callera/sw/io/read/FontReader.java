/*
 * Builds an EditableFont from a "font" element, then applies the shared resource attributes
 * through common.
 */
package callera.sw.io.read;

import java.awt.Color;
import java.util.HashMap;

import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.lib.Resource;
import callera.sw.data.EditableFont;

/**
 * Reads what FontWriter writes.
 */
public class FontReader extends ResourceReader
{
	public FontReader()
	{
		super("font");
	}

	@Override
	public Resource read(Reference ref, String type, String name, Element e, HashMap<Integer, Integer> snippetMap)
	{
		// Defaults for missing attributes: size 12, colour black, atlasID 0, and false for the
		// bold, italic and prerendered flags.
		return common(new EditableFont(ref, name, readString(e, "desc"), readString(e, "file"), readString(e, "family"), readInt(e, "size", 12), readBool(e, "bold"), readBool(e, "italic"),
			readIntColor(e, "color", Color.BLACK), readString(e, "alphabet"), readBool(e, "prerendered"), readInt(e, "atlasID", 0)), e);
	}
}
