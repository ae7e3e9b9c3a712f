package callera.sw.io.write.resource;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.engine.actor.IActorType;
import callera.core.lib.Game;
import callera.core.lib.Resource;

/**
 * <actor id name desc sprite group atlasID eventsnippetid shared oid> with the actor type's
 * behaviors (SceneWriter.writeSnippets), as ActorTypeReader reads it.
 */
public class ActorTypeWriter extends ResourceWriter
{
	public ActorTypeWriter()
	{
		super("actor", IActorType.class);
	}

	@Override
	public Element write(Resource r, Document doc) throws IOException
	{
		IActorType a = (IActorType) r;
		Element e = begin(a, doc);
		e.setAttribute("sprite", String.valueOf(a.getSpriteID()));
		e.setAttribute("group", String.valueOf(a.getGroupID()));
		e.setAttribute("atlasID", String.valueOf(a.getAtlasID()));
		e.setAttribute("eventsnippetid", String.valueOf(a.getEventSnippetID()));
		e.appendChild(SceneWriter.writeSnippets(doc, a.getSnippets(), Game.getGame(), true));
		return e;
	}
}
