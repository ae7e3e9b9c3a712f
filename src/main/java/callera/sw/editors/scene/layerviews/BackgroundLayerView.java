/*
 * Draws one background layer over the scene's pixel size, chosen by the background's kind: a solid
 * colour fill, a top-to-bottom gradient, or the first frame of an image background, drawn once at
 * the origin or tiled over the scene.
 */
package callera.sw.editors.scene.layerviews;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;

import callera.core.lib.background.Background;
import callera.core.lib.background.ColorBackground;
import callera.core.lib.background.GradientBackground;
import callera.core.lib.scene.BackgroundLayer;
import callera.sw.data.EditableBackground;
import callera.sw.editors.scene.EditorSceneModel;

/**
 * A background layer: an image background (repeated over the scene when it repeats), or the
 * scene's colour or gradient.
 */
public class BackgroundLayerView extends LayerView
{
	public BackgroundLayerView(BackgroundLayer model)
	{
		super(model);
	}

	public Background getBackground()
	{
		return ((BackgroundLayer) model).getBackground();
	}

	@Override
	protected void paintLayer(Graphics2D g, EditorSceneModel scene)
	{
		Background b = getBackground();
		int w = scene.getWidth();
		int h = scene.getHeight();

		if(b instanceof ColorBackground)
		{
			ColorBackground c = (ColorBackground) b;

			// An empty colour background draws nothing, so the layers beneath stay visible.
			if(!c.isEmpty())
			{
				g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue()));
				g.fillRect(0, 0, w, h);
			}
		}
		else if(b instanceof GradientBackground)
		{
			GradientBackground gb = (GradientBackground) b;
			// The gradient goes from the first colour at y 0 to the second colour at the scene's
			// height, and is the same at every x.
			g.setPaint(new GradientPaint(0, 0, new Color(gb.getR1(), gb.getG1(), gb.getB1()), 0, h, new Color(gb.getR2(), gb.getG2(), gb.getB2())));
			g.fillRect(0, 0, w, h);
		}
		else if(b instanceof EditableBackground)
		{
			EditableBackground eb = (EditableBackground) b;
			eb.loadImages();
			Image img = eb.getAnimation().getImage(0);

			// A missing or zero-sized frame is skipped, which also keeps the tiling loops from
			// stepping by zero.
			if(img == null || img.getWidth(null) <= 0 || img.getHeight(null) <= 0)
			{
				return;
			}

			if(!eb.isRepeating())
			{
				g.drawImage(img, 0, 0, null);
				return;
			}

			// Tiles start at the origin, and the last row and column may run past the edge; for
			// example, a 100-wide image in a 250-wide scene is drawn at x 0, 100 and 200.
			for(int y = 0; y < h; y += img.getHeight(null))
			{
				for(int x = 0; x < w; x += img.getWidth(null))
				{
					g.drawImage(img, x, y, null);
				}
			}
		}
	}
}
