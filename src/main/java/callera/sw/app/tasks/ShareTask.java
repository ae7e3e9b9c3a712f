/*
 * Builds one zip for a resource: an XML document chosen by the resource's kind, plus any files it
 * uses. The zip goes into the share folder under the Forge directory. Unless transferringFile is
 * set, the zip is then posted with its metadata and the online IDs of its dependencies, and the
 * returned ID is stored on the resource and in onlineID. CompositeShareTask calls doInBackground
 * directly, after setDependencies, and reads getFileToTransfer and getOnlineID afterwards. Any
 * exception ends the run with null.
 */
package callera.sw.app.tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pulpcore.net.Upload;

import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.GraphicResource;
import callera.core.lib.Pack;
import callera.core.lib.Resource;
import callera.core.lib.ResourceTypes;
import callera.core.lib.io.IOHelper;
import callera.sw.io.write.resource.SnippetsWriter;
import callera.sw.util.Addresses;
import callera.sw.util.Locations;

/**
 * Packs one resource in the Forge's format (a zip holding <id>.xml and the resource's files, as
 * ForgeDownloader reads it) and, unless the zip is only wanted as a file, uploads it to the Forge
 * (Addresses.getForgeUploadURL). The Forge answers "id=<online ID>", which the resource keeps.
 */
public class ShareTask extends CalleraWorker
{
	private static final Logger log = Logger.getLogger(ShareTask.class);

	private final AbstractResource r;
	private final boolean isDependency;
	private final String name;
	private final String description;
	private final String tags;
	/**
	 * Sent as is; CompositeShareTask passes -1.
	 */
	private final int parentOnlineID;
	private final boolean isPrivate;
	private final boolean transferringFile;
	/**
	 * When left empty, the dependencies field is sent as an empty string.
	 */
	private List<Integer> dependencies = new ArrayList<Integer>();
	private File zip;
	/**
	 * Stays -1 until an upload succeeds, so it remains -1 when only the file is wanted.
	 */
	private int onlineID = -1;

	public ShareTask(AbstractResource r, boolean isDependency, String name, String description, String tags, int parentOnlineID, boolean isPrivate, boolean transferringFile)
	{
		this.r = r;
		this.isDependency = isDependency;
		// Null arguments fall back to the resource's own values. A null description becomes the
		// text "null", and null tags become "".
		this.name = name == null ? r.getName() : name;
		this.description = description == null ? String.valueOf(r.getDescription()) : description;
		this.tags = tags == null ? "" : tags;
		this.parentOnlineID = parentOnlineID;
		this.isPrivate = isPrivate;
		this.transferringFile = transferringFile;
	}

	/**
	 * Online IDs of what this resource needs (set before running).
	 */
	void setDependencies(List<Integer> dependencies)
	{
		this.dependencies = dependencies;
	}

	public File getFileToTransfer()
	{
		return zip;
	}

	public int getOnlineID()
	{
		return onlineID;
	}

	@Override
	public Integer doInBackground()
	{
		try
		{
			// The zip is written even when uploading, since the upload sends its bytes.
			zip = writeZip();

			// When only the file is wanted, the caller collects it through getFileToTransfer.
			if(!transferringFile)
			{
				upload();
			}

			return 0;
		}
		catch(Exception e)
		{
			log.error("Sharing " + r.getName() + " failed: " + e.getMessage(), e);
			return null;
		}
	}

	private File writeZip() throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		List<File> files = new ArrayList<File>();
		Element root;

