package callera.sw.editors.scene;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import callera.core.engine.actor.IActorType;
import callera.core.lib.actor.ActorInstance;
import callera.core.lib.background.Background;
import callera.core.lib.joints.CalleraJointDef;
import callera.core.lib.scene.BackgroundLayer;
import callera.core.lib.scene.InteractiveLayer;
import callera.core.lib.scene.LayerBase;
import callera.core.lib.scene.Region;
import callera.core.lib.scene.SceneModel;
import callera.core.lib.scene.TerrainRegion;
import callera.core.lib.scene.TileData;
import callera.sw.data.EditableTile;
import callera.sw.editors.scene.layerviews.BackgroundLayerView;
import callera.sw.editors.scene.layerviews.InteractiveLayerView;
import callera.sw.editors.scene.layerviews.LayerView;
import callera.sw.editors.scene.liteview.LiteDesigner;
import callera.sw.editors.scene.regions.RegionSelection;
import callera.sw.editors.scene.regions.TerrainRegionSelection;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.select.JointSelection;
import callera.sw.editors.scene.select.Selection;
import callera.sw.editors.scene.select.TileSelection;
import callera.sw.util.gfx.BlendMode;

/**
 * The editable form of a loaded scene: a view per layer (the scene's colour background at the
 * bottom, then its layers by order) and a selection per actor. Edits go into the SceneModel
 * itself (its layers' tiles, its actors and layers), which the writers read through this model
 * and which a discard reads again from disk.
 */
public class EditorSceneModel
{
	private final LiteDesigner view;
	private final SceneModel model;
	private final ArrayList<LayerView> layers = new ArrayList<LayerView>();
	private final LinkedHashMap<Integer, ActorSelection> actors = new LinkedHashMap<Integer, ActorSelection>();

	/**
	 * @param view the designer that shows this model, or null
	 */
	public EditorSceneModel(LiteDesigner view, SceneModel model)
	{
		this.view = view;
		this.model = model;

		if(model.getColorBackground() != null)
		{
			setColorBackground(model.getColorBackground());
		}

		for(LayerBase l : model.getLayers().values())
		{
			if(l instanceof InteractiveLayer)
				layers.add(createTileLayerView((InteractiveLayer) l));
			else if(l instanceof BackgroundLayer)
				layers.add(new BackgroundLayerView((BackgroundLayer) l));
		}

		sortLayers();
		// Instances of an actor type deleted from the game leave the scene.
		model.getActors().values().removeIf(a -> a.getActorType() == null);

		for(ActorInstance a : model.getActors().values())
		{
			placeActor(a);
		}
	}

	private InteractiveLayerView createTileLayerView(InteractiveLayer l)
	{
		Layer layer = new Layer(this, l);
		java.util.Set<TileData> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<TileData, Boolean>());

		for(int row = 0; row < model.getHeightInTiles(); row++)
		{
			for(int col = 0; col < model.getWidthInTiles(); col++)
			{
				// Each cell needs its own tile data, since autotiling changes it in place.
				TileData t = l.getTileAt(col, row);

				if(t != null && t.tile != null)
				{
					if(!seen.add(t))
					{
						t = t.copy();
						l.setTileAt(col, row, t);
					}

					layer.setTileAt(new TileSelection(t, col, row, getTileWidth(), getTileHeight()), col, row);
				}
			}
		}

