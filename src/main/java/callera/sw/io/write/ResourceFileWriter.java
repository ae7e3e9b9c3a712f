/*
 * Writes a resources.xml for the game whose root "resources" holds one "pack" element with id 1
 * and name "default". An IOException is logged and not rethrown, so callers get no failure signal.
 */
package callera.sw.io.write;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.lib.Game;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;

public final class ResourceFileWriter
{
	private ResourceFileWriter()
	{
		
	}
	
	private static final Logger log = Logger.getLogger(ResourceFileWriter.class);

	public static void write(Game game)
	{
		try
		{
			Document document = FileHelper.newDocument();
			Element root = document.createElement("resources");
			
			Element pack = document.createElement("pack");
			pack.setAttribute("id", "1");
			pack.setAttribute("name", "default");
			
			root.appendChild(pack);
			document.appendChild(root);
			
			// The file name is appended directly to the game location string, so that location
			// must already end with a separator.
			File loc = new File(Locations.getGameLocation(game) + "resources.xml");
			FileHelper.writeXMLToFile(document, loc);
		}
		catch(final IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}
}
