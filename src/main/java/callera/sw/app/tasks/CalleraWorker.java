package callera.sw.app.tasks;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

import callera.sw.SW;
import callera.sw.app.callbacks.AppCallback;

/**
 * A background job run by the TaskManager. When it ends, on the event thread, the progress
 * display is hidden (unless the job asked to keep it) and the callback learns whether the job
 * finished without failing.
 */
public abstract class CalleraWorker extends SwingWorker<Integer, Void>
{
	private static final Logger log = Logger.getLogger(CalleraWorker.class);

	private AppCallback callback;
	private boolean hideWhenDone = true;

	@Override
	public abstract Integer doInBackground();

	public void setCallback(AppCallback callback)
	{
		this.callback = callback;
	}

	/**
	 * The job hides the progress display itself, later (e.g. once a process's output ends).
	 */
	protected void doNotHideWhenDone()
	{
		hideWhenDone = false;
	}

	@Override
	protected final void done()
	{
		boolean status = false;

		try
		{
			status = !isCancelled() && get() != null;
		}
		catch(InterruptedException | ExecutionException e)
		{
			log.error(e.getMessage(), e);
		}

		done(status);
	}

	public void done(boolean status)
	{
		if(hideWhenDone && SW.isInitialized())
		{
			SW.get().getTaskManager().hideProgress();
		}

		if(callback != null)
		{
			callback.callWhenDone(status);
		}
	}
}
