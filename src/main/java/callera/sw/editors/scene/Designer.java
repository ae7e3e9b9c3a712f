/*
 * Swing canvas that edits a scene with the mouse and keyboard. Presses and drags go through apply,
 * which turns screen points into scene points by zoom and then into tile cells, and acts according
 * to the current tool. handleKey is called from outside, by the global key dispatcher, for the
 * selected actor. Every edit goes through changed, which runs the onChange callback and repaints,
 * and the selected actor and drag offset are shared between mouse, keys and painting.
 */
package callera.sw.editors.scene;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import callera.core.engine.actor.IActorType;
import callera.core.lib.scene.SceneModel;
import callera.sw.data.EditableTile;
import callera.sw.editors.scene.layerviews.InteractiveLayerView;
import callera.sw.editors.scene.layerviews.LayerView;
import callera.sw.editors.scene.liteview.LiteDesigner;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.loc.LanguagePack;

/**
 * The scene canvas of a scene tab: the scene drawn as in LiteDesigner, edited with the current
 * tool on the current tile layer (paint or erase tiles, place, move and delete actors).
 */
public class Designer extends LiteDesigner
{
	private static final LanguagePack lang = LanguagePack.get();

	/**
	 * Run after each edit, but not after a selection alone.
	 */
	private final Runnable onChange;
	private Tools.Tool tool = Tools.Tool.SELECT;
	/**
	 * Layer that receives painted tiles and new actors, and that SELECT hit-tests. The constructor
	 * always leaves it set.
	 */
	private InteractiveLayerView layer;
	private EditableTile tile;
	private IActorType actorType;
	private ActorSelection selected;
	/**
	 * Offset from the actor's position to the press point, so a drag keeps the grab point under
	 * the cursor. A press at (110,50) on an actor at (100,40) gives 10,10, and a drag to (200,80)
	 * then moves it to (190,70).
	 */
	private int dragX;
	private int dragY;

