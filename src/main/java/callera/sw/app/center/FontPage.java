package callera.sw.app.center;

import callera.core.api.Reference;
import callera.core.lib.Game;
import callera.core.lib.ResourceTypes;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.data.EditableFont;

/**
 * The fonts of the game. A new font is the default sans-serif face, 12 pt, white.
 */
@SuppressWarnings("serial")
public class FontPage extends ResourcePage
{
	public FontPage()
	{
		super(ResourceTypes.font, "gamecenter.fonts");
	}

	@Override
	public void create(Object result, AppCallback callback)
	{
		EditableFont f = new EditableFont(Reference.createReference(Game.getGame().getNextResourceID()), result.toString(), "", "", "", 12, false, false, java.awt.Color.WHITE, "", false, 0);
		f.markAsLoaded();
		openNew(f, callback);
	}
}
