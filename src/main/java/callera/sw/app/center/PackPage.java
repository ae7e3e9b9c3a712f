/*
 * Lists one pack's members as tiles. It looks up each of the pack's resource IDs and snippet IDs
 * in the current game and skips any ID that no longer resolves. Folders are never shown, so every
 * member sits flat at the top level. Create builds a pack, registers it with the game and the Game
 * Center, then switches to its page. Delete confirms, drops the selected member from the matching
 * ID list and refreshes that pack's page. A page with a null pack lists nothing and takes its
 * title from its language key.
 */
package callera.sw.app.center;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import callera.core.engine.snippet.ISnippet;
import callera.core.lib.AbstractResource;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.core.lib.Pack;
import callera.core.lib.Resource;
import callera.core.lib.ResourceTypes;
import callera.sw.SW;
import callera.sw.app.TaskManager;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.util.UI;

/**
 * The members (resources and behaviours) of one resource pack. Create makes a new, empty pack;
 * Delete takes the selected member out of the pack, leaving it in the game.
 */
@SuppressWarnings("serial")
public class PackPage extends ResourcePage
{
	private Pack pack;

	public PackPage(Pack pack)
	{
		super("gamecenter.packs");
		this.pack = pack;
		// The protected super constructor skips init, so init is called here only once pack is
		// assigned.
		init(ResourceTypes.pack, false, false, false, true, false);
	}

	public Pack getPack()
	{
		return pack;
	}

	@Override
	public String getPageName()
	{
		return pack == null ? super.getPageName() : pack.getName();
	}

	@Override
	protected Collection<? extends AbstractResource> getItems()
	{
		List<AbstractResource> items = new ArrayList<AbstractResource>();

		// The page of no pack stands for the pack kind in the Create dialog.
		if(pack == null)
		{
			return items;
		}

		for(int id : pack.getResourceList())
		{
			// An ID whose resource has left the game yields null and is skipped rather than
			// listed.
			Resource r = Game.getGame().getResource(id);

			if(r != null)
			{
				items.add(r);
			}
		}

		for(int id : pack.getSnippetList())
		{
			ISnippet s = Game.getGame().getSnippetList().get(id);

			if(s != null)
			{
				items.add(s);
			}
		}

		return items;
	}

	@Override
	protected boolean showsFolder(Folder f)
	{
		return false;
	}

	@Override
	public void create(Object result, AppCallback callback)
	{
		// The new pack starts with the typed name, an empty description, the game's next pack ID
		// and empty resource and snippet ID lists.
		Pack p = new Pack(result.toString(), "", Game.getGame().getNextPackID(), new int[0], new int[0], -1);
		Game.getGame().addResourcePack(p);
		GameCenter gc = SW.get().getApp().getGameCenter();
		gc.addPack(p);
		// The pack must be added to the Game Center before switching, so that its page exists.
		gc.switchToPackPage(p);

		if(callback != null)
		{
			callback.callWhenDone(true);
		}
	}

	@Override
	public void delete()
	{
		AbstractResource r = getSelectedValue();

		if(r == null)
		{
			return;
		}

		TaskManager.preShowDialog();
		UI.Choice c = UI.showYesNoPrompt(lang.get("gamecenter.pack.remove", r.getName(), pack.getName()), "");
		TaskManager.postShowDialog();

		if(c == UI.Choice.YES)
		{
			// Snippets and resources live in separate ID lists, so the member's kind picks which
			// list the ID is removed from.
			if(r instanceof ISnippet)
			{
				pack.removeSnippet(r.getID());
			}
			else
			{
				pack.removeResource(r.getID());
			}

			SW.get().getApp().getGameCenter().refreshPackPage(pack);
			// The list is rebuilt first, then the selection moves to the first tile.
			selectFirst();
		}
	}
}
