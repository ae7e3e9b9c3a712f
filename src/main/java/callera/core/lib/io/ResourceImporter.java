package callera.core.lib.io;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.Pack;
import callera.core.lib.Resource;
import callera.core.lib.ResourceTypes;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.app.notice.CreateEvent;
import callera.sw.data.EditableSprite;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.gfx.ImageUtil;

/**
 * Exports resources and packs as PNG images that carry the resource data (base64 XML in the PNG
 * text metadata), and imports them back into the open game. The XML root has "type" (the page tag,
 * or "pack") and "name"; each item child holds one resource element as its writer writes it plus
 * its files (file: suffix after the ID, data in base64).
 */
public final class ResourceImporter
{
	private static final Logger log = Logger.getLogger(ResourceImporter.class);

	public static void exportResource(AbstractResource r, File file)
	{
		try
		{
			Document doc = FileHelper.newDocument();
			Element root = doc.createElement("resource");
			doc.appendChild(root);
			root.setAttribute("name", r.getName());
			BufferedImage img = null;

			if(r instanceof Pack)
			{
				Pack p = (Pack) r;
				root.setAttribute("type", "pack");
				root.setAttribute("desc", p.getDescription());
				root.setAttribute("oid", String.valueOf(p.getOnlineID()));

				for(int ID : p.getResourceList())
				{
					Resource res = Game.getGame().getResource(ID);

					if(res != null)
					{
						addItem(doc, root, res);
					}
				}

				if(p.getIcon() != null)
				{
					img = ImageUtil.getBufferedImageNoFallback(p.getIcon());
				}
			}
			else if(r instanceof Resource)
			{
				root.setAttribute("type", ResourceTypes.typeOf(r).getId());
				addItem(doc, root, (Resource) r);

				if(r instanceof IActorType && ((IActorType) r).getSprite() != null)
				{
					addItem(doc, root, ((IActorType) r).getSprite());
				}

				img = ((Resource) r).generateThumbnail();
			}
			else
			{
				log.warn("Only resources and packs can be exported: " + r);
				return;
			}

			if(img == null)
			{
				img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
			}

			ImageUtil.writePNGWithMetadata(img, file.getAbsolutePath(), FileHelper.writeXMLToBase64String(doc));
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}

	private static void addItem(Document doc, Element root, Resource r) throws IOException
	{
		Element data = IOHelper.write(r, doc);

		if(data == null)
		{
			return;
		}

		Element item = doc.createElement("item");
		item.appendChild(data);

		File[] files = new File(Locations.getCurrentGameLocation() + "resources").listFiles();
		String prefix = String.valueOf(r.getID());

		for(File f : files == null ? new File[0] : files)
		{
			String n = f.getName();

			if(n.startsWith(prefix) && n.length() > prefix.length() && ".-@".indexOf(n.charAt(prefix.length())) != -1)
			{
				Element file = doc.createElement("file");
				file.setAttribute("suffix", n.substring(prefix.length()));
				file.setAttribute("data", Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(f)));
				item.appendChild(file);
			}
		}

		root.appendChild(item);
	}

	/**
	 * Adds the resources of an exported item set to the open game under new IDs and names not yet
	 * taken (an actor is pointed at its imported sprite) and returns them; the first is the
	 * exported resource.
	 */
	public static ArrayList<Resource> importResources(Element root)
	{
		Game game = Game.getGame();
		ArrayList<Resource> result = new ArrayList<Resource>();
		HashMap<Integer,Integer> idMap = new HashMap<Integer,Integer>();
		HashSet<String> taken = new HashSet<String>();

		for(Resource r : game.getResources().getResources())
		{
			taken.add(r.getName());
		}

		for(SceneModel s : game.getScenes())
		{
			taken.add(s.getName());
		}

		for(ISnippet s : game.getSnippets())
		{
			taken.add(s.getName());
		}

		for(Element item : IOHelper.children(root))
		{
			Element data = null;
			int newID = game.getNextResourceID();
			boolean filesWritten = true;

			for(Element child : IOHelper.children(item))
			{
				if(child.getTagName().equals("file"))
				{
					try
					{
						String suffix = child.getAttribute("suffix");

						if(suffix.contains("/") || suffix.contains("\\"))
						{
							throw new IOException("Invalid file suffix: " + suffix);
						}

						FileUtils.writeByteArrayToFile(new File(Locations.getCurrentGameLocation() + "resources" + File.separator + newID + suffix), Base64.getDecoder().decode(child.getAttribute("data")));
					}
					catch(IOException e)
					{
						log.error(e.getMessage(), e);
						filesWritten = false;
					}
				}
				else
				{
					data = child;
				}
			}

			if(data == null || !filesWritten)
			{
				continue;
			}

			// A name the game already has gets a number, as SW.handleDrop names dropped files.
			String originalName = AbstractReader.readString(data, "name");
			String name = originalName;

			for(int counter = 0; taken.contains(name); counter++)
			{
				name = originalName + " " + counter;
			}

			idMap.put(AbstractReader.readInt(data, "id", -1), newID);
			Resource r = IOHelper.read(Reference.createReference(newID), data.getTagName(), name, data);

			if(r == null)
			{
				continue;
			}

			r.setOnlineID(-1);
			r.markAsLoaded();
			game.addResource(r);
			result.add(r);
		}

		// Each actor still holds its sprite's exported ID; it is pointed at that sprite's new one.
		for(Resource r : result)
		{
			if(r instanceof IActorType)
			{
				IActorType actor = (IActorType) r;
				Resource sprite = game.getResource(idMap.getOrDefault(actor.getSpriteID(), -1));

				if(sprite instanceof EditableSprite)
				{
					actor.setSprite((EditableSprite) sprite);
				}
			}
		}

		return result;
	}

	/**
	 * Imports an exported resource (with an actor's sprite) into the open game and announces it;
	 * returns the exported resource, or null when nothing could be read.
	 */
	public AbstractResource importResource(Element root)
	{
		ArrayList<Resource> resources = importResources(root);

		for(Resource r : resources)
		{
			SW.get().getWorkspace().broadcastEvent(new CreateEvent(r));
		}

		return resources.isEmpty() ? null : resources.get(0);
	}

	/**
	 * Imports an exported pack: its resources under new IDs, and the pack itself under the next
	 * pack ID.
	 */
	public void importPack(Element root)
	{
		Game game = Game.getGame();
		ArrayList<Resource> resources = importResources(root);

		Pack p = new Pack(AbstractReader.readString(root, "name"), AbstractReader.readString(root, "desc"), game.getNextPackID(), new int[0], new int[0], -1);

		for(Resource r : resources)
		{
			p.addResource(r.getID());
		}

		game.addResourcePack(p);

		SW.get().getApp().getGameCenter().addPack(p);
		SW.get().getApp().getGameCenter().refreshPackPages();
		SW.get().getApp().getGameCenter().refreshCounts();
	}
}
