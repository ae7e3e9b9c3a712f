package callera.core.engine.actor;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.ImageIcon;

import callera.core.api.Reference;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.lib.AbstractResource;
import callera.core.lib.AtlasResource;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.sw.data.EditableSprite;

/**
 * An actor type: its sprite (a resource of its own), collision group, atlas, attached event
 * behavior and the behaviors attached to it, keyed by behavior ID.
 */
public class IActorType extends Resource implements AtlasResource
{
	private int spriteID;
	private EditableSprite sprite;
	private int groupID;
	private int atlasID;
	private int eventSnippetID;
	private HashMap<Integer,SnippetInstance> snippets = new HashMap<Integer,SnippetInstance>();

	public IActorType(Reference ref, String name, String desc, int spriteID, int groupID, int atlasID, int eventSnippetID)
	{
		super(name, desc, ref);
		this.spriteID = spriteID;
		this.groupID = groupID;
		this.atlasID = atlasID;
		this.eventSnippetID = eventSnippetID;
	}

	/**
	 * The sprite set with setSprite, or else the game's resource with the stored sprite ID.
	 */
	public EditableSprite getSprite()
	{
		if(sprite == null && spriteID != -1 && Game.getGame() != null && Game.getGame().getResources() != null)
		{
			Resource r = Game.getGame().getResource(spriteID);

			if(r instanceof EditableSprite)
			{
				sprite = (EditableSprite) r;
			}
		}

		return sprite;
	}

	public void setSprite(EditableSprite sprite)
	{
		this.sprite = sprite;
		this.spriteID = sprite == null ? -1 : sprite.getID();

		// The actor type that receives a sprite becomes its parent.
		if(sprite != null)
		{
			sprite.setParent(getID());
		}
	}

	public int getSpriteID()
	{
		return sprite == null ? spriteID : sprite.getID();
	}

	public int getGroupID()
	{
		return groupID;
	}

	public void setGroupID(int groupID)
	{
		this.groupID = groupID;
	}

	@Override
	public int getAtlasID()
	{
		return atlasID;
	}

	@Override
	public void setAtlasID(int atlasID)
	{
		this.atlasID = atlasID;
	}

	public int getEventSnippetID()
	{
		return eventSnippetID;
	}

	public void setEventSnippetID(int eventSnippetID)
	{
		this.eventSnippetID = eventSnippetID;
	}

	public HashMap<Integer,SnippetInstance> getSnippets()
	{
		return snippets;
	}

	/**
	 * Loads the sprite's images at every scale.
	 */
	@Override
	public void load() throws IOException
	{
		EditableSprite s = getSprite();

		if(s != null)
		{
			s.loadImages();
			s.loadScaledImages();
		}

		super.load();
	}

	@Override
	public ImageIcon getSmallThumbnail()
	{
		EditableSprite s = getSprite();
		return s == null ? icon : s.getSmallThumbnail();
	}

	@Override
	public BufferedImage generateThumbnail()
	{
		EditableSprite s = getSprite();
		return s == null ? null : s.generateThumbnail();
	}

	@Override
	public IActorType copy()
	{
		IActorType a = new IActorType(getReferenceCopy(), name, description, spriteID, groupID, atlasID, eventSnippetID);
		a.setTo(this);
		return a;
	}

	/**
	 * Takes over every property; the behavior instances are copied, the sprite is shared.
	 */
	@Override
	public void setTo(AbstractResource r)
	{
		super.setTo(r);
		IActorType a = (IActorType) r;
		spriteID = a.spriteID;
		sprite = a.sprite;
		groupID = a.groupID;
		atlasID = a.atlasID;
		eventSnippetID = a.eventSnippetID;
		snippets = new HashMap<Integer,SnippetInstance>();

		for(java.util.Map.Entry<Integer,SnippetInstance> e : a.snippets.entrySet())
		{
			snippets.put(e.getKey(), e.getValue() == null ? null : e.getValue().copy());
		}
	}
}
