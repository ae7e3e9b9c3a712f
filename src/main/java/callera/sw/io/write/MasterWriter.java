/*
 * Every list is saved twice: as XML in the game folder and as an MBS index under .cache/mbs, with
 * entry filling one index slot and writeIndex serializing it. Resources, scenes, behaviors, custom
 * blocks and events are walked through TreeMap copies, so each file lists them in ascending ID
 * order. The steps run in a fixed order inside one try block. The first IOException or
 * RuntimeException ends the save at that step, so later files are not written, and the callback
 * receives false instead of true.
 */
package callera.sw.io.write;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeMap;

import mbs.io.MbsList;
import mbs.io.MbsWriter;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.engine.snippet.BehaviorEvent;
import callera.core.engine.snippet.ISnippet;
import callera.core.lib.AtlasResource;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.io.AbstractWriter;
import callera.core.lib.io.IOHelper;
import callera.core.lib.scene.SceneModel;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.app.doc.Workspace;
import callera.sw.data.CustomBlock;
import callera.sw.io.mbs.MbsEntry;
import callera.sw.io.mbs.MbsIndex;
import callera.sw.io.mbs.Typedefs;
import callera.sw.io.write.resource.SnippetsWriter;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;

/**
 * Saves the whole game: every open document with unsaved changes (its editor writes it, scenes
 * through SceneWriter), then game.xml, resources.xml with the files of changed resources, the
 * scene list, the behavior list and the MBS lists a build copies; once all is written, the files
 * of resources deleted since the last save go. Then it calls the callback with the outcome.
 */
public final class MasterWriter
{
	private static final Logger log = Logger.getLogger(MasterWriter.class);

	private MasterWriter()
	{
	}

	public static void save(Set<CalleraDoc> docs, Game game, Workspace workspace, AppCallback callback)
	{
		boolean ok = true;

		try
		{
			// The loop walks a copy of docs, so the set may change while documents are saved
			// without disturbing the iteration.
			for(CalleraDoc doc : new ArrayList<CalleraDoc>(docs))
			{
				// A new document is saved even when nothing in it has changed yet.
				if(doc.isDirty() || doc.isNew())
				{
					workspace.saveResourceToDisk(doc);

					// A later discard returns to what is saved now.
					if(!(doc.getResource() instanceof SceneModel) && !(doc.getResource() instanceof ISnippet))
					{
						workspace.resetWorkingCopy(doc.getResource());
					}
				}
			}

			GameFileWriter.write(false, false, game);

			// A kit's folder also holds kit.xml, which games made from the kit read.
			if(game.isKit())
			{
				KitFileWriter.write(game);
			}

			writeResources(game);
			writeScenes(game);
			writeSnippets(game);
			// Runs only once every list above has been written; if an earlier step throws, the
			// deleted resources' files stay on disk.
			workspace.removeDeletedResources();
			log.info("Saved game " + game.getName());
		}
		catch(IOException | RuntimeException e)
		{
			log.error("Could not save game " + game.getName(), e);
			ok = false;
		}

		// A null callback is allowed; the outcome is then only logged.
		if(callback != null)
		{
			callback.callWhenDone(ok);
		}
	}

	/**
	 * resources.xml: the default pack, then one element per resource from its writer, which
	 * also writes the files of resources marked must-write. Custom blocks are saved with their
	 * behavior.
	 */
	private static void writeResources(Game game) throws IOException
	{
		Document doc = FileHelper.newDocument();
		Element root = doc.createElement("resources");
		// The default pack element always comes first, before any resource element.
		Element pack = doc.createElement("pack");
		pack.setAttribute("id", "1");
		pack.setAttribute("name", "default");
		root.appendChild(pack);
		doc.appendChild(root);

		MbsWriter writer = new MbsWriter(Typedefs.instance, false);
		MbsIndex index = new MbsIndex(writer);
		index.allocateNew();
		ArrayList<Resource> resources = new ArrayList<Resource>();

		for(Resource r : new TreeMap<Integer, Resource>(toMap(game)).values())
		{
			// Custom blocks are skipped here; writeSnippets writes them inside each behavior's
			// blocks element.
			if(r instanceof CustomBlock)
			{
				continue;
			}

			Element e = IOHelper.write(r, doc);
			// A null element means the writer produced nothing for this resource. Such resources
			// are left out of both the XML and the MBS index, so the two list the same resources
			// in the same order.
			if(e != null)
			{
				root.appendChild(e);
				resources.add(r);
			}
		}

		FileHelper.writeXMLToFile(doc, new File(Locations.getGameLocation(game) + "resources.xml"));

		MbsList<MbsEntry> list = index.createEntries(resources.size());
		for(Resource r : resources)
		{
			AbstractWriter w = IOHelper.getWriter(r);
			// Resources that are not AtlasResource get atlas ID -1; the classname and extra fields
			// stay empty.
			entry(list, r.getID(), w.getTag(), r.getName(), "", r instanceof AtlasResource ? ((AtlasResource) r).getAtlasID() : -1, "");
		}
		writeIndex(writer, index, Locations.getGamePath(game, ".cache", "mbs", "resources") + "data.mbs");
	}

	private static TreeMap<Integer, Resource> toMap(Game game)
	{
		// If two resources share an ID, the later one replaces the earlier in the map and only it
		// is saved.
		TreeMap<Integer, Resource> map = new TreeMap<Integer, Resource>();
		for(Resource r : game.getResources().getResources())
		{
			map.put(r.getID(), r);
		}
		return map;
	}

