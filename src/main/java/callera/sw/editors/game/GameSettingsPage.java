package callera.sw.editors.game;

/**
 * One page of the game settings dialog.
 */
public interface GameSettingsPage
{
	/**
	 * Called each time the page is shown and before it saves, so it can follow settings of other pages.
	 */
	public void refresh(GameSettingsDialog settings);

	/**
	 * Called when the dialog is thrown away (the game closes).
	 */
	public void reset();

	/**
	 * Writes the page's values into the open game.
	 */
	public void save();
}
