package callera.sw.app.center;

import callera.core.api.Reference;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.Game;
import callera.core.lib.ResourceTypes;
import callera.sw.app.callbacks.AppCallback;

/**
 * The sounds and music of the game. A new sound has no data until a file is imported in its
 * editor.
 */
@SuppressWarnings("serial")
public class SoundPage extends ResourcePage
{
	public SoundPage()
	{
		super(ResourceTypes.sound, "gamecenter.sounds");
	}

	@Override
	public void create(Object result, AppCallback callback)
	{
		ISoundClip clip = new ISoundClip(Reference.createReference(Game.getGame().getNextResourceID()), result.toString(), "", false, -1, "", false, true, 0);
		clip.markAsLoaded();
		openNew(clip, callback);
	}
}
