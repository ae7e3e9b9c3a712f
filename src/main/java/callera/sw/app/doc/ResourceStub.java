package callera.sw.app.doc;

import org.apache.log4j.Logger;

/**
 * A file deletion queued by the Workspace for a deleted resource. The files are removed only when
 * the game is saved (removeDeletedResources), so the deletion can still be dropped until then.
 */
public final class ResourceStub
{
	private static final Logger log = Logger.getLogger(ResourceStub.class);

	private final int id;
	private final Class<?> type;
	private final Runnable deleter;
	private final Object[] args;

	public ResourceStub(int id, Class<?> type, Runnable deleter, Object[] args)
	{
		this.id = id;
		this.type = type;
		this.deleter = deleter;
		this.args = args;
	}

	public void performDelete()
	{
		log.debug("Deleting files of " + type.getSimpleName() + " " + id + " (" + args.length + " files)");
		deleter.run();
	}
}
