package callera.sw.editors.game.advanced;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.Definitions;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;

/**
 * The engine extensions installed in the workspace (one folder each under engine-extensions),
 * keyed by folder name, and the block definitions that extensions added for the open game.
 */
public class EngineExtensionManager
{
	private static final Logger log = Logger.getLogger(EngineExtensionManager.class);

	private final TreeMap<String, EngineExtension> extensions = new TreeMap<String, EngineExtension>();
	private final HashMap<String, List<String>> definitionTags = new HashMap<String, List<String>>();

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
	 * Registers a block that an extension brings, so that it is dropped with the game.
	 */
	public synchronized void addDefinition(String extensionID, Definition d)
	{
		Definitions.get().register(d);
		definitionTags.computeIfAbsent(extensionID, k -> new ArrayList<String>()).add(d.tag);
	}

	/**
	 * Drops the blocks extensions added (the game closes).
	 */
	public synchronized void removeDefinitionsForExtensions()
	{
		for(List<String> tags : definitionTags.values())
		{
			for(String tag : tags)
			{
				Definitions.get().remove(tag);
			}
		}

		definitionTags.clear();
	}
}
