/*
 * Describes one behavior: its naming, kind flags, owner IDs for attached events, and maps of
 * variables, events, custom blocks and custom receivers keyed by ID. The kind comes from the
 * SnippetType together with a separate arbitrary flag, and the kind methods, getNiceName and
 * getDesignModeTemplate all read these. getNiceName looks the owning scene or actor type up in the
 * current Game, so its result depends on a game being set. copy builds a new instance from the
 * constructor fields and then calls setTo, which also takes over attachedEvent, userData and icon
 * and rebuilds the four maps.
 */
package callera.core.engine.snippet;

import java.awt.Image;
import java.util.HashMap;

import javax.swing.ImageIcon;

import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.scene.SceneModel;
import callera.sw.data.CustomBlock;
import callera.sw.editors.snippet.designer.Context;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.loc.LanguagePack;

/**
 * A behavior: code or design mode, for actors, scenes or free-standing (arbitrary) classes. An
 * attached event is the event sheet of one actor type or scene.
 */
public class ISnippet extends AbstractResource
{
	/**
	 * One LanguagePack, fetched when the class loads, supplies the texts used by getNiceName and
	 * getNiceNameInformative.
	 */
	private static final LanguagePack lang = LanguagePack.get();

	public enum SnippetType
	{
		ACTOR,
		SCENE,
		ARBITRARY
	}

	/**
	 * What a design-mode behavior's class provides to its blocks.
	 */
	public static final class DesignModeTemplate
	{
		public final Context[] classContext;

		/**
		 * Each context string is parsed once, so a template holds one Context per argument; with
		 * no arguments classContext is an empty array.
		 */
		private DesignModeTemplate(String... contexts)
		{
			classContext = new Context[contexts.length];

			for(int i = 0; i < contexts.length; i++)
			{
				classContext[i] = Context.parse(contexts[i]);
			}
		}
	}

	/**
	 * These templates are created once and shared: getDesignModeTemplate hands out the same
	 * objects, so a change to a classContext array reaches every behavior of that kind.
	 */
	private static final DesignModeTemplate ACTOR_TEMPLATE = new DesignModeTemplate("[c]actor");
	private static final DesignModeTemplate SCENE_TEMPLATE = new DesignModeTemplate("[c]scene");
	private static final DesignModeTemplate PLAIN_TEMPLATE = new DesignModeTemplate();

	private String classname;
	private String packageName;
	private int category;
	private boolean shared;
	private int onlineID;
	private int drawOrder;
	private SnippetType type;
	private int sceneID;
	private int actorID;
	private boolean design;
	private boolean arbitrary;
	/**
	 * attachedEvent is not a constructor parameter, so it starts false and changes only through
	 * setAttachedEvent or setTo.
	 */
	private boolean attachedEvent;

	private String userData;
	private ImageIcon icon;

	private HashMap<Integer,IVariable> variables = new HashMap<Integer,IVariable>();
	private HashMap<Integer,BehaviorEvent> events = new HashMap<Integer,BehaviorEvent>();
	private HashMap<Integer,CustomBlock> customBlocks = new HashMap<Integer,CustomBlock>();
	private HashMap<Integer,Definition> customReceivers = new HashMap<Integer,Definition>();

	public ISnippet(int ID, String name, String classname, int category, String description, boolean shared, int onlineID, int drawOrder, SnippetType type, int sceneID, int actorID, boolean design, boolean arbitrary, String packageName)
	{
		super(ID, name, description);
		this.classname = classname;
		this.category = category;
		this.shared = shared;
		this.onlineID = onlineID;
		this.drawOrder = drawOrder;
		this.type = type;
		this.sceneID = sceneID;
		this.actorID = actorID;
		this.design = design;
		this.arbitrary = arbitrary;
		this.packageName = packageName;
	}

	//-------------------------------------------------------------------------------
	// Kind
	//-------------------------------------------------------------------------------

	public SnippetType getType()
	{
		return type;
	}

	public void setType(SnippetType type)
	{
		this.type = type;
	}

