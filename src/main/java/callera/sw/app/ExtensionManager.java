package callera.sw.app;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.sw.ext.BaseExtension;
import callera.sw.ext.ExtensionManifest;
import callera.sw.ext.ExtensionWrapper;
import callera.sw.util.FileHelper;
import callera.sw.util.Loader;
import callera.sw.util.Locations;

/**
 * Loads the toolset extensions: jars in the workspace extensions folder (directly or one folder
 * down). They share one class loader over all those jars; each enabled extension with a main
 * class is instantiated and started. Which are enabled is kept in extensions.txt in the prefs
 * folder.
 */
public class ExtensionManager
{
	private static final Logger log = Logger.getLogger(ExtensionManager.class);

	private final Map<String, ExtensionWrapper> extensions = new LinkedHashMap<String, ExtensionWrapper>();
	private final Map<String, BaseExtension> active = new LinkedHashMap<String, BaseExtension>();
	private final Map<String, String> status = new HashMap<String, String>();
	private final List<File> jars = new ArrayList<File>();
	private URLClassLoader classLoader;
	private Game game;

	private static String getStatusFile()
	{
		return new File(Locations.getPrefsDirectory(), "extensions.txt").getPath();
	}

	/**
	 * Rescans the extensions folder and makes a new class loader over the jars found.
	 */
	public void updateExtensionClassLoader()
	{
		jars.clear();
		File dir = new File(Locations.getExtensionsLocation());

		for(File f : FileHelper.listFiles(dir))
		{
			if(f.isDirectory())
			{
				jars.addAll(FileHelper.listFiles(f, "jar"));
			}

			else if(f.getName().endsWith(".jar"))
			{
				jars.add(f);
			}
		}

		List<URL> urls = new ArrayList<URL>();

		for(File jar : jars)
		{
			try
			{
				urls.add(jar.toURI().toURL());
			}

			catch(MalformedURLException e)
			{
				log.error(e.getMessage(), e);
			}
		}

		closeClassLoader();
		classLoader = new URLClassLoader(urls.toArray(new URL[0]), ExtensionManager.class.getClassLoader());
	}

	public ClassLoader getClassLoader()
	{
		return classLoader != null ? classLoader : ExtensionManager.class.getClassLoader();
	}

	public void loadExtensions()
	{
		unloadExtensions();

		if(classLoader == null)
		{
			updateExtensionClassLoader();
		}

		status.clear();

		if(new File(getStatusFile()).exists())
		{
			Loader.readLocalDictionary(getStatusFile(), status);
		}

		for(File jar : jars)
		{
			ExtensionManifest manifest;

			try
			{
				manifest = ExtensionManifest.read(jar);
			}

			catch(IOException e)
			{
				// A jar without a manifest is a library the extensions use.
				log.debug("Not an extension: " + jar);
				continue;
			}

			ExtensionWrapper wrapper = new ExtensionWrapper(manifest);
			wrapper.setEnabled(isEnabled(manifest.id));
			extensions.put(manifest.id, wrapper);

			if(manifest.category == ExtensionManifest.ExtensionCategory.JAVA_LIBRARY || manifest.mainClass.isEmpty() || !wrapper.isEnabled())
			{
				continue;
			}

			try
			{
				BaseExtension ext = (BaseExtension) Class.forName(manifest.mainClass, true, classLoader).getDeclaredConstructor().newInstance();
				wrapper.setExtension(ext);
				ext.onStartup();
				active.put(manifest.id, ext);
				log.info("Loaded extension " + manifest.id + " " + manifest.version);

				if(game != null)
				{
					ext.onGameOpened(game);
				}
			}

			catch(Throwable t)
			{
				log.error("Couldn't start extension " + manifest.id + ": " + t, t);
			}
		}
	}

	public void unloadExtensions()
	{
		for(Map.Entry<String, BaseExtension> e : active.entrySet())
		{
			try
			{
				e.getValue().onDestroy();
			}

			catch(Throwable t)
			{
				log.error("Extension " + e.getKey() + " failed to stop: " + t, t);
			}
		}

		active.clear();
		extensions.clear();
	}

	private void closeClassLoader()
	{
		if(classLoader != null)
		{
			try
			{
				classLoader.close();
			}

			catch(IOException e)
			{
				log.warn(e.getMessage());
			}
		}
	}

	public Map<String, ExtensionWrapper> getExtensions()
	{
		return extensions;
	}

	public Map<String, BaseExtension> getActiveExtensions()
	{
		return active;
	}

	private boolean isEnabled(String id)
	{
		return !"false".equals(status.get(id));
	}

	/**
	 * Stores whether each installed extension is enabled (as set on its wrapper); it takes
	 * effect at the next loadExtensions.
	 */
	public void saveExtensionStatus()
	{
		for(ExtensionWrapper w : extensions.values())
		{
			status.put(w.getManifest().id, String.valueOf(w.isEnabled()));
		}

		try
		{
			Loader.writeLocalDictionary(getStatusFile(), status);
		}

		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Tells the running extensions that the open game changed (null when it was closed).
	 */
	public void setGame(Game newGame)
	{
		ExtensionException failure = null;

		for(Map.Entry<String, BaseExtension> e : active.entrySet())
		{
			try
			{
				if(game != null)
				{
					e.getValue().onGameClosed(game);
				}

				if(newGame != null)
				{
					e.getValue().onGameOpened(newGame);
				}
			}

			catch(Throwable t)
			{
				if(failure == null)
				{
					failure = new ExtensionException(e.getValue(), t);
				}
			}
		}

		game = newGame;

		if(failure != null)
		{
			throw failure;
		}
	}
}
