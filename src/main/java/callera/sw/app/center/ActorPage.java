package callera.sw.app.center;

import java.awt.image.BufferedImage;

import callera.core.api.Reference;
import callera.core.engine.actor.ActorGroup;
import callera.core.engine.actor.IActorType;
import callera.core.lib.Game;
import callera.core.lib.ResourceTypes;
import callera.sw.SW;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.data.EditableSprite;
import callera.sw.editors.actor.ActorTab;

/**
 * The actor types of the game. A new actor gets a new, empty sprite of its own.
 */
@SuppressWarnings("serial")
public class ActorPage extends ResourcePage
{
	public ActorPage()
	{
		super(ResourceTypes.actor, "gamecenter.actors");
	}

	@Override
	public void create(Object result, AppCallback callback)
	{
		openNew(createActor(result.toString()), callback);
	}

	private static IActorType createActor(String name)
	{
		Game game = Game.getGame();
		int actorID = game.getNextResourceID();
		int spriteID = game.getNextResourceID();

		IActorType actor = new IActorType(Reference.createReference(actorID), name, "", spriteID, ActorGroup.ACTOR_GROUP.getID(), 0, -1);
		EditableSprite sprite = new EditableSprite(Reference.createReference(spriteID), name, "", 0, 0, actorID, 0, 0, true);
		sprite.markAsLoaded();
		actor.setSprite(sprite);
		actor.markAsLoaded();
		return actor;
	}

	/**
	 * A plain image becomes a new actor; its editor opens on the appearance page, where the image
	 * becomes the first animation.
	 */
	@Override
	public void dropPlainImage(final BufferedImage image, String name, boolean openAfterwards)
	{
		IActorType actor = createActor(name);
		openNew(actor, new AppCallback(SW.get().getApp())
		{
			@Override
			public void callWhenDone(boolean status)
			{
				if(status)
				{
					ActorTab tab = (ActorTab) SW.get().getWorkspace().getCurrentComponent();
					tab.flipToAppearance();
					tab.getAppearancePage().newAnimation(image);
				}
			}
		});
	}
}
