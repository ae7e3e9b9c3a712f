package callera.sw.app.tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import callera.core.lib.AbstractResource;

/**
 * Shares a resource together with what it needs (an actor's behaviours, a pack's members): each
 * dependency first, then the main resource naming the dependencies' online IDs.
 */
public class CompositeShareTask extends CalleraWorker
{
	private final AbstractResource main;
	private final AbstractResource[] dependencies;
	private final AbstractResource[] snippetDependencies;
	private final boolean transferringFile;
	private final List<File> files = new ArrayList<File>();

	public CompositeShareTask(AbstractResource main, AbstractResource[] dependencies, AbstractResource[] snippetDependencies, boolean transferringFile)
	{
		this.main = main;
		this.dependencies = dependencies;
		this.snippetDependencies = snippetDependencies;
		this.transferringFile = transferringFile;
	}

	/**
	 * The zips written, dependencies first, the main resource last.
	 */
	public List<File> getFilesToTransfer()
	{
		return files;
	}

	@Override
	public Integer doInBackground()
	{
		List<Integer> onlineIDs = new ArrayList<Integer>();
		List<AbstractResource> all = new ArrayList<AbstractResource>();
		java.util.Collections.addAll(all, dependencies);
		java.util.Collections.addAll(all, snippetDependencies);

		for(AbstractResource dep : all)
		{
			if(dep == null)
			{
				continue;
			}

			ShareTask t = new ShareTask(dep, true, null, null, null, -1, false, transferringFile);

			if(t.doInBackground() == null)
			{
				return null;
			}

			files.add(t.getFileToTransfer());
			onlineIDs.add(t.getOnlineID());
		}

		ShareTask t = new ShareTask(main, false, null, null, null, -1, false, transferringFile);
		t.setDependencies(onlineIDs);

		if(t.doInBackground() == null)
		{
			return null;
		}

		files.add(t.getFileToTransfer());
		return 0;
	}
}
