/*
 * Draws a tile-and-actor layer. First it draws each grid cell that holds a tile image, stretched
 * to the scene's tile size. Then it draws the layer's actors in ascending order-in-layer, so
 * higher orders land on top.
 */
package callera.sw.editors.scene.layerviews;

import java.awt.Graphics2D;
import java.awt.Image;

import callera.core.lib.scene.InteractiveLayer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.Layer;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.select.TileSelection;

/**
 * A tile-and-actor layer. Its editor Layer holds the tiles as selections and indexes the actors;
 * the tile data are those of the scene's InteractiveLayer, which the writers read.
 */
public class InteractiveLayerView extends LayerView
{
	private final Layer layer;

	public InteractiveLayerView(InteractiveLayer model, Layer layer)
	{
		super(model);
		this.layer = layer;
	}

	public Layer getLayer()
	{
		return layer;
	}

	public TileSelection getTileAt(int col, int row)
	{
		return layer.getTileAt(col, row);
	}

	@Override
	protected void paintLayer(Graphics2D g, EditorSceneModel scene)
	{
		// The grid size comes from the scene, not the layer, and cells with no tile or no image
		// stay empty.
		for(int row = 0; row < scene.getModel().getHeightInTiles(); row++)
		{
			for(int col = 0; col < scene.getModel().getWidthInTiles(); col++)
			{
				TileSelection t = layer.getTileAt(col, row);
				Image img = t == null ? null : t.getImage();

				if(img != null)
				{
					g.drawImage(img, col * scene.getTileWidth(), row * scene.getTileHeight(), scene.getTileWidth(), scene.getTileHeight(), null);
				}
			}
		}

		java.util.List<ActorSelection> actors = layer.getActors();
		// The list the layer returns is sorted in place, so its own order changes too.
		actors.sort((a, b) -> Integer.compare(a.getActor().getOrderInLayer(), b.getActor().getOrderInLayer()));

		for(ActorSelection a : actors)
		{
			Image img = a.getImage();
			// Each actor gets its own graphics copy so that its translate, rotate and scale do not
			// carry over to the next actor; dispose then releases the copy.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.translate(a.getX(), a.getY());
			// Turns about the centre of the scaled sprite, as ActorSelection's area does, and
			// draws a scale of 0 as 1.
			g2.rotate(Math.toRadians(a.getAngle()), a.getWidth() * a.getScaleX() / 2.0, a.getHeight() * a.getScaleY() / 2.0);
			g2.scale(a.getScaleX() == 0 ? 1 : a.getScaleX(), a.getScaleY() == 0 ? 1 : a.getScaleY());

			if(img != null)
				g2.drawImage(img, 0, 0, null);
			else
				g2.drawRect(0, 0, a.getWidth() - 1, a.getHeight() - 1);

			g2.dispose();
		}
	}
}
