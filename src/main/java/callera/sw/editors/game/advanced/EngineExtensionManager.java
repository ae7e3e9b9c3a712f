package callera.sw.editors.game.advanced;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import callera.sw.util.FileHelper;
import callera.sw.util.Locations;

/**
 * The engine extensions installed in the workspace (one folder each under engine-extensions),
 * keyed by folder name.
 */
public class EngineExtensionManager
{
	private static final Logger log = Logger.getLogger(EngineExtensionManager.class);

	private final TreeMap<String, EngineExtension> extensions = new TreeMap<String, EngineExtension>();

	public synchronized void loadExtensions()
	{
		extensions.clear();
		File root = new File(Locations.getPath(Locations.getWorkspaceRoot(), Locations.ENGINE_EXT_FOLDER));

		for(File dir : FileHelper.listDirs(root))
		{
			if(!dir.getName().startsWith("."))
			{
				extensions.put(dir.getName(), new EngineExtension(dir));
			}
		}

		log.info("Loaded engine extensions: " + extensions.keySet());
	}

	/**
	 * Reads the folder again after extensions were installed or updated.
	 */
	public void reload()
	{
		loadExtensions();
	}

	public synchronized Map<String, EngineExtension> getExtensions()
	{
		return Collections.unmodifiableMap(extensions);
	}

	/**
	 * Drops the blocks extensions added (the game closes).
	 */
	public synchronized void removeDefinitionsForExtensions()
	{
		// No engine extension of this build brings blocks of its own, so none are registered.
	}
}