		// Actors get a wrapper root holding both the actor's XML and its sprite's XML, plus the
		// sprite's files.
		if(r instanceof IActorType)
		{
			IActorType actor = (IActorType) r;
			root = doc.createElement("root");
			root.appendChild(IOHelper.write(actor, doc));
			root.appendChild(IOHelper.write(actor.getSprite(), doc));
			files.addAll(actor.getSprite().listFiles());
		}
		else if(r instanceof ISnippet)
		{
			// Snippet data is written as attributes. Its source file and its icon, named by
			// snippet ID, are added as files.
			ISnippet s = (ISnippet) r;
			root = doc.createElement("snippet");
			root.setAttribute("id", "" + s.getID());
			root.setAttribute("name", s.getName());
			root.setAttribute("class", s.getClassname());
			root.setAttribute("description", String.valueOf(s.getDescription()));
			root.setAttribute("type", s.getType().name().toLowerCase());
			root.setAttribute("package", String.valueOf(s.getPackageName()));
			root.setAttribute("category", "" + s.getCategory());
			root.setAttribute("drawOrder", "" + s.getDrawOrder());
			root.setAttribute("design", "" + s.isDesignMode());
			root.setAttribute("arbitrary", "" + s.isArbitrary());
			root.setAttribute("shared", "" + s.isShared());
			root.setAttribute("oid", "" + s.getOnlineID());
			SnippetsWriter.writeVariables(s, doc, root);
			files.add(new File(SnippetsWriter.getSourceLocation(Game.getGame(), s)));
			files.add(new File(Locations.getGamePath(Game.getGame(), "snippets") + s.getID() + ".png"));
		}
		else if(r instanceof Pack)
		{
			// Packs hold only XML; member IDs are joined with commas, e.g. [3, 7] becomes "3,7".
			Pack p = (Pack) r;
			root = doc.createElement("pack");
			root.setAttribute("id", "" + p.getID());
			root.setAttribute("name", p.getName());
			root.setAttribute("desc", String.valueOf(p.getDescription()));
			root.setAttribute("resources", StringUtils.join(p.getResourceList(), ","));
			root.setAttribute("snippets", StringUtils.join(p.getSnippetList(), ","));
			root.setAttribute("oid", "" + p.getOnlineID());
		}
		else
		{
			// Any other resource must be a Resource; its own XML element becomes the document
			// root.
			root = IOHelper.write((Resource) r, doc);

			if(r instanceof GraphicResource)
			{
				files.addAll(((GraphicResource) r).listFiles());
			}
			else if(r instanceof ISoundClip)
			{
				// One file is added per sound format; a format with no file is skipped when the
				// zip is written.
				for(ISoundClip.SoundFormat f : ISoundClip.SoundFormat.values())
				{
					files.add(((ISoundClip) r).getFile(f));
				}
			}
		}

		doc.appendChild(root);
		File dir = new File(Locations.getForgeDirectory(), "share");
		dir.mkdirs();
		// The name is the resource type plus its ID, so sharing the same resource again overwrites
		// the earlier zip.
		File out = new File(dir, ResourceTypes.typeOf(r) + "-" + r.getID() + ".zip");

		try(ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out)))
		{
			// The XML entry always comes first and is named by the resource ID, e.g. "12.xml".
			zos.putNextEntry(new ZipEntry(r.getID() + ".xml"));
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(doc), new StreamResult(zos));
			zos.closeEntry();

			for(File f : files)
			{
				// Null or missing files are skipped instead of failing the share.
				if(f != null && f.isFile())
				{
					// Entries use bare file names. Two files with the same name make putNextEntry
					// throw, which fails the share.
					zos.putNextEntry(new ZipEntry(f.getName()));
					zos.write(FileUtils.readFileToByteArray(f));
					zos.closeEntry();
				}
			}
		}

		return out;
	}

	private void upload() throws IOException
	{
		Upload u = Addresses.createForgeRequest(Addresses.getForgeUploadURL());
		u.addField("type", String.valueOf(ResourceTypes.typeOf(r)));
		u.addField("name", name);
		u.addField("description", description);
		u.addField("tags", tags);
		u.addField("dependency", "" + isDependency);
		u.addField("parent", "" + parentOnlineID);
		u.addField("private", "" + isPrivate);
		u.addField("dependencies", StringUtils.join(dependencies, ","));
		u.addFile("file", zip.getName(), "application/zip", FileUtils.readFileToByteArray(zip));
		u.sendNow();

		// A null response becomes "null" and fails the check below.
		String answer = String.valueOf(u.getResponse()).trim();

		if(!answer.startsWith("id="))
		{
			throw new IOException("The Forge refused the upload: " + answer);
		}

		// For example, "id=4521" yields 4521. A non-numeric ID throws, and doInBackground's catch
		// turns that into failure.
		onlineID = Integer.parseInt(answer.substring(3).trim());

		// The ID is stored on the resource according to its kind; a resource of none of these
		// kinds keeps it only in onlineID.
		if(r instanceof Resource)
		{
			((Resource) r).setOnlineID(onlineID);
		}
		else if(r instanceof ISnippet)
		{
			((ISnippet) r).setOnlineID(onlineID);
		}
		else if(r instanceof Pack)
		{
			((Pack) r).setOnlineID(onlineID);
		}

		log.info("Shared " + r.getName() + " as Forge item " + onlineID);
	}
}
