package callera.sw.io.write;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.lib.Game;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;

/**
 * Writes kit.xml, which marks a game folder as a kit: one <p name value/> per kit property.
 * A game made from the kit takes these entries into its game.xml props.
 */
public final class KitFileWriter
{
	private static final Logger log = Logger.getLogger(KitFileWriter.class);

	private KitFileWriter()
	{
	}

	public static void write(Game game)
	{
		try
		{
			Document document = FileHelper.newDocument();
			Element root = document.createElement("kit");
			root.setAttribute("name", game.getName());

			for(Map.Entry<String, ?> e : game.getKitProperties().entrySet())
			{
				Element p = document.createElement("p");
				p.setAttribute("name", e.getKey());
				p.setAttribute("value", Objects.toString(e.getValue(), ""));
				root.appendChild(p);
			}

			document.appendChild(root);
			FileHelper.writeXMLToFile(document, new File(Locations.getGameLocation(game) + "kit.xml"));
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			throw new UncheckedIOException(e);
		}
	}
}
