/*
 * Holds one placed actor's state as plain fields with getters and setters, and points to its actor
 * type through a Reference rather than holding the type. getActorType resolves that reference
 * against the open game on each call, so it returns whatever resource has that ID at the time.
 * copy builds a new instance from the reference's copy() and from each behavior instance's copy().
 */
package callera.core.lib.actor;

import java.util.HashMap;

import callera.core.api.Reference;
import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.lib.Game;
import callera.core.lib.Resource;

/**
 * An actor placed in a scene: its own ID, the actor type it is made from, place, layer, angle and
 * scale. A customized actor carries its own behavior instances (keyed by behavior ID).
 */
public class ActorInstance
{
	private int ID;
	private String name;
	private Reference actorType;
	private int x, y;
	private int layerID;
	private int orderInLayer;
	private float angle;
	/**
	 * The constructor always sets both, so these starting values never show.
	 */
	private float scaleX = 1, scaleY = 1;
	private boolean customized;
	private HashMap<Integer,SnippetInstance> snippets = new HashMap<Integer,SnippetInstance>();

	public ActorInstance(int ID, String name, Reference actorType, int x, int y, int layerID, int orderInLayer, float angle, float scaleX, float scaleY, boolean customized)
	{
		this.ID = ID;
		this.name = name;
		this.actorType = actorType;
		this.x = x;
		this.y = y;
		this.layerID = layerID;
		this.orderInLayer = orderInLayer;
		this.angle = angle;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.customized = customized;
	}

	public ActorInstance copy()
	{
		ActorInstance a = new ActorInstance(ID, name, actorType.copy(), x, y, layerID, orderInLayer, angle, scaleX, scaleY, customized);

		for(java.util.Map.Entry<Integer,SnippetInstance> e : snippets.entrySet())
		{
			// A null entry stays null under the same key rather than being copied, so the copy
			// keeps the same set of keys.
			a.snippets.put(e.getKey(), e.getValue() == null ? null : e.getValue().copy());
		}

		return a;
	}

	public int getID()
	{
		return ID;
	}

	public void setID(int ID)
	{
		this.ID = ID;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Reference getActorReference()
	{
		return actorType;
	}

	/**
	 * The actor type, or null when the game has no actor type with the referenced ID.
	 */
	public IActorType getActorType()
	{
		// With no open game or no resource list there is nothing to look the ID up in, so null is
		// returned instead of failing.
		if(Game.getGame() == null || Game.getGame().getResources() == null)
		{
			return null;
		}

		Resource r = Game.getGame().getResource(actorType.getID());
		// An ID that belongs to another kind of resource, such as a sprite, also gives null.
		return r instanceof IActorType ? (IActorType) r : null;
	}

	public void setActorType(IActorType type)
	{
		// Stores the type's reference copy rather than the type itself; a null type throws
		// NullPointerException.
		actorType = type.getReferenceCopy();
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public void setLocation(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public int getLayerID()
	{
		return layerID;
	}

	public int getOrderInLayer()
	{
		return orderInLayer;
	}

	public void setOrderInLayer(int orderInLayer)
	{
		this.orderInLayer = orderInLayer;
	}

	public float getAngle()
	{
		return angle;
	}

	public void setAngle(float angle)
	{
		this.angle = angle;
	}

	public float getScaleX()
	{
		return scaleX;
	}

	public float getScaleY()
	{
		return scaleY;
	}

	public void setScale(float scaleX, float scaleY)
	{
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}

	public boolean isCustomized()
	{
		return customized;
	}

	public void setCustomized(boolean customized)
	{
		this.customized = customized;
	}

	public HashMap<Integer,SnippetInstance> getSnippets()
	{
		return snippets;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
