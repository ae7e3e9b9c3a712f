/*
 * Base for drawing one scene layer. paint skips hidden layers; otherwise it applies the layer's
 * opacity and offset around the subclass's paintLayer and then restores both, so later layers are
 * drawn unaffected.
 */
package callera.sw.editors.scene.layerviews;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;

import callera.core.lib.scene.LayerBase;
import callera.sw.editors.scene.EditorSceneModel;

/**
 * The view of one scene layer: it draws the layer (at the layer's opacity, when visible).
 */
public abstract class LayerView
{
	public final LayerBase model;

	protected LayerView(LayerBase model)
	{
		this.model = model;
	}

	public int getID()
	{
		return model.getID();
	}

	public int getZOrder()
	{
		return model.getZOrder();
	}

	public void paint(Graphics2D g, EditorSceneModel scene)
	{
		if(!model.isVisible())
		{
			return;
		}

		Composite c = g.getComposite();
		// Opacity is a percentage clamped to 0..100; for example, 150 draws fully opaque and 40
		// draws at alpha 0.4.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, Math.min(100, model.getOpacity())) / 100f));
		g.translate(model.getXOffset(), model.getYOffset());
		paintLayer(g, scene);
		g.translate(-model.getXOffset(), -model.getYOffset());
		g.setComposite(c);
	}

	protected abstract void paintLayer(Graphics2D g, EditorSceneModel scene);

	@Override
	public String toString()
	{
		return model.getName();
	}
}
