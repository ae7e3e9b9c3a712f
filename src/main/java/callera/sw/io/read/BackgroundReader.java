/*
 * Builds an EditableBackground from a "background" element, then applies the attributes every
 * resource shares through common.
 */
package callera.sw.io.read;

import java.util.HashMap;

import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.lib.Resource;
import callera.sw.data.EditableBackground;

/**
 * Reads what BackgroundWriter writes. Images are read later, by EditableBackground.loadImages.
 */
public class BackgroundReader extends ResourceReader
{
	public BackgroundReader()
	{
		super("background");
	}

	@Override
	public Resource read(Reference ref, String type, String name, Element e, HashMap<Integer, Integer> snippetMap)
	{
		// Missing width, height and atlasID become 0, and missing durations become one 100 ms
		// frame. Shared and online ID are set last by common.
		return common(new EditableBackground(ref, name, readString(e, "desc"), readInt(e, "width", 0), readInt(e, "height", 0), readBool(e, "repeats"), readDurations(e), readInt(e, "atlasID", 0), readBool(e, "readable")), e);
	}
}
