package callera.sw.editors.scene;

/**
 * The tools of the scene designer.
 */
public final class Tools
{
	private Tools()
	{
	}

	public enum Tool
	{
		/** Pick an actor; drag to move it. */
		SELECT,
		/** Paint the chosen tile into the current layer. */
		PENCIL,
		/** Clear tiles of the current layer. */
		ERASER,
		/** Place the chosen actor type into the current layer. */
		ACTOR
	}
}
