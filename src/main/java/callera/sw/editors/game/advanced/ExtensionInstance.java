package callera.sw.editors.game.advanced;

import callera.sw.SW;

/**
 * A game's use of an engine extension (game.xml exts/e): its ID and whether it is enabled.
 */
public class ExtensionInstance
{
	private final String extensionID;
	private final boolean enabled;

	public ExtensionInstance(String extensionID, boolean enabled)
	{
		this.extensionID = extensionID;
		this.enabled = enabled;
	}

	public String getExtensionID()
	{
		return extensionID;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * The installed extension, or null when it is not installed.
	 */
	public EngineExtension getExtension()
	{
		return SW.get().getEngineExtensionManager().getExtensions().get(extensionID);
	}
}
