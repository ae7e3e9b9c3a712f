package callera.sw.app.callbacks;

import callera.sw.app.App;

/**
 * Runs when a background job (usually a save) has finished; status tells whether it succeeded.
 */
public abstract class AppCallback
{
	private final App app;

	public AppCallback(App app)
	{
		this.app = app;
	}

	public App getApp()
	{
		return app;
	}

	public abstract void callWhenDone(boolean status);
}
