package callera.sw.ext.net;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import misc.Version;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.sw.Launcher;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.ext.ExtensionDependency;
import callera.sw.ext.ExtensionManifest;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.NotifierHashMap;
import callera.sw.util.ProgressBar;
import callera.sw.util.dg.MessageDialog;

/**
 * A repository of extensions at a base address. It serves
 * <ul>
 * <li>repository.xml: &lt;repository&gt; with one &lt;extension type="toolset|engine" id name author
 * website category="extension|java_library"&gt; each, holding &lt;description&gt; and
 * &lt;version number minimum&gt; elements (minimum: the lowest program version it runs on),
 * each with &lt;dependency&gt;type:id:version&lt;/dependency&gt; children;</li>
 * <li>&lt;type&gt;/&lt;id&gt;/icon.png (optional) and &lt;type&gt;/&lt;id&gt;/&lt;version&gt;.zip.</li>
 * </ul>
 * The listing is cached in the extensions folder, so it is known before the network answers.
 * Only versions this program can run are kept.
 */
public final class ExtensionRepository
{
	private static final Logger log = Logger.getLogger(ExtensionRepository.class);

	public final String url;
	private final ExtensionRepositoryManager manager;
	private final Map<ExtensionType, NotifierHashMap<String, NetExtension>> extensions = new EnumMap<ExtensionType, NotifierHashMap<String, NetExtension>>(ExtensionType.class);

	ExtensionRepository(String url, ExtensionRepositoryManager manager)
	{
		this.url = url.endsWith("/") ? url : url + "/";
		this.manager = manager;

		for(ExtensionType t : ExtensionType.values())
		{
			NotifierHashMap<String, NetExtension> map = new NotifierHashMap<String, NetExtension>();
			map.addListener(e -> manager.fireMapChanged(e));
			extensions.put(t, map);
		}
	}

	public Map<String, NetExtension> getExtensions(ExtensionType type)
	{
		return extensions.get(type);
	}

	public NetExtension getExtension(ExtensionDependency dep)
	{
		return extensions.get(dep.type.toExtensionType()).get(dep.id);
	}

	/**
	 * The highest version that runs on this program (only such versions are kept).
	 */
	public Version getLatestVersionForThisBuild(NetExtension ext)
	{
		return ext.getLatestVersion();
	}

	/**
	 * A local (file:) repository is read once and needs no refresh.
	 */
	public boolean usesPermanentCache()
	{
		return url.startsWith("file:");
	}

	private File getCacheFile()
	{
		return new File(Locations.getExtensionsLocation(), ".repositories" + File.separator + url.replaceAll("[^A-Za-z0-9]+", "_") + ".xml");
	}

