/*
 * Checks how scene tiles are written and read back, and how tile collision shapes are combined.
 * tileset() adds a two-tile 32-pixel tileset, and scene() builds a scene with one interactive
 * layer sized in cells. The first test writes a scene with SceneWriter, loads a new SceneModel
 * with the same id and compares cells. The second runs SceneTileCombiner over the scene and checks
 * the shapes it returns.
 */
package callera.sw.io.write.resource;

import static callera.sw.TestProgram.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.ArrayList;

import org.jbox2d.collision.PolygonDef;
import org.jbox2d.common.Vec2;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.phys2d.BaseShape;
import org.phys2d.IPoly;

import callera.core.api.Reference;
import callera.core.engine.shapes.ShapeEntry;
import callera.core.lib.Game;
import callera.core.lib.scene.InteractiveLayer;
import callera.core.lib.scene.SceneModel;
import callera.core.lib.scene.SceneTileCombiner;
import callera.core.lib.scene.TileData;
import callera.sw.TestProgram;
import callera.sw.data.EditableTileset;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.util.gfx.BlendMode;

/**
 * The run-length rules of a scene's .scn tiles, written and read back, and the terrain merge of
 * full-cell tiles. (SceneEditorTest saves a scene with the game and reads it back.)
 */
public class SceneWriterTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		TestProgram.start();
	}

	@After
	public void close() throws Exception
	{
		TestProgram.closeGame();
	}

	private static EditableTileset tileset(Game g)
	{
		// Two tiles across and one down, each 32×32, with ids 0 and 1.
		EditableTileset t = new EditableTileset(Reference.createReference(g.getNextResourceID()), "Tiles", "", 0, false, -1, 2, 1, 32, 32, true, null);
		g.addResource(t);
		return t;
	}

	private static SceneModel scene(Game g, int id, int cols, int rows)
	{
		SceneModel s = new SceneModel(id, "S" + id, "");
		// The scene size is in pixels, so each cell counts 32.
		s.setSize(cols * 32, rows * 32);
		s.getLayers().put(0, new InteractiveLayer(0, "Layer 0", 0, 100, BlendMode.Normal, 1, 1, true, false, Color.WHITE, cols, rows));
		return s;
	}

	/**
	 * A run longer than two bytes hold splits into several entries; an explicit autotile index survives;
	 * empty cells at the end and a layer with no tiles at all read back empty.
	 */
	@Test
	public void runLengthEncodingEdgeCases() throws Exception
	{
		TestProgram.createGame("SW Runs");
		Game g = Game.getGame();
		EditableTileset t = tileset(g);
		// 260×260 is 67600 cells. The run that starts after the explicit cell at (5,5), at index
		// 1306, ends before the null at (258,259), index 67598. That gives 66292 cells, which is
		// more than 65535 and so must split.
		SceneModel s = scene(g, 5, 260, 260);
		// This layer never gets a tile, so every cell of it must read back null.
		s.getLayers().put(1, new InteractiveLayer(1, "Empty", 1, 100, BlendMode.Normal, 1, 1, true, false, Color.WHITE, 260, 260));
		InteractiveLayer l = (InteractiveLayer) s.getLayers().get(0);
		for(int row = 0; row < 260; row++)
			for(int col = 0; col < 260; col++)
				l.setTileAt(col, row, new TileData(t.getTile(0), (short) 0, false));
		// A cell with an explicit autotile index of 4 breaks the run, and the next cell, (6,5),
		// must come back without the flag.
		l.setTileAt(5, 5, new TileData(t.getTile(0), (short) 4, true));
		// The last two cells are emptied, so the layer ends with empty cells.
		l.setTileAt(259, 259, null);
		l.setTileAt(258, 259, null);
		onEdt(() -> { SceneWriter.write(new EditorSceneModel(null, s), g); return null; });

		// Loading a new model with id 5 reads what write() just stored.
		SceneModel r = new SceneModel(5, "", "");
		r.load();
		InteractiveLayer rl = (InteractiveLayer) r.getLayers().get(0);
		assertEquals(0, rl.getTileAt(0, 0).tile.getID());
		// The last filled cell, which shows that the split run reached the end.
		assertEquals(0, rl.getTileAt(257, 259).tile.getID());
		assertTrue(rl.getTileAt(5, 5).explicitAutotileIndex);
		assertEquals(4, rl.getTileAt(5, 5).autotileIndex);
		assertEquals(false, rl.getTileAt(6, 5).explicitAutotileIndex);
		assertNull(rl.getTileAt(258, 259));
		assertNull(rl.getTileAt(259, 259));
		assertNull(((InteractiveLayer) r.getLayers().get(1)).getTileAt(0, 0));
	}

	/**
	 * Full-cell tiles merge into as few rectangles as rows allow; other shapes stay per cell.
	 */
	@Test
	public void fullCellTilesMergeIntoRectangles() throws Exception
	{
		TestProgram.createGame("SW Terrain");
		Game g = Game.getGame();
		PolygonDef full = new PolygonDef();
		PolygonDef half = new PolygonDef();
		// The full shape covers the unit square; the half shape is a triangle under the line from
		// (1,0) to (1,0.5).
		for(float[] p : new float[][] {{0, 0}, {1, 0}, {1, 1}, {0, 1}})
			full.addVertex(new Vec2(p[0], p[1]));
		for(float[] p : new float[][] {{0, 0}, {1, 0}, {1, 0.5f}})
			half.addVertex(new Vec2(p[0], p[1]));
		g.getShapeMap().put(40, new ShapeEntry(40, "full", full));
		g.getShapeMap().put(41, new ShapeEntry(41, "half", half));
		EditableTileset t = tileset(g);
		t.getTile(0).setCollisionID(40);
		t.getTile(1).setCollisionID(41);
		SceneModel s = scene(g, 6, 4, 3);
		InteractiveLayer l = (InteractiveLayer) s.getLayers().get(0);
		// Rows 0 and 1: cols 0-1 full (one 2x2 block); row 1 col 2 full; row 2 col 3 half.
		for(int[] c : new int[][] {{0, 0}, {1, 0}, {0, 1}, {1, 1}, {2, 1}})
			l.setTileAt(c[0], c[1], new TileData(t.getTile(0), (short) 0, false));
		l.setTileAt(3, 2, new TileData(t.getTile(1), (short) 0, false));

		ArrayList<BaseShape> shapes = onEdt(() -> SceneTileCombiner.processScene(g, new EditorSceneModel(null, s)));
		// The full cells at columns 0–1 of rows 0–1 make one 2×2 box. Row 1, column 2 stays its
		// own box, because row 0 has no tile there. The half tile at (3,2) is a third shape.
		assertEquals(3, shapes.size());
		ArrayList<String> boxes = new ArrayList<String>();
		for(BaseShape b : shapes)
		{
			Vec2[] v = ((IPoly) b).getVertices();
			// Each key is the vertex count plus the first and third vertex, which for a box are
			// opposite corners. For example, the triangle at cell (3,2) starts at 96,64 and
			// reaches 128,80, so unit vertices are scaled by the 32-pixel cell.
			boxes.add(v.length + ":" + v[0].x + "," + v[0].y + "-" + v[2].x + "," + v[2].y);
		}
		assertTrue(boxes.toString(), boxes.contains("3:96.0,64.0-128.0,80.0"));
		assertTrue(boxes.toString(), boxes.contains("4:0.0,0.0-64.0,64.0"));
		assertTrue(boxes.toString(), boxes.contains("4:64.0,32.0-96.0,64.0"));
	}

}
