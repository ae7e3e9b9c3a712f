package callera.sw.util;

/**
 * A piece of work handed to a helper that decides when it runs.
 */
public interface Worker
{
	void doWork();
}
