/*
 * Each call wraps the current text in a tag and stores the result back, so the object changes in
 * place and the last call gives the outermost tag: new HTML("x").bold().biggerFont() gives <font
 * size="+2"><b>x</b></font>.
 */
package callera.sw.util;

/**
 * Builds small pieces of HTML for Swing labels: new HTML(text).bold().biggerFont(), then wrap()
 * or toString().
 */
public class HTML
{
	/** An empty line for a label. */
	public static final String WRAPPED_BREAK = "<html><br></html>";
	
	private String s;
	
	public HTML(String s)
	{
		// A null text becomes an empty string.
		this.s = s == null ? "" : s;
	}
	
	public static String wrap(String s)
	{
		return "<html>" + s + "</html>";
	}
	
	public String wrap()
	{
		// The text is wrapped only in the returned string, and the stored text stays as it was.
		return wrap(s);
	}
	
	private HTML font(String size)
	{
		s = "<font size=\"" + size + "\">" + s + "</font>";
		return this;
	}
	
	public HTML smallFont()
	{
		return font("-1");
	}
	
	public HTML bigFont()
	{
		return font("+1");
	}
	
	public HTML biggerFont()
	{
		return font("+2");
	}
	
	public HTML hugeFont()
	{
		return font("+3");
	}
	
	public HTML bold()
	{
		s = "<b>" + s + "</b>";
		return this;
	}
	
	public HTML italic()
	{
		s = "<i>" + s + "</i>";
		return this;
	}
	
	public HTML center()
	{
		s = "<center>" + s + "</center>";
		return this;
	}
	
	public HTML divStyle(String style)
	{
		s = "<div style=\"" + style + "\">" + s + "</div>";
		return this;
	}
	
	@Override
	public String toString()
	{
		return s;
	}
}