	/**
	 * Reads the cached listing, if any.
	 */
	void loadCache()
	{
		File cache = getCacheFile();

		if(cache.exists())
		{
			try
			{
				read(FileHelper.readXMLFromFile(cache), null);
			}
			catch(IOException | RuntimeException e)
			{
				log.warn("Unreadable repository cache " + cache + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Fetches the listing and its icons in the background and merges it in on the event thread,
	 * where the browser lists the extensions; listeners hear of each change.
	 */
	public void updateRepositoryInfo()
	{
		ExtensionRepositoryManager.executor.execute(() ->
		{
			try
			{
				File cache = getCacheFile();
				cache.getParentFile().mkdirs();
				FileUtils.copyURLToFile(new URL(url + "repository.xml"), cache, Session.instance().getTimeout(), Session.instance().getTimeout());
				Document doc = FileHelper.readXMLFromFile(cache);
				NodeList nodes = doc.getDocumentElement().getElementsByTagName("extension");
				List<ImageIcon> icons = new ArrayList<ImageIcon>();

				for(int i = 0; i < nodes.getLength(); i++)
				{
					icons.add(loadIcon(typeOf((Element) nodes.item(i)), ((Element) nodes.item(i)).getAttribute("id")));
				}

				SwingUtilities.invokeLater(() -> read(doc, icons));
			}
			catch(IOException | RuntimeException e)
			{
				log.warn("Could not read repository " + url + ": " + e.getMessage());
			}
		});
	}

	private static ExtensionType typeOf(Element e)
	{
		return "engine".equalsIgnoreCase(e.getAttribute("type")) ? ExtensionType.ENGINE : ExtensionType.TOOLSET;
	}

	/**
	 * icons: the listing's icons in its order, or null to load them here.
	 */
	private synchronized void read(Document doc, List<ImageIcon> icons)
	{
		Set<String> seen = new HashSet<String>();
		NodeList nodes = doc.getDocumentElement().getElementsByTagName("extension");

		for(int i = 0; i < nodes.getLength(); i++)
		{
			Element e = (Element) nodes.item(i);
			ExtensionType type = typeOf(e);
			String id = e.getAttribute("id");
			NetExtension ext = extensions.get(type).get(id);
			boolean isNew = ext == null;

			if(isNew)
			{
				ext = new NetExtension(url, type, id);
			}

			ext.name = e.getAttribute("name");
			ext.author = e.getAttribute("author");
			ext.website = e.getAttribute("website");
			ext.cat = "java_library".equalsIgnoreCase(e.getAttribute("category")) ? ExtensionManifest.ExtensionCategory.JAVA_LIBRARY : ExtensionManifest.ExtensionCategory.EXTENSION;
			NodeList d = e.getElementsByTagName("description");
			ext.description = d.getLength() > 0 ? d.item(0).getTextContent().trim() : "";
			ext.icon = icons != null ? icons.get(i) : loadIcon(type, id);
			ext.versions.clear();
			NodeList vs = e.getElementsByTagName("version");

			for(int j = 0; j < vs.getLength(); j++)
			{
				Element v = (Element) vs.item(j);
				String min = v.getAttribute("minimum");
				Version number;

				try
				{
					if(!min.isEmpty() && new Version(min).compareTo(Launcher.CALLERA_VERSION) > 0)
					{
						continue;
					}

					number = new Version(v.getAttribute("number"));
				}
				catch(RuntimeException ex)
				{
					log.warn("Skipping malformed version of " + id + " in repository " + url + ": " + ex.getMessage());
					continue;
				}

				List<ExtensionDependency> deps = new ArrayList<ExtensionDependency>();
				NodeList ds = v.getElementsByTagName("dependency");

				for(int k = 0; k < ds.getLength(); k++)
				{
					ExtensionDependency dep = ExtensionDependency.parse(ds.item(k).getTextContent());

					if(dep != null)
					{
						deps.add(dep);
					}
				}

				ext.versions.put(number, new NetExtension.VersionInfo(number, deps));
			}

			if(ext.versions.isEmpty())
			{
				continue;
			}

			seen.add(type + "::" + id);

			if(isNew)
			{
				extensions.get(type).put(id, ext);
			}
			else
			{
				manager.fireExtensionChanged(ext);
			}
		}

		for(ExtensionType t : ExtensionType.values())
		{
			for(String id : new ArrayList<String>(extensions.get(t).keySet()))
			{
				if(!seen.contains(t + "::" + id))
				{
					extensions.get(t).remove(id);
				}
			}
		}
	}

	private ImageIcon loadIcon(ExtensionType type, String id)
	{
		File f = new File(getCacheFile().getParentFile(), type.name().toLowerCase() + "-" + id + ".png");

		try
		{
			if(!f.exists() || !usesPermanentCache())
			{
				f.getParentFile().mkdirs();
				FileUtils.copyURLToFile(new URL(url + type.name().toLowerCase() + "/" + id + "/icon.png"), f, Session.instance().getTimeout(), Session.instance().getTimeout());
			}

			return f.exists() ? new ImageIcon(ImageIO.read(f)) : null;
		}
		catch(IOException | RuntimeException e)
		{
			return f.exists() ? new ImageIcon(f.getPath()) : null;
		}
	}

	/**
	 * Downloads one version's zip to dest in the background, showing progress on the bar (if
	 * any); onDone runs on the event thread once the file is complete.
	 */
	public void downloadExtension(ExtensionType type, String id, Version version, File dest, Runnable onDone, ProgressBar bar)
	{
		ExtensionRepositoryManager.executor.execute(() ->
		{
			String address = url + type.name().toLowerCase() + "/" + id + "/" + version + ".zip";

			try
			{
				URLConnection c = new URL(address).openConnection();
				c.setConnectTimeout(Session.instance().getTimeout());
				c.setReadTimeout(Session.instance().getTimeout());
				long size = c.getContentLengthLong();
				dest.getParentFile().mkdirs();

				try(InputStream in = c.getInputStream(); OutputStream out = Files.newOutputStream(dest.toPath()))
				{
					byte[] buf = new byte[16384];
					long read = 0;
					int n;

					while((n = in.read(buf)) != -1)
					{
						out.write(buf, 0, n);
						read += n;

						if(bar != null && size > 0)
						{
							final double pct = 100.0 * read / size;
							SwingUtilities.invokeLater(() -> bar.update(pct));
						}
					}
				}

				SwingUtilities.invokeLater(onDone);
			}
			catch(IOException e)
			{
				log.error("Download of " + address + " failed: " + e.getMessage(), e);
				SwingUtilities.invokeLater(() ->
				{
					// The browser stopped the toolset extensions for the download: they run again.
					if(SW.get().getExtensionManager().getExtensions().isEmpty())
					{
						SW.get().getExtensionManager().loadExtensions();
					}

					MessageDialog.showErrorDialog(LanguagePack.get().get("extensions.download.error", id, String.valueOf(version)), e.getMessage());
				});
			}
		});
	}
}
