package callera.sw.app.center.snippet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.ISnippet.SnippetType;
import callera.core.lib.AbstractResource;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.core.lib.ResourceTypes;
import callera.sw.SW;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.app.center.ResourcePage;

/**
 * Behaviours of one kind: actor behaviours, scene behaviours, or code (free Haxe classes). Event
 * snippets attached to one actor or scene are not listed. In chooser mode (picking a behaviour
 * to attach) a source list of folders and library categories sits beside the list.
 */
@SuppressWarnings("serial")
public class SnippetPage extends ResourcePage
{
	private final boolean isActor;
	private final boolean isScene;
	private final boolean isCode;

	public SnippetPage(boolean isActor, boolean isScene, boolean isCode)
	{
		this(isActor, isScene, isCode, false, false);
	}

	public SnippetPage(boolean isActor, boolean isScene, boolean isCode, boolean isChooser, boolean isNano)
	{
		super(isCode ? "gamecenter.snippets.code" : (isScene && !isActor) ? "gamecenter.snippets.scene" : "gamecenter.snippets.actor");
		this.isActor = isActor;
		this.isScene = isScene;
		this.isCode = isCode;
		init(ResourceTypes.snippet, isChooser, false, false, !isChooser, isNano, isActor, isScene);
	}

	public boolean isActor()
	{
		return isActor;
	}

	public boolean isScene()
	{
		return isScene;
	}

	public boolean isCode()
	{
		return isCode;
	}

	private String kind()
	{
		return isCode ? "code" : isActor ? "actor" : "scene";
	}

	@Override
	protected Collection<? extends AbstractResource> getItems()
	{
		List<ISnippet> items = new ArrayList<ISnippet>();
		Map<Integer, ISnippet> all = new TreeMap<Integer, ISnippet>(Game.getGame().getSnippetList());

		// A new behavior joins the game when first saved; until then its open tab lists it.
		for(AbstractResource r : SW.get().getWorkspace().getAllOpenedResourcesOfType(ISnippet.class).values())
		{
			if(r != null)
			{
				all.putIfAbsent(r.getID(), (ISnippet) r);
			}
		}

		for(ISnippet s : all.values())
		{
			if(s.isAttachedEvent())
			{
				continue;
			}

			if(isCode ? s.isArbitrary() : !s.isArbitrary() && ((isActor && s.isActor()) || (isScene && s.isScene())))
			{
				items.add(s);
			}
		}

		return items;
	}

	@Override
	protected boolean showsFolder(Folder f)
	{
		if(f.snippet != null && !f.snippet.isEmpty())
		{
			return f.snippet.equals(kind());
		}

		// A folder of no known kind (made from an old game's categories, or read back from
		// game.xml) shows on the pages of the behaviors it holds; an empty one on every page.
		for(AbstractResource r : getItems())
		{
			if(f.getChildren().contains(r.getID()))
			{
				return true;
			}
		}

		return f.getChildren().isEmpty();
	}

	/**
	 * One more than the highest behavior ID of the game. A new behavior joins the game when first
	 * saved, so the behaviors of open tabs (and the event behaviors of open actors and scenes)
	 * still unsaved hold IDs too.
	 */
	public static int nextSnippetID(Game game)
	{
		int id = game.getNextSnippetID();

		for(int open : SW.get().getWorkspace().getAllOpenedResourcesOfType(ISnippet.class).keySet())
		{
			id = Math.max(id, open + 1);
		}

		return id;
	}

	/**
	 * A new design-mode behaviour (class scripts.Design_ID_ID), or on the code page a new Haxe
	 * class named after the snippet.
	 */
	@Override
	public void create(Object result, AppCallback callback)
	{
		String name = result.toString();
		int id = nextSnippetID(Game.getGame());
		ISnippet s;

		if(isCode)
		{
			String cls = name.replaceAll("[^A-Za-z0-9_]", "");
			cls = cls.isEmpty() || !Character.isLetter(cls.charAt(0)) ? "Code" + id : Character.toUpperCase(cls.charAt(0)) + cls.substring(1);
			s = new ISnippet(id, name, cls, -2, "", false, -1, 0, SnippetType.ARBITRARY, -1, -1, false, true, "scripts");
			s.setUserData("package scripts;\n\nclass " + cls + "\n{\n\tpublic function new()\n\t{\n\t}\n}\n");
		}
		else
		{
			SnippetType type = isActor ? SnippetType.ACTOR : SnippetType.SCENE;
			s = new ISnippet(id, name, "scripts.Design_" + id + "_" + id, -2, "", false, -1, 0, type, -1, -1, true, false, "");
		}

		s.markAsLoaded();
		openNew(s, callback);
	}
}
