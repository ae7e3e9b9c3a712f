package callera.sw.app.center;

import callera.core.api.Reference;
import callera.core.lib.Game;
import callera.core.lib.ResourceTypes;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.data.EditableTileset;

/**
 * The tilesets of the game. A new tileset is empty (32x32 tiles); its editor asks for the image
 * and closes again if none is given.
 */
@SuppressWarnings("serial")
public class TilesetPage extends ResourcePage
{
	public TilesetPage()
	{
		super(ResourceTypes.tileset, "gamecenter.tilesets");
	}

	@Override
	public void create(Object result, AppCallback callback)
	{
		EditableTileset t = new EditableTileset(Reference.createReference(Game.getGame().getNextResourceID()), result.toString(), "", 0, false, -1, 0, 0, 32, 32, true, null);
		t.markAsLoaded();
		openNew(t, callback);
	}
}
