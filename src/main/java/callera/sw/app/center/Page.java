package callera.sw.app.center;

/**
 * A page of the Game Center.
 */
public interface Page
{
	/**
	 * The title shown in the page's title bar and in the Game Center's library.
	 */
	public String getPageName();
}
