package callera.sw.editors.scene;

import callera.core.engine.actor.IActorType;
import callera.core.lib.AbstractResource;
import callera.core.lib.scene.SceneModel;
import callera.sw.app.doc.AbstractEditor;

public class SceneEditor extends AbstractEditor
{
	public SceneEditor(SceneModel scene, SceneTab tab)
	{
		super(scene, tab);
	}

	/**
	 * A deleted actor type leaves the scene and its list of actor types.
	 */
	@Override
	public void onDeleteResource(AbstractResource r)
	{
		if(r instanceof IActorType)
			((SceneTab) component).removeActorType((IActorType) r);
	}
}
