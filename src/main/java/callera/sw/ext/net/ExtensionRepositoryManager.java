package callera.sw.ext.net;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import callera.sw.Session;
import callera.sw.util.NotifierHashMap;

/**
 * The extension repositories named in the settings (extension.repositories: addresses separated
 * by spaces or commas), active only while the user has enabled repositories. Listeners hear of
 * every extension a repository adds, drops or changes.
 */
public final class ExtensionRepositoryManager
{
	private static final Logger log = Logger.getLogger(ExtensionRepositoryManager.class);

	public interface ExtensionListListener
	{
		public void mapChanged(NotifierHashMap.HashMapEvent<NetExtension> event);

		public void extensionChanged(NetExtension ext);
	}

	static final ExecutorService executor = Executors.newFixedThreadPool(2, r ->
	{
		Thread t = new Thread(r, "extension-repositories");
		t.setDaemon(true);
		return t;
	});

	private final Map<String, ExtensionRepository> repositories = new LinkedHashMap<String, ExtensionRepository>();
	private final List<ExtensionListListener> listeners = new CopyOnWriteArrayList<ExtensionListListener>();

	/**
	 * Builds the repositories of the settings and reads their cached listings.
	 */
	public synchronized void loadRepositories()
	{
		repositories.clear();

		if(!Session.instance().extensionRepositoriesEnabled())
		{
			return;
		}

		for(String url : Session.instance().fetchString(Session.EXTENSION_REPOSITORIES).split("[\\s,]+"))
		{
			if(!url.isEmpty())
			{
				ExtensionRepository repo = new ExtensionRepository(url, this);
				repositories.put(repo.url, repo);
				repo.loadCache();
			}
		}

		log.debug("Extension repositories: " + repositories.keySet());
	}

	/**
	 * Keyed by repository address (NetExtension.repository).
	 */
	public synchronized Map<String, ExtensionRepository> getRepositories()
	{
		return new LinkedHashMap<String, ExtensionRepository>(repositories);
	}

	/**
	 * Adds an address to the settings and fetches its listing.
	 */
	public synchronized void addRepository(String url)
	{
		ExtensionRepository repo = new ExtensionRepository(url, this);

		if(repositories.containsKey(repo.url))
		{
			return;
		}

		repositories.put(repo.url, repo);
		Session.instance().put(Session.EXTENSION_REPOSITORIES, String.join(" ", repositories.keySet()));
		Session.instance().save();
		repo.updateRepositoryInfo();
	}

	public void addExtensionListListener(ExtensionListListener l)
	{
		if(!listeners.contains(l))
		{
			listeners.add(l);
		}
	}

	public void removeExtensionListListener(ExtensionListListener l)
	{
		listeners.remove(l);
	}

	/**
	 * Registers the listener afresh (once, whatever it was before).
	 */
	public void refreshExtensionListListener(ExtensionListListener l)
	{
		removeExtensionListListener(l);
		addExtensionListListener(l);
	}

	void fireMapChanged(NotifierHashMap.HashMapEvent<NetExtension> event)
	{
		for(ExtensionListListener l : listeners)
		{
			l.mapChanged(event);
		}
	}

	void fireExtensionChanged(NetExtension ext)
	{
		for(ExtensionListListener l : listeners)
		{
			l.extensionChanged(ext);
		}
	}

	/**
	 * At exit: stops fetches and downloads still running.
	 */
	public void cleanup()
	{
		executor.shutdownNow();
	}
}
