/*
 * Turns a "customblock" element into a CustomBlock that wraps a block Definition. Return type and
 * block kind are parsed with fallbacks. Each child element becomes one typed, named field of the
 * block, in document order.
 */
package callera.sw.io.read;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.lib.Resource;
import callera.core.lib.io.IOHelper;
import callera.sw.data.CustomBlock;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.Definition;

/**
 * Reads what CustomBlockWriter writes. The spec's tag is "custom-<ID>" for the given reference.
 */
public class CustomBlockReader extends ResourceReader
{
	public CustomBlockReader()
	{
		super("customblock");
	}

	@Override
	public Resource read(Reference ref, String type, String name, Element e, HashMap<Integer, Integer> snippetMap)
	{
		// With no "return" attribute the tag is "void"; a tag fromTag does not know gives null,
		// replaced by VOID below.
		AttributeType returnType = AttributeType.fromTag(readString(e, "return", "void"));
		Definition.Type blockType = Definition.Type.NORMAL;
		try
		{
			// valueOf throws IllegalArgumentException for any name that is not exactly a constant,
			// including a case mismatch, which leaves NORMAL.
			blockType = Definition.Type.valueOf(readString(e, "type", "NORMAL"));
		}
		catch(IllegalArgumentException ex)
		{
			//Unknown kind: a normal block
		}

		// The spec tag comes from the reference ID, so block 7 becomes "custom-7".
		Definition d = new Definition("custom-" + ref.getID(), blockType, returnType == null ? AttributeType.VOID : returnType);
		d.customBlockID = ref.getID();
		d.category = Definition.Category.CUSTOM;
		d.guiTemplate = readString(e, "gui");
		d.code = readString(e, "code");

		// fields and fieldNames are parallel arrays of the same length, indexed by the child's
		// position.
		List<Element> fields = IOHelper.children(e);
		d.fields = new AttributeType[fields.size()];
		d.fieldNames = new String[fields.size()];
		for(int i = 0; i < fields.size(); i++)
		{
			AttributeType t = AttributeType.fromTag(readString(fields.get(i), "type"));
			// A field with an unknown type tag falls back to TEXT.
			d.fields[i] = t == null ? AttributeType.TEXT : t;
			d.fieldNames[i] = readString(fields.get(i), "name");
		}

		return common(new CustomBlock(ref, name, readString(e, "desc"), readString(e, "msg"), readBool(e, "global"), d), e);
	}
}