	public Designer(SceneModel scene, Runnable onChange)
	{
		super(scene);
		this.onChange = onChange;
		setFocusable(true);

		// The reverse-sorted list is top layer first, so the topmost tile layer is picked.
		for(LayerView l : model.getReverseSortedLayers())
		{
			if(l instanceof InteractiveLayerView)
			{
				layer = (InteractiveLayerView) l;
				break;
			}
		}

		// A new scene has no layers yet: it gets its first tile layer.
		if(layer == null)
		{
			layer = model.addTileLayer(lang.get("scene.layer") + " 0");
		}

		MouseAdapter mouse = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// A click takes the keyboard focus for the canvas before the tool acts.
				requestFocusInWindow();
				apply(sceneX(e), sceneY(e), true);
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				apply(sceneX(e), sceneY(e), false);
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	private int sceneX(MouseEvent e)
	{
		// Screen pixels are divided by zoom and truncated. At zoom 2, x 301 gives scene x 150.
		return (int) (e.getX() / zoom);
	}

	private int sceneY(MouseEvent e)
	{
		return (int) (e.getY() / zoom);
	}

	public void useTool(Tools.Tool tool)
	{
		Tools.Tool old = this.tool;
		this.tool = tool;
		// Listeners of "tool" hear each change, but Swing fires nothing when the old and new tool
		// are equal.
		firePropertyChange("tool", old, tool);
	}

	public Tools.Tool getTool()
	{
		return tool;
	}

	public void setTile(EditableTile tile)
	{
		this.tile = tile;
	}

	public void setActorType(IActorType actorType)
	{
		this.actorType = actorType;
	}

	public void setLayer(InteractiveLayerView layer)
	{
		this.layer = layer;
	}

	public InteractiveLayerView getLayer()
	{
		return layer;
	}

	private void apply(int x, int y, boolean press)
	{
		// Cell is the scene pixel divided by the tile size, which is clamped to at least 1 against
		// division by zero. With 32-pixel tiles, x 70 gives column 2, and the model's setTile
		// ignores cells outside the grid.
		int col = x / Math.max(1, model.getTileWidth());
		int row = y / Math.max(1, model.getTileHeight());

		switch(tool)
		{
			case PENCIL:
				// Paints on press and on every drag step, and does nothing while no tile is
				// chosen.
				if(tile != null)
				{
					model.setTile(layer, col, row, tile);
					changed();
				}
				break;

			case ERASER:
				// Only a cell that holds a tile counts as an edit, so dragging over empty cells
				// fires no onChange.
				if(layer.getTileAt(col, row) != null)
				{
					model.setTile(layer, col, row, null);
					changed();
				}
				break;

			case ACTOR:
				// Places only on press, so a drag does not leave a trail of actors, and the new
				// actor becomes the selection.
				if(press && actorType != null)
				{
					selected = model.addActor(actorType, x, y, layer);
					changed();
				}
				break;

			case SELECT:
				if(press)
				{
					// A miss clears the selection, and the repaint updates the outline even though
					// nothing was edited.
					selected = layer.getLayer().getActorAtPoint(x, y);

					if(selected != null)
					{
						dragX = x - selected.getX();
						dragY = y - selected.getY();
					}

					repaint();
				}
				else if(selected != null)
				{
					// Drag steps move the grabbed actor by the stored offset, and a drag that
					// started on nothing does nothing.
					model.moveActor(selected, x - dragX, y - dragY);
					changed();
				}
				break;
		}
	}

	private void changed()
	{
		// The callback runs before the repaint.
		onChange.run();
		repaint();
	}

	/**
	 * Delete removes the selected actor and the arrow keys move it by a pixel. True when the
	 * key was used.
	 */
	public boolean handleKey(KeyEvent e)
	{
		// With nothing selected, every key returns false, so the dispatcher lets it continue to
		// the rest of the window.
		if(selected == null)
		{
			return false;
		}

		switch(e.getKeyCode())
		{
			case KeyEvent.VK_DELETE:
			case KeyEvent.VK_BACK_SPACE:
				model.removeActor(selected);
				selected = null;
				changed();
				return true;
			// Arrow keys break out of the switch to the shared changed call below, while Delete
			// returns early after its own.
			case KeyEvent.VK_LEFT: model.moveActor(selected, selected.getX() - 1, selected.getY()); break;
			case KeyEvent.VK_RIGHT: model.moveActor(selected, selected.getX() + 1, selected.getY()); break;
			case KeyEvent.VK_UP: model.moveActor(selected, selected.getX(), selected.getY() - 1); break;
			case KeyEvent.VK_DOWN: model.moveActor(selected, selected.getX(), selected.getY() + 1); break;
			// Other keys are left untouched and trigger no repaint.
			default: return false;
		}

		changed();
		return true;
	}

	/**
	 * Takes the instances of an actor type (deleted from the game) out of the scene.
	 */
	public void removeActorsOf(IActorType type)
	{
		// Iterates over a copy because removeActor takes entries out of the collection being read.
		// Actors match by the ID of their actor reference.
		for(ActorSelection s : new java.util.ArrayList<ActorSelection>(model.getActors()))
		{
			if(s.getActor().getActorReference().getID() == type.getID())
			{
				model.removeActor(s);
				// Drops the selection only when it was the removed actor.
				selected = selected == s ? null : selected;
				changed();
			}
		}
	}

	/**
	 * Places an instance of the actor type in the middle of the visible part of the scene.
	 */
	public void addActorInView(IActorType type)
	{
		Rectangle r = getVisibleRect();
		// A zero-size visible rectangle falls back to the scene's centre. Otherwise the
		// rectangle's centre is divided by zoom, so a visible span of 0 to 800 at zoom 2 gives x
		// 200.
		int x = r.width == 0 ? model.getWidth() / 2 : (int) (r.getCenterX() / zoom);
		int y = r.height == 0 ? model.getHeight() / 2 : (int) (r.getCenterY() / zoom);
		selected = model.addActor(type, x, y, layer);
		changed();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		if(selected != null)
		{
			// A copy of the graphics keeps the scale and stroke from leaking into later painting.
			// Bounds are in scene units, so at zoom 2 the 2-pixel stroke shows 4 pixels wide.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.scale(zoom, zoom);
			g2.setColor(Color.YELLOW);
			g2.setStroke(new BasicStroke(2));
			g2.draw(selected.getBounds());
			g2.dispose();
		}
	}
}
