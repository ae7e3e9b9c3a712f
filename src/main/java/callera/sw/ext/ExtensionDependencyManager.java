/*
 * Does two jobs, both keyed by type:id. It merges dependencies into a DependencySet that keeps the
 * highest version of each extension. It also keeps the installed record, which load reads from
 * installed.txt and add writes back in full on every call. getInstalled only sees earlier runs
 * after load has been called. getDependenciesRecursive walks the repository listing depth first
 * and follows the dependencies of each extension's latest usable version.
 */
package callera.sw.ext;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import callera.sw.ext.net.ExtensionRepository;
import callera.sw.ext.net.NetExtension;
import callera.sw.util.Locations;

/**
 * Resolves what an extension needs from a repository, and records which extension versions were
 * installed from repositories (extensions/installed.txt, one type:id:version per line).
 */
public final class ExtensionDependencyManager
{
	private static final Logger log = Logger.getLogger(ExtensionDependencyManager.class);

	/**
	 * A set of dependencies holding the highest wanted version of each extension.
	 */
	public static final class DependencySet
	{
		/**
		 * Insertion-ordered: replacing a dependency with a higher version keeps its first
		 * position. For example, adding tiles 1.2.0, then 1.1.0, then 2.0.0 leaves one entry,
		 * 2.0.0, in its original place.
		 */
		private final Map<String, ExtensionDependency> deps = new LinkedHashMap<String, ExtensionDependency>();

		public void add(ExtensionDependency dep)
		{
			ExtensionDependency old = deps.get(dep.getVersionlessIdentifier());

			// When the versions are equal, the older object is kept.
			if(old == null || dep.version.compareTo(old.version) > 0)
			{
				deps.put(dep.getVersionlessIdentifier(), dep);
			}
		}

		public void addAll(DependencySet other)
		{
			for(ExtensionDependency d : other.getAllDependencies())
			{
				add(d);
			}
		}

		public Collection<ExtensionDependency> getAllDependencies()
		{
			return deps.values();
		}
	}

	private final Map<String, ExtensionDependency> installed = new LinkedHashMap<String, ExtensionDependency>();

	private static File getRecordFile()
	{
		return new File(Locations.getExtensionsLocation(), "installed.txt");
	}

	public void load()
	{
		// Clearing first means entries that were removed from the file do not survive a reload.
		installed.clear();
		File f = getRecordFile();

		if(!f.exists())
		{
			return;
		}

		try
		{
			for(String line : FileUtils.readLines(f, StandardCharsets.UTF_8))
			{
				// Blank lines are skipped, and malformed lines parse to null and are dropped.
				ExtensionDependency d = line.trim().isEmpty() ? null : ExtensionDependency.parse(line);

				if(d != null)
				{
					// If a type:id appears on more than one line, the later line wins.
					installed.put(d.getVersionlessIdentifier(), d);
				}
			}
		}
		catch(IOException e)
		{
			log.error("Could not read " + f + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Records an installed extension version.
	 */
	public void add(ExtensionDependency dep)
	{
		// Replaces any earlier version of the same extension, so the file holds one line per
		// type:id. If the write fails, it is only logged and the in-memory record keeps the entry.
		installed.put(dep.getVersionlessIdentifier(), dep);
		List<String> lines = new ArrayList<String>();

		for(ExtensionDependency d : installed.values())
		{
			lines.add(d.toFileString());
		}

		try
		{
			FileUtils.writeLines(getRecordFile(), "UTF-8", lines);
		}
		catch(IOException e)
		{
			log.error("Could not record " + dep + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The installed record of an extension (type:id), or null.
	 */
	public ExtensionDependency getInstalled(String versionlessIdentifier)
	{
		return installed.get(versionlessIdentifier);
	}

	/**
	 * The dependencies and, through the repository's listing, everything they need in turn.
	 */
	public DependencySet getDependenciesRecursive(Collection<ExtensionDependency> deps, ExtensionRepository repo)
	{
		DependencySet set = new DependencySet();
		collect(deps, repo, set, new HashSet<String>());
		return set;
	}

	private void collect(Collection<ExtensionDependency> deps, ExtensionRepository repo, DependencySet set, Set<String> visited)
	{
		for(ExtensionDependency dep : deps)
		{
			// This comes before the visited check, so a second request for the same extension at a
			// higher version still raises the set's version, even though that extension's
			// dependencies are not walked again.
			set.add(dep);

			// Stops cycles (a needs b, b needs a) and repeated walks of the same extension.
			if(!visited.add(dep.getVersionlessIdentifier()))
			{
				continue;
			}

			// An extension the repository does not list stays in the set, but its own dependencies
			// cannot be followed.
			NetExtension ext = repo.getExtension(dep);

			if(ext != null)
			{
				// The dependencies come from the latest usable version, whatever version dep asked
				// for. If the extension has no usable version, v is null and the walk stops here.
				NetExtension.VersionInfo v = ext.getVersion(repo.getLatestVersionForThisBuild(ext));

				if(v != null)
				{
					collect(v.dependencies, repo, set, visited);
				}
			}
		}
	}
}
