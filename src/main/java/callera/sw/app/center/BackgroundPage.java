/*
 * Builds new backgrounds for the Game Center. create makes an empty 0 by 0 background named by the
 * dialog result. dropPlainImage makes one sized to the image and loads the image at X1 scale. Both
 * take the next resource ID from the game.
 */
package callera.sw.app.center;

import java.awt.image.BufferedImage;

import callera.core.api.Reference;
import callera.core.lib.Game;
import callera.core.lib.ResourceTypes;
import callera.sw.SW;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.app.notice.CreateEvent;
import callera.sw.data.EditableBackground;

/**
 * The backgrounds of the game. A dropped plain image becomes a one-frame background.
 */
@SuppressWarnings("serial")
public class BackgroundPage extends ResourcePage
{
	public BackgroundPage()
	{
		super(ResourceTypes.background, "gamecenter.backgrounds");
	}

	@Override
	public void create(Object result, AppCallback callback)
	{
		EditableBackground bg = new EditableBackground(Reference.createReference(Game.getGame().getNextResourceID()), result.toString(), "", 0, 0, false, new int[0], 0, true);
		bg.markAsLoaded();
		openNew(bg, callback);
	}

	@Override
	public void dropPlainImage(BufferedImage image, String name, boolean openAfterwards)
	{
		EditableBackground bg = new EditableBackground(Reference.createReference(Game.getGame().getNextResourceID()), name, "", image.getWidth(), image.getHeight(), false, new int[]{100}, 0, true);
		bg.getAnimation().loadSingleImage(Game.Scale.X1, image);
		bg.markAsLoaded();
		bg.markAsMustWrite();

		// Without opening, the background is added to the game directly, announced with a
		// CreateEvent, and the game center page is refreshed, so it appears with no editor tab.
		if(openAfterwards)
		{
			openNew(bg, null);
		}
		else
		{
			Game.getGame().addResource(bg);
			SW.get().getWorkspace().broadcastEvent(new CreateEvent(bg));
			SW.get().getApp().getGameCenter().refreshPage(bg);
		}
	}
}