		return new InteractiveLayerView(l, layer);
	}

	private void sortLayers()
	{
		Collections.sort(layers, (a, b) -> Integer.compare(a.getZOrder(), b.getZOrder()));
	}

	private ActorSelection placeActor(ActorInstance a)
	{
		InteractiveLayerView lv = getTileLayer(a.getLayerID());
		ActorSelection s = new ActorSelection(a, lv == null ? new LayerBase(-1, "", 0, 100, BlendMode.Normal, 1, 1, true, false) : lv.model);
		actors.put(a.getID(), s);

		if(lv != null)
		{
			lv.getLayer().addActorToBuckets(s);
		}

		return s;
	}

	//--- What the writers and choosers read

	public SceneModel getModel()
	{
		return model;
	}

	public int getWidth()
	{
		return model.getWidth();
	}

	public int getHeight()
	{
		return model.getHeight();
	}

	public int getExtX()
	{
		return model.getExtX();
	}

	public int getExtY()
	{
		return model.getExtY();
	}

	public int getExtWidth()
	{
		return model.getExtWidth();
	}

	public int getExtHeight()
	{
		return model.getExtHeight();
	}

	public int getTileWidth()
	{
		return model.getTileWidth();
	}

	public int getTileHeight()
	{
		return model.getTileHeight();
	}

	public int getNumTileLayers()
	{
		int n = 0;

		for(LayerView l : layers)
		{
			if(l instanceof InteractiveLayerView)
				n++;
		}

		return n;
	}

	/**
	 * Bottom layer first.
	 */
	public List<LayerView> getSortedLayers()
	{
		return new ArrayList<LayerView>(layers);
	}

	/**
	 * Top layer first.
	 */
	public List<LayerView> getReverseSortedLayers()
	{
		ArrayList<LayerView> list = new ArrayList<LayerView>(layers);
		Collections.reverse(list);
		return list;
	}

	public InteractiveLayerView getTileLayer(int layerID)
	{
		for(LayerView l : layers)
		{
			if(l instanceof InteractiveLayerView && l.getID() == layerID)
				return (InteractiveLayerView) l;
		}

		return null;
	}

	public Collection<CalleraJointDef> getJoints()
	{
		return model.getJoints().values();
	}

	public Collection<Region> getRegions()
	{
		return model.getRegions().values();
	}

	public Collection<TerrainRegion> getTerrainRegions()
	{
		return model.getTerrainRegions().values();
	}

	public Collection<ActorSelection> getActors()
	{
		return actors.values();
	}

	public ActorSelection getActor(int actorID)
	{
		return actors.get(actorID);
	}

	public Selection getJointSelection(int jointID)
	{
		CalleraJointDef j = model.getJoints().get(jointID);

		if(j == null)
		{
			return null;
		}

		ActorSelection a1 = actors.get(j.actor1);
		ActorSelection a2 = actors.get(j.actor2);
		Rectangle r = a1 == null ? new Rectangle() : new Rectangle((int) a1.getBounds().getCenterX(), (int) a1.getBounds().getCenterY(), 1, 1);

		if(a2 != null)
		{
			r.add(a2.getBounds().getCenterX(), a2.getBounds().getCenterY());
		}

		return new JointSelection(j, r);
	}

	/**
	 * A region or, when no region has the ID, a terrain region.
	 */
	public Selection getRegionSelection(int regionID)
	{
		Region r = model.getRegions().get(regionID);

		if(r != null)
		{
			return new RegionSelection(r);
		}

		TerrainRegion t = model.getTerrainRegions().get(regionID);
		return t == null ? null : new TerrainRegionSelection(t);
	}

	//--- Edits

	public void setTile(InteractiveLayerView lv, int col, int row, EditableTile tile)
	{
		if(col < 0 || row < 0 || col >= model.getWidthInTiles() || row >= model.getHeightInTiles())
		{
			return;
		}

		TileData t = tile == null ? null : new TileData(tile, (short) 0, false);
		((InteractiveLayer) lv.model).setTileAt(col, row, t);

		if(t == null)
			lv.getLayer().deleteTileAt(col, row);
		else
			lv.getLayer().setTileAt(new TileSelection(t, col, row, getTileWidth(), getTileHeight()), col, row);
	}

	/**
	 * Places an instance of the actor type at the point, above the layer's other actors.
	 */
	public ActorSelection addActor(IActorType type, int x, int y, InteractiveLayerView lv)
	{
		int id = 0;
		int order = 0;

		for(ActorInstance a : model.getActors().values())
		{
			id = Math.max(id, a.getID() + 1);

			if(a.getLayerID() == lv.getID())
				order = Math.max(order, a.getOrderInLayer() + 1);
		}

		ActorInstance a = new ActorInstance(id, type.getName(), type.getReferenceCopy(), x, y, lv.getID(), order, 0, 1, 1, false);
		a.setActorType(type);
		model.getActors().put(id, a);
		return placeActor(a);
	}

	public void removeActor(ActorSelection s)
	{
		InteractiveLayerView lv = getTileLayer(s.getLayerID());

		if(lv != null)
		{
			lv.getLayer().removeActorFromBuckets(s);
		}

		actors.remove(s.getActor().getID());
		model.getActors().remove(s.getActor().getID());
	}

	public void moveActor(ActorSelection s, int x, int y)
	{
		InteractiveLayerView lv = getTileLayer(s.getLayerID());

		if(lv != null)
			lv.getLayer().removeActorFromBuckets(s);

		s.getActor().setLocation(x, y);

		if(lv != null)
			lv.getLayer().addActorToBuckets(s);
	}

	/**
	 * Adds a background layer below every other layer (above the colour background).
	 */
	public void addBackgroundLayer(Background background)
	{
		int id = 0;
		int order = 0;

		for(LayerBase l : model.getLayers().values())
		{
			id = Math.max(id, l.getID() + 1);
			order = Math.min(order, l.getZOrder() - 1);
		}

		BackgroundLayer l = new BackgroundLayer(id, background.toString(), order, 100, BlendMode.Normal, 1, 1, true, false, background, false);
		model.getLayers().put(id, l);
		layers.add(new BackgroundLayerView(l));
		sortLayers();
		repaint();
	}

	private void repaint()
	{
		if(view != null)
		{
			view.repaint();
		}
	}

	/**
	 * Gives the scene a new colour or gradient background (the bottom layer).
	 */
	public void setColorBackground(Background b)
	{
		model.setColorBackground(b);
		layers.removeIf(l -> l.getID() == -1 && l instanceof BackgroundLayerView);
		layers.add(0, new BackgroundLayerView(new BackgroundLayer(-1, "", Integer.MIN_VALUE, 100, BlendMode.Normal, 1, 1, true, true, b, false)));
		repaint();
	}

	/**
	 * Adds an empty tile-and-actor layer above every other layer.
	 */
	public InteractiveLayerView addTileLayer(String name)
	{
		int id = 0;
		int order = 0;

		for(LayerBase l : model.getLayers().values())
		{
			id = Math.max(id, l.getID() + 1);
			order = Math.max(order, l.getZOrder() + 1);
		}

		InteractiveLayer l = new InteractiveLayer(id, name, order, 100, BlendMode.Normal, 1, 1, true, false, Color.WHITE, model.getWidthInTiles(), model.getHeightInTiles());
		model.getLayers().put(id, l);
		InteractiveLayerView lv = new InteractiveLayerView(l, new Layer(this, id, name, order, l.getHandleColor()));
		layers.add(lv);
		sortLayers();
		return lv;
	}

	/**
	 * Adds (a positive count) or deletes (a negative one) columns of tiles at the right edge and
	 * rows at the bottom edge of every tile layer, and sizes the scene to match. A scene keeps at
	 * least one column and one row.
	 */
	public void resizeInTiles(int columns, int rows)
	{
		int w = model.getWidthInTiles() + columns;
		int h = model.getHeightInTiles() + rows;

		if(w < 1 || h < 1)
		{
			return;
		}

		// New columns take the old height and new rows the new width.
		model.setSize(model.getWidth() + columns * getTileWidth(), model.getHeight());

		for(LayerView lv : layers)
		{
			if(!(lv instanceof InteractiveLayerView))
				continue;

			Layer l = ((InteractiveLayerView) lv).getLayer();

			if(columns > 0)
				l.insertColumn(columns);
			else if(columns < 0)
				l.deleteColumn(w, -columns);

			if(rows > 0)
				l.insertRow(rows);
			else if(rows < 0)
				l.deleteRow(h, -rows);

			((InteractiveLayer) lv.model).resize(w, h);
		}

		model.setSize(model.getWidth(), model.getHeight() + rows * getTileHeight());
		repaint();
	}
}
