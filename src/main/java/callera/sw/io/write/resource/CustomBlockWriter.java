package callera.sw.io.write.resource;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.lib.Resource;
import callera.sw.data.CustomBlock;
import callera.sw.editors.snippet.designer.Definition;

/**
 * <customblock id name desc msg global type return gui code> with one <field type name/> per
 * blank of its spec; written inside its behavior's <blocks>.
 */
public class CustomBlockWriter extends ResourceWriter
{
	public CustomBlockWriter()
	{
		super("customblock", CustomBlock.class);
	}

	@Override
	public Element write(Resource r, Document doc) throws IOException
	{
		CustomBlock cb = (CustomBlock) r;
		Element e = begin(cb, doc);
		e.setAttribute("msg", cb.getMessageName());
		e.setAttribute("global", String.valueOf(cb.isGlobal()));

		Definition d = cb.getSpec();
		if(d != null)
		{
			e.setAttribute("type", d.type.name());
			e.setAttribute("return", d.getReturnType().getTag());
			e.setAttribute("gui", d.guiTemplate);
			e.setAttribute("code", d.code);

			for(int i = 0; i < d.fields.length; i++)
			{
				Element f = doc.createElement("field");
				f.setAttribute("type", d.fields[i].getTag());
				f.setAttribute("name", i < d.fieldNames.length ? d.fieldNames[i] : "");
				e.appendChild(f);
			}
		}

		return e;
	}
}
