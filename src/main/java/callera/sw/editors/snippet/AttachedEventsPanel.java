package callera.sw.editors.snippet;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.ISnippet.SnippetType;
import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.app.center.snippet.SnippetPage;
import callera.sw.app.doc.AbstractEditorComponent;
import callera.sw.editors.snippet.designer.SnippetDesigner;

/**
 * The Events part of an actor type's or a scene's tab: its attached event behavior in the block
 * designer. The behavior is made on first use and joins the game when its owner is saved; the
 * Workspace reverts it with its owner.
 */
public class AttachedEventsPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final AbstractEditorComponent tab;
	private final AbstractResource owner;
	private ISnippet snippet;
	private SnippetDesigner designer;

	public AttachedEventsPanel(AbstractEditorComponent tab, AbstractResource owner)
	{
		super(new BorderLayout());
		this.tab = tab;
		this.owner = owner;
	}

	/**
	 * Shows the owner's event behavior, made now (named ActorEvents_ID or SceneEvents_ID, as
	 * Game.loadSnippet reads the owner back) when the owner has none.
	 */
	public void open()
	{
		if(designer != null)
		{
			return;
		}

		boolean scene = owner instanceof SceneModel;
		snippet = Game.getGame().getSnippetList().get(scene ? ((SceneModel) owner).getEventSnippetID() : ((IActorType) owner).getEventSnippetID());

		if(snippet == null)
		{
			int id = SnippetPage.nextSnippetID(Game.getGame());
			String name = (scene ? "SceneEvents_" : "ActorEvents_") + owner.getID();
			snippet = new ISnippet(id, name, "scripts." + name, -2, "", false, -1, 0, scene ? SnippetType.SCENE : SnippetType.ACTOR, scene ? owner.getID() : -1, scene ? -1 : owner.getID(), true, false, "");
			snippet.setAttachedEvent(true);
			snippet.markAsLoaded();

			if(scene)
			{
				((SceneModel) owner).setEventSnippetID(id);
			}
			else
			{
				((IActorType) owner).setEventSnippetID(id);
			}

			tab.getDocument().markAsDirty();
		}
		else
		{
			// The state the Workspace restores when the owner's changes are discarded.
			SW.get().getWorkspace().preloadSnippet(null, snippet);
		}

		// Loading the blocks marks the tab dirty; opening them is no edit.
		boolean dirty = tab.getDocument().isDirty();
		designer = new SnippetDesigner(snippet, tab);

		if(!dirty)
		{
			tab.getDocument().markAsClean();
		}

		add(designer);
		revalidate();
	}

	/**
	 * The event behavior joins the game with its owner; a save to disk writes its design and
	 * makes the saved state the one a discard returns to.
	 */
	public void save(boolean toMemory)
	{
		if(snippet == null)
		{
			return;
		}

		Game.getGame().getSnippetList().putIfAbsent(snippet.getID(), snippet);

		if(!toMemory)
		{
			designer.save();
			SW.get().getWorkspace().preloadSnippet(null, snippet);
		}
	}

	public void close()
	{
		if(designer != null)
		{
			designer.close();
		}
	}
}