	public boolean isActor()
	{
		return type == SnippetType.ACTOR;
	}

	public boolean isScene()
	{
		return type == SnippetType.SCENE;
	}

	/**
	 * The arbitrary flag wins over the type, so a flagged behavior of type ACTOR reports both
	 * isActor and isArbitrary as true.
	 */
	public boolean isArbitrary()
	{
		return arbitrary || type == SnippetType.ARBITRARY;
	}

	public boolean isDesignMode()
	{
		return design;
	}

	public boolean isAttachedEvent()
	{
		return attachedEvent;
	}

	public void setAttachedEvent(boolean attachedEvent)
	{
		this.attachedEvent = attachedEvent;
	}

	/**
	 * Both conditions must hold; an attached event whose type is ARBITRARY is neither an actor
	 * event nor a scene event.
	 */
	public boolean isAttachedActorEvent()
	{
		return attachedEvent && isActor();
	}

	public boolean isAttachedSceneEvent()
	{
		return attachedEvent && isScene();
	}

	public int getSceneID()
	{
		return sceneID;
	}

	public void setSceneID(int sceneID)
	{
		this.sceneID = sceneID;
	}

	public int getActorID()
	{
		return actorID;
	}

	//-------------------------------------------------------------------------------
	// Naming
	//-------------------------------------------------------------------------------

	public String getClassname()
	{
		return classname;
	}

	public void setClassname(String classname)
	{
		this.classname = classname;
	}

	public String getPackageName()
	{
		return packageName;
	}

	/**
	 * The name shown to the user: an attached event is named after the actor type or scene it
	 * belongs to.
	 */
	public String getNiceName()
	{
		// Without a current game, or when the owner is not found, the plain name is returned; for
		// example a scene event whose sceneID matches no scene falls back to name.
		if(attachedEvent && Game.getGame() != null)
		{
			if(isScene())
			{
				SceneModel s = Game.getGame().getScene(sceneID);

				if(s != null)
				{
					return lang.get("snippet.events.of", s.getName());
				}
			}
			else if(isActor())
			{
				// The resource table is checked for null before the lookup, so an actor event
				// falls back to its plain name while the game has no resources yet.
				Resource r = Game.getGame().getResources() == null ? null : Game.getGame().getResource(actorID);

				if(r != null)
				{
					return lang.get("snippet.events.of", r.getName());
				}
			}
		}

		return name;
	}

	/**
	 * The nice name followed by the behavior's kind, and its ID when withID is set.
	 */
	public String getNiceNameInformative(boolean withID)
	{
		// Arbitrary behaviors get no kind suffix, and every type other than ACTOR gets the scene
		// label; an actor behavior named Jump with ID 7 and withID set reads as Jump, the actor
		// label in parentheses, then [7].
		String kind = isArbitrary() ? "" : " (" + lang.get(isActor() ? "snippet.type.actor" : "snippet.type.scene") + ")";
		return getNiceName() + kind + (withID ? " [" + ID + "]" : "");
	}

	//-------------------------------------------------------------------------------
	// Properties
	//-------------------------------------------------------------------------------

	public int getCategory()
	{
		return category;
	}

	public boolean isShared()
	{
		return shared;
	}

	public void setShared(boolean shared)
	{
		this.shared = shared;
	}

	public int getOnlineID()
	{
		return onlineID;
	}

	public void setOnlineID(int onlineID)
	{
		this.onlineID = onlineID;
	}

	public int getDrawOrder()
	{
		return drawOrder;
	}

	/**
	 * The code text of a code-mode behavior while it is edited; null when not held in memory.
	 */
	public String getUserData()
	{
		return userData;
	}

	public void setUserData(String userData)
	{
		this.userData = userData;
	}

	public ImageIcon getIcon()
	{
		return icon;
	}

	public void setIcon(Image img)
	{
		// A null image clears the icon; otherwise the image is wrapped in a new ImageIcon.
		icon = img == null ? null : new ImageIcon(img);
	}

