package callera.sw.app.center;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.ResourceTypes;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.editors.scene.dialogs.ScenePropertiesPanel;

/**
 * The scenes of the game. A new scene joins the game when it is first saved.
 */
@SuppressWarnings("serial")
public class ScenePage extends ResourcePage
{
	public ScenePage()
	{
		super(ResourceTypes.scene, "gamecenter.scenes");
	}

	@Override
	protected Collection<? extends AbstractResource> getItems()
	{
		Map<Integer, AbstractResource> scenes = new HashMap<Integer, AbstractResource>(Game.getGame().getSceneMap());
		// A new scene still unsaved is listed through its open tab.
		scenes.putAll(SW.get().getWorkspace().getAllOpenedResourcesOfType(SceneModel.class));
		return scenes.values();
	}

	@Override
	public void create(Object result, AppCallback callback)
	{
		SceneModel scene = new SceneModel(ScenePropertiesPanel.nextSceneID(Game.getGame()), result.toString(), "");
		scene.markAsLoaded();
		openNew(scene, callback);
	}
}
