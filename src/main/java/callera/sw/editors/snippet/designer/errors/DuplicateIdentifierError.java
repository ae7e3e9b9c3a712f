package callera.sw.editors.snippet.designer.errors;

import callera.sw.app.issues.Issue;
import callera.sw.app.issues.Severity;

/**
 * An issue of a behavior: two things in it share one identifier (for example two custom events
 * named alike, with ID "_customEvent_<name>").
 */
public class DuplicateIdentifierError extends Issue
{
	public final String ID;

	public DuplicateIdentifierError(String ID, String message)
	{
		super(Severity.ERROR, message);
		this.ID = ID;
	}
}
