package callera.sw.app.issues;

/**
 * How serious an issue is. An ERROR stops the job it was found for.
 */
public enum Severity
{
	ERROR,
	WARNING,
	INFO
}
