package callera.core.lib.scene;

import java.util.ArrayList;
import java.util.HashMap;

import org.jbox2d.collision.PolygonDef;
import org.jbox2d.collision.ShapeDef;
import org.jbox2d.common.Vec2;
import org.phys2d.BaseShape;
import org.phys2d.IPoly;

import callera.core.engine.shapes.ShapeEntry;
import callera.core.lib.Game;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.layerviews.InteractiveLayerView;
import callera.sw.editors.scene.layerviews.LayerView;
import callera.sw.editors.scene.select.TileSelection;
import callera.sw.util.NotifierHashMap;

/**
 * Builds a scene's terrain: the collision shapes of its placed tiles as polygons in scene pixels.
 * Tiles whose shape fills the whole cell are merged into as few rectangles as possible (runs along
 * each row, then equal runs of the rows below); other shapes stay one polygon per tile. Which
 * shapes fill their cell is kept in a table until the game's shapes change.
 */
public final class SceneTileCombiner
{
	private SceneTileCombiner()
	{
	}

	/** shape ID -> whether the shape is the full cell square */
	private static final HashMap<Integer,Boolean> combinationTable = new HashMap<Integer,Boolean>();

	public static final NotifierHashMap.HashMapListener<ShapeEntry> shapesUpdated = new NotifierHashMap.HashMapListener<ShapeEntry>()
	{
		@Override
		public void mapChanged(NotifierHashMap.HashMapEvent<ShapeEntry> event)
		{
			disposeCombinationTable();
		}
	};

	public static void disposeCombinationTable()
	{
		synchronized(combinationTable)
		{
			combinationTable.clear();
		}
	}

	/**
	 * New polygon objects each call (callers move their vertices).
	 */
	public static ArrayList<BaseShape> processScene(Game game, EditorSceneModel model)
	{
		SceneModel scene = model.getModel();
		int cols = scene.getWidthInTiles();
		int rows = scene.getHeightInTiles();
		float tw = scene.getTileWidth();
		float th = scene.getTileHeight();

		ArrayList<BaseShape> result = new ArrayList<BaseShape>();
		boolean[][] full = new boolean[rows][cols];

		for(LayerView lv : model.getSortedLayers())
		{
			if(!(lv instanceof InteractiveLayerView))
			{
				continue;
			}

			InteractiveLayerView layer = (InteractiveLayerView) lv;

			for(int row = 0; row < rows; row++)
			{
				for(int col = 0; col < cols; col++)
				{
					TileSelection s = layer.getTileAt(col, row);

					if(s == null || s.getTileData() == null || s.getTileData().tile == null)
					{
						continue;
					}

					int shapeID = s.getTileData().tile.getCollisionID();
					ShapeEntry entry = game.getShapeMap().get(shapeID);

					if(entry == null || !(entry.getShape() instanceof PolygonDef))
					{
						continue;
					}

					if(isFullCell(shapeID, entry.getShape()))
					{
						full[row][col] = true;
					}
					else
					{
						Vec2[] v = ((PolygonDef) entry.getShape()).getVertexArray();
						Vec2[] pts = new Vec2[v.length];

						for(int i = 0; i < v.length; i++)
						{
							pts[i] = new Vec2((col + v[i].x) * tw, (row + v[i].y) * th);
						}

						result.add(new Poly(pts));
					}
				}
			}
		}

		//Merge full cells: runs along a row, extended down while the rows below have the same run
		boolean[][] used = new boolean[rows][cols];

		for(int row = 0; row < rows; row++)
		{
			for(int col = 0; col < cols; col++)
			{
				if(!full[row][col] || used[row][col])
				{
					continue;
				}

				int end = col;

				while(end + 1 < cols && full[row][end + 1] && !used[row][end + 1])
				{
					end++;
				}

				int bottom = row;

				while(bottom + 1 < rows && runFree(full, used, bottom + 1, col, end))
				{
					bottom++;
				}

				for(int r = row; r <= bottom; r++)
				{
					for(int c = col; c <= end; c++)
					{
						used[r][c] = true;
					}
				}

				float x0 = col * tw, y0 = row * th, x1 = (end + 1) * tw, y1 = (bottom + 1) * th;
				result.add(new Poly(new Vec2[] { new Vec2(x0, y0), new Vec2(x1, y0), new Vec2(x1, y1), new Vec2(x0, y1) }));
			}
		}

		return result;
	}

	private static boolean runFree(boolean[][] full, boolean[][] used, int row, int from, int to)
	{
		for(int c = from; c <= to; c++)
		{
			if(!full[row][c] || used[row][c])
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Whether the shape (in cell units 0..1) is the whole cell: four corner vertices.
	 */
	private static boolean isFullCell(int shapeID, ShapeDef shape)
	{
		synchronized(combinationTable)
		{
			Boolean b = combinationTable.get(shapeID);

			if(b == null)
			{
				Vec2[] v = ((PolygonDef) shape).getVertexArray();
				boolean[] corners = new boolean[4];
				b = v.length == 4;

				for(Vec2 p : v)
				{
					boolean left = near(p.x, 0), right = near(p.x, 1), top = near(p.y, 0), bottom = near(p.y, 1);
					b = b && (left || right) && (top || bottom);
					corners[(right ? 1 : 0) + (bottom ? 2 : 0)] = true;
				}

				b = b && corners[0] && corners[1] && corners[2] && corners[3];
				combinationTable.put(shapeID, b);
			}

			return b;
		}
	}

	private static boolean near(float a, float b)
	{
		return Math.abs(a - b) < 0.02f;
	}

	/**
	 * A terrain polygon in scene pixels.
	 */
	private static final class Poly extends BaseShape implements IPoly
	{
		private final Vec2[] vertices;

		Poly(Vec2[] vertices)
		{
			this.vertices = vertices;
		}

		@Override
		public Vec2[] getVertices()
		{
			return vertices;
		}

		@Override
		public int getPointCount()
		{
			return vertices.length;
		}
	}
}