	//-------------------------------------------------------------------------------
	// Contents
	//-------------------------------------------------------------------------------

	public HashMap<Integer,IVariable> getVariables()
	{
		return variables;
	}

	/**
	 * New variable IDs are one past the largest key in use, so a gap left by a removed variable is
	 * not filled.
	 */
	public int nextVarID()
	{
		return nextKey(variables);
	}

	public HashMap<Integer,BehaviorEvent> getEvents()
	{
		return events;
	}

	public HashMap<Integer,CustomBlock> getCustomBlocks()
	{
		return customBlocks;
	}

	public void addCustomBlock(int ID, CustomBlock cb)
	{
		customBlocks.put(ID, cb);
	}

	public DesignModeTemplate getDesignModeTemplate()
	{
		// The arbitrary check comes first, so a flagged behavior gets the empty template whatever
		// its type, and a type that is neither ACTOR nor SCENE gets it too.
		return isArbitrary() ? PLAIN_TEMPLATE : isActor() ? ACTOR_TEMPLATE : isScene() ? SCENE_TEMPLATE : PLAIN_TEMPLATE;
	}

	public void addCustomReceiver(int ID, Definition def)
	{
		customReceivers.put(ID, def);
	}

	public HashMap<Integer,Definition> getCustomReceivers()
	{
		return customReceivers;
	}

	public Definition getCustomReceiver(int ID)
	{
		return customReceivers.get(ID);
	}

	public int nextReceiverID()
	{
		return nextKey(customReceivers);
	}

	/**
	 * Returns the largest key plus one, or 0 for an empty map since max starts at -1; keys {0, 2,
	 * 5} give 6, and a key of Integer.MAX_VALUE would wrap the result to Integer.MIN_VALUE.
	 */
	private static int nextKey(HashMap<Integer,?> map)
	{
		int max = -1;

		for(int k : map.keySet())
		{
			max = Math.max(max, k);
		}

		return max + 1;
	}

	//-------------------------------------------------------------------------------
	// Copy
	//-------------------------------------------------------------------------------

	@Override
	public ISnippet copy()
	{
		// The constructor fields are set twice, once here and again in setTo, which also adds
		// attachedEvent, userData, icon and the maps; a copy depends on setTo for those.
		ISnippet s = new ISnippet(ID, name, classname, category, description, shared, onlineID, drawOrder, type, sceneID, actorID, design, arbitrary, packageName);
		s.setTo(this);
		return s;
	}

	/**
	 * Takes over every property; variables and events are copied, custom blocks and receivers are
	 * held in new maps over the same objects.
	 */
	@Override
	public void setTo(AbstractResource r)
	{
		// The base fields ID, name, description and parent folder are taken first, so a resource
		// that is not an ISnippet fails at the cast after they have already changed.
		super.setTo(r);
		ISnippet s = (ISnippet) r;

		classname = s.classname;
		packageName = s.packageName;
		category = s.category;
		shared = s.shared;
		onlineID = s.onlineID;
		drawOrder = s.drawOrder;
		type = s.type;
		sceneID = s.sceneID;
		actorID = s.actorID;
		design = s.design;
		arbitrary = s.arbitrary;
		attachedEvent = s.attachedEvent;
		userData = s.userData;
		icon = s.icon;

		// Copied variables are keyed by each copy's own getID rather than the source key, so a
		// variable stored under a key that differs from its ID ends up under its ID.
		variables = new HashMap<Integer,IVariable>();

		for(IVariable v : s.variables.values())
		{
			variables.put(v.getID(), v.copy());
		}

		events = new HashMap<Integer,BehaviorEvent>();

		for(BehaviorEvent e : s.events.values())
		{
			events.put(e.getID(), e.copy());
		}

		// The maps are new but the CustomBlock and Definition objects are the same, so editing a
		// block through the copy also changes the source.
		customBlocks = new HashMap<Integer,CustomBlock>(s.customBlocks);
		customReceivers = new HashMap<Integer,Definition>(s.customReceivers);
	}
}
