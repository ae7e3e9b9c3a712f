/*
 * Binds an actor type to its ActorTab through the AbstractEditor constructor.
 */
package callera.sw.editors.actor;

import callera.core.engine.actor.IActorType;
import callera.sw.app.doc.AbstractEditor;

public class ActorEditor extends AbstractEditor
{
	public ActorEditor(IActorType actor, ActorTab tab)
	{
		super(actor, tab);
	}
}
