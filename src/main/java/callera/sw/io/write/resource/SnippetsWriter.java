package callera.sw.io.write.resource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.lib.Game;
import callera.core.lib.io.GameAttributeWriter;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.codebuilder.DesignModeCodeBuilder;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;

/**
 * Sources of behaviors: where they live, their attribute (variable) elements, and the Haxe class
 * of a design-mode behavior, generated from its blocks into .cache/behavior-hx/<Name>.hx.
 */
public final class SnippetsWriter
{
	private static final Logger log = Logger.getLogger(SnippetsWriter.class);

	/**
	 * Progress count of the behaviors written during a build.
	 */
	public static int counter;

	private SnippetsWriter()
	{
	}

	private static String simpleName(ISnippet s)
	{
		String c = s.getClassname();
		return c.substring(c.lastIndexOf('.') + 1);
	}

	/**
	 * snippets/<Name>.design for design mode, snippets/<Name>.hx for code mode and
	 * code/<Class>.hx for a free class.
	 */
	public static String getSourceLocation(Game game, ISnippet s)
	{
		if(s.isArbitrary())
		{
			return Locations.getGamePath(game, "code") + s.getClassname() + ".hx";
		}

		return Locations.getGamePath(game, "snippets") + simpleName(s) + (s.isDesignMode() ? ".design" : ".hx");
	}

	/**
	 * The saved design of a behavior; an empty design when it has none yet.
	 */
	public static InputStream getSourceAsStream(ISnippet s) throws IOException
	{
		File f = new File(getSourceLocation(Game.getGame(), s));

		if(!f.exists())
		{
			return new ByteArrayInputStream("<groups></groups>".getBytes(StandardCharsets.UTF_8));
		}

		return new FileInputStream(f);
	}

	/**
	 * Appends one element per attribute of the behavior (the tag is the attribute type), as
	 * Game.loadSnippet reads them.
	 */
	public static void writeVariables(ISnippet s, Document doc, Element parent)
	{
		for(IVariable v : new TreeMap<Integer, IVariable>(s.getVariables()).values())
		{
			Element e = doc.createElement(v.getType().getTag());
			e.setAttribute("id", String.valueOf(v.getID()));
			e.setAttribute("name", v.getName());
			e.setAttribute("fullname", v.getFullName());
			e.setAttribute("desc", v.getDescription());
			e.setAttribute("dropdown", v.getDropdown());
			e.setAttribute("default", v.getDefaultValue());
			e.setAttribute("hidden", String.valueOf(v.isHidden()));
			e.setAttribute("order", String.valueOf(v.getOrder()));

			if(v.getRealValue() instanceof ArrayList && (v.getType() == AttributeType.LIST || v.getType() == AttributeType.MAP))
			{
				ArrayList<?> value = (ArrayList<?>) v.getRealValue();
				for(Element child : v.getType() == AttributeType.LIST ? GameAttributeWriter.writeList(doc, value) : GameAttributeWriter.writeMap(doc, value))
				{
					e.appendChild(child);
				}
			}

			parent.appendChild(e);
		}
	}

	/**
	 * Generates the Haxe class of a design-mode behavior from its saved blocks (through the
	 * designer's code builder) and writes it to .cache/behavior-hx/<Name>.hx.
	 */
	public static void convert(ISnippet s, int snippetCount)
	{
		String name = simpleName(s);
		log.debug("Generating behavior " + name + " (" + counter + " of " + (snippetCount + 4) + ")");

		try
		{
			String code = new DesignModeCodeBuilder().writeSnippet(s, null);
			FileHelper.writeStringToFile(Locations.getGamePath(Game.getGame(), ".cache", "behavior-hx") + name + ".hx", code);
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			throw new UncheckedIOException(e);
		}
	}
}
