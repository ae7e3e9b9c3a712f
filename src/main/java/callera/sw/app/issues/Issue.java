package callera.sw.app.issues;

/**
 * A problem found in a game or the toolchain: a severity and a text (may hold simple HTML).
 */
public class Issue
{
	private final Severity severity;
	private final String infoText;

	public Issue(Severity severity, String infoText)
	{
		this.severity = severity;
		this.infoText = infoText;
	}

	public Severity getSeverity()
	{
		return severity;
	}

	public String getInfoText()
	{
		return infoText;
	}

	@Override
	public String toString()
	{
		return severity + ": " + infoText;
	}
}