	/**
	 * scenes/scenes.xml, the list Game reads when it opens, and its MBS twin.
	 */
	private static void writeScenes(Game game) throws IOException
	{
		Document doc = FileHelper.newDocument();
		Element root = doc.createElement("scenes");
		doc.appendChild(root);

		MbsWriter writer = new MbsWriter(Typedefs.instance, false);
		MbsIndex index = new MbsIndex(writer);
		index.allocateNew();
		MbsList<MbsEntry> list = index.createEntries(game.getScenes().size());

		for(SceneModel s : new TreeMap<Integer, SceneModel>(game.getSceneMap()).values())
		{
			Element e = doc.createElement("scene");
			e.setAttribute("id", String.valueOf(s.getID()));
			e.setAttribute("name", s.getName());
			// Every scene gets the game's current format version, not a value stored with the
			// scene.
			e.setAttribute("format", game.getFormatVersion().toString());
			e.setAttribute("desc", s.getDescription());
			root.appendChild(e);
			entry(list, s.getID(), "scene", s.getName(), "", -1, "");
		}

		FileHelper.writeXMLToFile(doc, new File(Locations.getGamePath(game, "scenes") + "scenes.xml"));
		writeIndex(writer, index, Locations.getGamePath(game, ".cache", "mbs", "scenes") + "scenes.mbs");
	}

	/**
	 * The behavior list (Locations.SNIPPETS_LIST) as Game.loadSnippet reads it, and its MBS twin.
	 */
	private static void writeSnippets(Game game) throws IOException
	{
		Document doc = FileHelper.newDocument();
		Element root = doc.createElement("snippets");
		doc.appendChild(root);

		MbsWriter writer = new MbsWriter(Typedefs.instance, false);
		MbsIndex index = new MbsIndex(writer);
		index.allocateNew();
		MbsList<MbsEntry> list = index.createEntries(game.getSnippetList().size());

		for(ISnippet s : new TreeMap<Integer, ISnippet>(game.getSnippetList()).values())
		{
			Element e = doc.createElement("snippet");
			e.setAttribute("id", String.valueOf(s.getID()));
			e.setAttribute("name", s.getName());
			e.setAttribute("class", s.getClassname());
			e.setAttribute("drawOrder", String.valueOf(s.getDrawOrder()));
			e.setAttribute("description", s.getDescription());
			// The type is the enum constant's name in lower case, the same string used as the
			// index entry's kind.
			e.setAttribute("type", s.getType().name().toLowerCase());
			e.setAttribute("package", s.getPackageName());
			e.setAttribute("category", String.valueOf(s.getCategory()));
			e.setAttribute("design", String.valueOf(s.isDesignMode()));
			e.setAttribute("arbitrary", String.valueOf(s.isArbitrary()));
			e.setAttribute("attachedevent", String.valueOf(s.isAttachedEvent()));
			e.setAttribute("shared", String.valueOf(s.isShared()));
			e.setAttribute("oid", String.valueOf(s.getOnlineID()));

			Element blocks = doc.createElement("blocks");
			for(CustomBlock cb : new TreeMap<Integer, CustomBlock>(s.getCustomBlocks()).values())
			{
				Element b = IOHelper.write(cb, doc);
				if(b != null)
				{
					blocks.appendChild(b);
				}
			}
			e.appendChild(blocks);

			Element events = doc.createElement("events");
			for(BehaviorEvent ev : new TreeMap<Integer, BehaviorEvent>(s.getEvents()).values())
			{
				Element evE = doc.createElement("event");
				evE.setAttribute("id", String.valueOf(ev.getID()));
				evE.setAttribute("order", String.valueOf(ev.getOrder()));
				evE.setAttribute("name", ev.getName());
				evE.setAttribute("displayName", ev.getDisplayName());
				evE.setAttribute("repeats", String.valueOf(ev.isRepeats()));
				evE.setAttribute("enabled", String.valueOf(ev.isEnabled()));
				events.appendChild(evE);
			}
			e.appendChild(events);

			// Variables are appended after blocks and events, so the snippet element's children
			// come in that order.
			SnippetsWriter.writeVariables(s, doc, e);
			root.appendChild(e);

			// The extra field checks arbitrary before design: a behavior that is both arbitrary
			// and design mode is listed as class, and one that is neither is listed as code.
			entry(list, s.getID(), s.getType().name().toLowerCase(), s.getName(), s.getClassname(), -1, s.isArbitrary() ? "class" : s.isDesignMode() ? "design" : "code");
		}

		// A backup of the current list is made before it is overwritten.
		FileHelper.createBackup(Locations.getGameLocation(game) + Locations.SNIPPETS_LIST);
		FileHelper.writeXMLToFile(doc, new File(Locations.getGameLocation(game) + Locations.SNIPPETS_LIST));
		writeIndex(writer, index, Locations.getGamePath(game, ".cache", "mbs", "snippets") + "list.mbs");
	}

	/**
	 * Fills the next free slot of a list sized beforehand; each call takes exactly one slot.
	 */
	private static void entry(MbsList<MbsEntry> list, int id, String kind, String name, String classname, int atlasID, String extra)
	{
		MbsEntry e = list.getNextObject();
		e.setId(id);
		e.setKind(kind);
		e.setName(name);
		e.setClassname(classname);
		e.setAtlasID(atlasID);
		e.setExtra(extra);
	}

	private static void writeIndex(MbsWriter writer, MbsIndex index, String path)
	{
		// The parent folders under .cache/mbs may not exist yet, so they are created first; the
		// writer then gets its root, is prepared and writes, in that order.
		new File(path).getParentFile().mkdirs();
		writer.setRoot(index);
		writer.prepareForOutput();
		writer.writeToFile(new File(path));
	}
}
