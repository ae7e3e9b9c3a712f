/*
 * Builds a fixed set of resource types when the class loads: each static field comes from add,
 * which also files the type in a tag-keyed map kept in declaration order. get looks a type up by
 * its tag. typeOf walks the same order and returns the first type whose class accepts the object,
 * so an object matching several classes gets the earliest-declared type.
 */
package callera.core.lib;

import java.util.LinkedHashMap;
import java.util.Map;

import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.scene.SceneModel;
import callera.sw.data.CustomBlock;
import callera.sw.data.EditableBackground;
import callera.sw.data.EditableFont;
import callera.sw.data.EditableSprite;
import callera.sw.data.EditableTileset;

/**
 * The resource types of a game, by tag.
 */
public final class ResourceTypes
{
	private ResourceTypes()
	{
	}

	/**
	 * Must stay above the fields below: static initializers run in text order, and add needs this
	 * map to exist already, or the first add would fail on a null map.
	 */
	private static final Map<String,ResourceType> types = new LinkedHashMap<String,ResourceType>();

	public static final ResourceType actor = add("actor", IActorType.class);
	public static final ResourceType sprite = add("sprite", EditableSprite.class);
	public static final ResourceType tileset = add("tileset", EditableTileset.class);
	public static final ResourceType background = add("background", EditableBackground.class);
	public static final ResourceType font = add("font", EditableFont.class);
	public static final ResourceType sound = add("sound", ISoundClip.class);
	public static final ResourceType customBlock = add("customblock", CustomBlock.class);
	public static final ResourceType scene = add("scene", SceneModel.class);
	public static final ResourceType snippet = add("snippet", ISnippet.class);
	public static final ResourceType pack = add("pack", Pack.class);

	private static ResourceType add(String id, Class<?> c)
	{
		ResourceType t = new ResourceType(id, c);
		types.put(id, t);
		return t;
	}

	/**
	 * The type with this tag, or null.
	 */
	public static ResourceType get(String id)
	{
		return types.get(id);
	}

	/**
	 * The type whose class the resource is an instance of, or null.
	 */
	public static ResourceType typeOf(Object r)
	{
		for(ResourceType t : types.values())
		{
			if(t.getResourceClass().isInstance(r))
			{
				return t;
			}
		}

		return null;
	}
}
