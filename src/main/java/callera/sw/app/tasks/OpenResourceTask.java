package callera.sw.app.tasks;

import java.io.IOException;

import org.apache.log4j.Logger;

import callera.core.lib.AbstractResource;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.app.doc.Workspace;

/**
 * Loads a resource's data in the background (unless it is new or already loaded), then opens its
 * editor tab in the Workspace and tells the callback whether that worked.
 */
public class OpenResourceTask extends CalleraWorker
{
	private static final Logger log = Logger.getLogger(OpenResourceTask.class);

	private final AppCallback callback;
	private final Workspace workspace;
	private final AbstractResource toLoad;
	private final boolean isNew;

	public OpenResourceTask(Workspace workspace, AbstractResource toLoad, boolean isNew)
	{
		this(null, workspace, toLoad, isNew);
	}

	public OpenResourceTask(AppCallback callback, Workspace workspace, AbstractResource toLoad, boolean isNew)
	{
		this.callback = callback;
		this.workspace = workspace;
		this.toLoad = toLoad;
		this.isNew = isNew;
	}

	public AbstractResource getResourceToLoad()
	{
		return toLoad;
	}

	@Override
	public Integer doInBackground()
	{
		try
		{
			if(!isNew && !toLoad.hasLoaded())
			{
				toLoad.load();
			}

			return 0;
		}
		catch(IOException | RuntimeException e)
		{
			log.error("Could not load " + toLoad + ": " + e.getMessage(), e);
			return null;
		}
	}

	@Override
	public void done(boolean status)
	{
		super.done(status);

		if(status)
		{
			workspace.finishOpenResource(toLoad, isNew);
		}

		if(callback != null)
		{
			callback.callWhenDone(status);
		}
	}
}
