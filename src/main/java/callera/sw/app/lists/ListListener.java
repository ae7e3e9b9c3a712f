package callera.sw.app.lists;

/**
 * Told when the user picks an item of an AbstractList (double-click or Enter).
 */
public interface ListListener
{
	public void pickedItem(Object value);
}
