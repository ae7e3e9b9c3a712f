package callera.sw.editors.scene;

import callera.core.lib.scene.SceneModel;
import callera.sw.app.doc.AbstractEditor;

public class SceneEditor extends AbstractEditor
{
	public SceneEditor(SceneModel scene, SceneTab tab)
	{
		super(scene, tab);
	}
}
