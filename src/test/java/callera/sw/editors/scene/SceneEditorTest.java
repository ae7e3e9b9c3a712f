/*
 * Exercises the scene editor at two levels. The first two tests drive the running program: they
 * create a game, an actor type and scenes through the Game Center, then paint tiles and place
 * actors by sending mouse and key events to the Designer. They save and reopen, then inspect both
 * the live models and the saved scene files. The remaining tests build SceneModel, TileLayer,
 * EditorSceneModel and Matrix objects directly, with no UI, to check autotile neighbour flags,
 * actor bucket indexing, and row and column insertion. The helpers gc, tab, button and press look
 * up UI pieces by scene name or localized text.
 */
package callera.sw.editors.scene;

import static callera.sw.TestProgram.onEdt;
import static callera.sw.TestProgram.waitFor;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import callera.core.api.Reference;
import callera.core.engine.actor.IActorType;
import callera.core.lib.Game;
import callera.core.lib.scene.SceneModel;
import callera.core.lib.scene.TileData;
import callera.core.lib.tile.AutotileFormat;
import callera.sw.SW;
import callera.sw.TestProgram;
import callera.sw.TestUI;
import callera.sw.app.center.GameCenter;
import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;
import callera.sw.data.TileAnimation;
import callera.sw.editors.scene.layerviews.InteractiveLayerView;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.select.TileSelection;
import callera.sw.editors.tileset.TilesetTabTest;
import callera.sw.io.mbs.scene.MbsActorInstance;
import callera.sw.io.mbs.scene.MbsScene;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Locations;
import callera.sw.util.dg.YesNoQuestionDialog;

/**
 * The scene editor: a scene made in the Game Center, painted and peopled in its tab, saved and
 * found again; then the tile grid, actor index and matrix it rests on.
 */
public class SceneEditorTest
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

	/**
	 * A scene painted on two layers, grown by a column and cut by a row, with an actor whose
	 * image shows after reopening; deleting the actor type takes its instances out of the open
	 * scene, of a scene read back, and of the saved files.
	 */
	@Test
	public void paintedSceneWithActorSurvivesSaveAndReopen() throws Exception
	{
		String game = "Editors Scene";
		TestProgram.createGame(game);
		// Creates the tileset Ground from a two-colour sheet; its tile 0 is what the pencil paints
		// below.
		TilesetTabTest.createTileset("Ground", TilesetTabTest.sheet(Color.RED, Color.BLUE));
		GameCenter gc = SW.get().getApp().getGameCenter();
		// A blank 20x20 image gives Hero a sprite; its bounds are what getActorAtPoint hits later.
		onEdt(() -> { gc.getActorPage().dropPlainImage(new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB), "Hero", true); return null; });
		waitFor(() -> !Game.getGame().getResourcesOfType(IActorType.class).isEmpty()
			&& !Game.getGame().getResourcesOfType(IActorType.class).get(0).getSprite().getAnimations().isEmpty());
		IActorType heroType = Game.getGame().getResourcesOfType(IActorType.class).get(0);
		// Level 2 is made first and given a Hero instance; it is checked at the end to see that
		// deleting the actor type reaches it too.
		onEdt(() -> { gc.create("Level 2", gc.getScenePage()); return null; });   // unsaved while the next is made
		waitFor(() -> SW.get().getWorkspace().getCurrentComponent() instanceof SceneTab);
		onEdt(() -> { tab("Level 2").getCanvas().addActorInView(heroType); return null; });
		onEdt(() -> { gc.create("Level", gc.getScenePage()); return null; });
		waitFor(() -> tab("Level") != null);

		SceneTab tab = onEdt(() -> tab("Level"));
		Designer d = tab.getCanvas();
		// These are the starting sizes in tiles; after reopening, the scene must have one column
		// more and one row less.
		int cols = d.getModel().getModel().getWidthInTiles();
		int rows = d.getModel().getModel().getHeightInTiles();
		onEdt(() ->
		{
			press(d, 40, 70);    // the new scene's pencil paints tile 0 at (1, 2)
			d.useTool(Tools.Tool.ACTOR);
			press(d, 100, 80);   // Hero at (100, 80)
			button(tab, "scene.layer.newtilelayer").doClick();
			d.useTool(Tools.Tool.PENCIL);
			press(d, 200, 100);  // (6, 3) of the new layer
			button(tab, "tools.inscol").doClick();
			// Tiles are 32 pixels wide (40, 70 falls in cell 1, 2), so x = cols*32+5 lands in the
			// new right-hand column; the pencil paints it on the new layer, which is why top's
			// cell (cols, 0) is checked after reopening.
			press(d, cols * 32 + 5, 5);
			button(tab, "tools.delrow").doClick();
			// Saving inside the same event-thread block means every edit above is applied before
			// any file is written.
			SW.get().getApp().saveGame(null);
			return null;
		});
		int id = d.getModel().getModel().getID();
		String dir = Locations.getGameLocation(game);
		// A missing file has length 0, so one check covers both existence and content for the
		// data, MBS and thumbnail files.
		for(String f : Arrays.asList(Locations.getSceneDataLocation(id), Locations.getSceneMbsLocation(id), Locations.getSceneThumbLocation(id)))
			assertTrue(f, new File(dir + f).length() > 0);
		TestProgram.closeGame();

		onEdt(() -> { SW.get().getApp().tryOpenGame(game); return null; });
		waitFor(() -> Game.getGame() != null && SW.get().getApp().getGameCenter() != null);
		assertEquals(2, Game.getGame().getScenes().size());
		SceneModel scene = Game.getGame().getScenes().stream().filter(s -> s.getName().equals("Level")).findFirst().get();
		onEdt(() -> { SW.get().getWorkspace().openResource(scene, false); return null; });
		waitFor(() -> tab("Level") != null);
		SceneTab reopened = onEdt(() -> tab("Level"));
		EditorSceneModel m = reopened.getCanvas().getModel();

		assertEquals(cols + 1, scene.getWidthInTiles());
		assertEquals(rows - 1, scene.getHeightInTiles());
		InteractiveLayerView layer = m.getTileLayer(0);
		InteractiveLayerView top = m.getTileLayer(1);
		assertEquals(0, layer.getTileAt(1, 2).getTile().getID());
		assertEquals("Ground", layer.getTileAt(1, 2).getTile().getParent().getName());
		// Cell (0, 0) was never painted, and (6, 3) was painted only on the new layer.
		assertNull(layer.getTileAt(0, 0));
		assertNull(layer.getTileAt(6, 3));
		assertEquals(0, top.getTileAt(6, 3).getTile().getID());
		assertNotNull(top.getTileAt(cols, 0));
		// Point (110, 90) lies inside Hero's 20x20 image placed at (100, 80).
		ActorSelection hero = layer.getLayer().getActorAtPoint(110, 90);
		assertEquals("Hero", hero.getActor().getActorType().getName());
		assertEquals(new Point(100, 80), new Point(hero.getX(), hero.getY()));
		assertNotNull(hero.getImage());          // drawn before its actor type is opened

		// The saved MBS scene holds one instance, at x 100, whose z is the ID of the layer it sits
		// on.
		MbsScene mbs = scene.loadMbs();
		assertEquals(1, mbs.getActorInstances().length());
		MbsActorInstance a = mbs.getActorInstances().getNextObject();
		assertEquals(100, a.getX(), 0);
		assertEquals(layer.getID(), a.getZ());

		IActorType type = hero.getActor().getActorType();
		// The sprite's first frame is saved as the sprite ID plus -0.png; it must be gone once the
		// type is deleted and the game saved.
		File frame = new File(Locations.getSavedResourceLocation(Game.getGame()) + type.getSprite().getID() + "-0.png");
		assertTrue(frame.exists());
		onEdt(() -> { gc().getActorPage().getList().setSelectedValue(type, false); return null; });
		// delete() asks for confirmation, so it runs through invokeLater while TestUI answers with
		// the Remove button.
		SwingUtilities.invokeLater(() -> gc().getActorPage().delete());
		TestUI.close(YesNoQuestionDialog.class, LanguagePack.get().get("globals.remove"));
		// The open tab must drop the instance from its model and its layer's point lookup, and the
		// type from every combo box model.
		assertTrue(m.getActors().isEmpty());
		assertNull(layer.getLayer().getActorAtPoint(110, 90));
		for(JComboBox<?> box : TestUI.all(reopened, JComboBox.class))
			assertEquals(-1, ((DefaultComboBoxModel<?>) box.getModel()).getIndexOf(type));
		onEdt(() -> { SW.get().getApp().saveGame(null); return null; });
		// After saving, the MBS file holds no instance and the frame file is gone.
		assertEquals(0, scene.loadMbs().getActorInstances().length());
		assertFalse(frame.exists());

		// Level 2 is opened only now, so its instance must be missing from the scene as read back,
		// not just from an open tab.
		SceneModel other = Game.getGame().getScenes().stream().filter(s -> s.getName().equals("Level 2")).findFirst().get();
		onEdt(() -> { SW.get().getWorkspace().openResource(other, false); return null; });
		waitFor(() -> tab("Level 2") != null);
		assertTrue(onEdt(() -> tab("Level 2").getCanvas().getModel().getActors().isEmpty()));
	}

	/**
	 * Closing one scene tab leaves the scene keys with the scene tab shown after it: an arrow key
	 * moves the actor selected there.
	 */
	@Test
	public void sceneKeysStayWithTheSceneLeftOpen() throws Exception
	{
		TestProgram.createGame("Editors Scene Keys");
		onEdt(() -> { gc().getActorPage().dropPlainImage(new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB), "Hero", true); return null; });
		waitFor(() -> !Game.getGame().getResourcesOfType(IActorType.class).isEmpty());
		IActorType heroType = Game.getGame().getResourcesOfType(IActorType.class).get(0);
		onEdt(() -> { gc().create("Kept", gc().getScenePage()); return null; });
		waitFor(() -> tab("Kept") != null);
		// Kept gets Hero before Closed is created and becomes the current tab.
		onEdt(() -> { tab("Kept").getCanvas().addActorInView(heroType); gc().create("Closed", gc().getScenePage()); return null; });
		waitFor(() -> tab("Closed") != null && SW.get().getWorkspace().getCurrentComponent() == tab("Closed"));
		SwingUtilities.invokeLater(() -> SW.get().getWorkspace().closeCurrentDocument());
		// The wait checks that closing Closed makes Kept the current component again.
		waitFor(() -> tab("Closed") == null && SW.get().getWorkspace().getCurrentComponent() == tab("Kept"));

		ActorSelection hero = onEdt(() -> tab("Kept").getCanvas().getModel().getActors().iterator().next());
		int x = hero.getX();
		// A right-arrow press sent to the global key dispatcher, not to any component, must move
		// Hero one pixel to the right.
		onEdt(() -> SW.get().getGlobalKeyDispatcher().dispatchKeyEvent(new KeyEvent(SW.get(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED)));
		assertEquals(x + 1, hero.getX());
	}

	private static GameCenter gc()
	{
		return SW.get().getApp().getGameCenter();
	}

	/**
	 * Returns the editor of the opened document whose resource has this name, cast to SceneTab, or
	 * null when none is open.
	 */
	private static SceneTab tab(String scene)
	{
		return SW.get().getWorkspace().getAllOpenedDocuments().stream().filter(doc -> doc.getResource().getName().equals(scene))
			.map(doc -> (SceneTab) doc.getResourceEditor().getEditorComponent()).findFirst().orElse(null);
	}

	private static AbstractButton button(SceneTab tab, String action)
	{
		return TestUI.button(tab, LanguagePack.get().get(action));
	}

	private static void press(Designer d, int x, int y)
	{
		// Only a left-button press is sent, straight to the Designer at (x, y) in its own
		// coordinates; no release follows.
		d.dispatchEvent(new MouseEvent(d, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/**
	 * A neighbour bit is set when the in-grid cell is empty or cannot merge (another tile ID not
	 * in the merge list, or another tileset); off-grid cells and explicit indices are left alone.
	 */
	@Test
	public void autotileFlagsFollowNeighbours() throws Exception
	{
		SceneModel scene = new SceneModel(900, "Grid", "");
		// At 32-pixel tiles the 128x96 scene is a grid of 4 columns by 3 rows, which decides which
		// neighbours are off-grid.
		scene.setSize(128, 96);
		scene.setTileSize(32, 32);
		AutotileFormat.Corners[] corners = new AutotileFormat.Corners[256];
		for(int i = 0; i < 256; i++)
			corners[i] = new AutotileFormat.Corners(new Point(i, 0), new Point(), new Point(), new Point());
		AutotileFormat format = new AutotileFormat("all", 1, 1, 1, corners); // sub-image index = flags

		EditableTileset t1 = new EditableTileset(Reference.createReference(901), "T1", "", 0, false, -1, 2, 1, 32, 32, true, null);
		EditableTileset t2 = new EditableTileset(Reference.createReference(902), "T2", "", 0, false, -1, 1, 1, 32, 32, true, null);
		EditableTile a = tile(t1, 0, format, new int[] {1});
		EditableTile b = tile(t1, 1, null, null);
		EditableTile x = tile(t2, 0, format, null);

		TileLayer g = new TileLayer(scene, 128, 96);
		put(g, a, 1, 1, false);
		// Tile a alone at (1, 1) has all eight neighbours empty, so every flag is set: 255.
		assertEquals(255, index(g, 1, 1));
		put(g, a, 2, 1, false);
		// Tile a at (2, 1) merges with a, clearing the east bit 64 on (1, 1) and the west bit 16
		// on (2, 1).
		assertEquals(255 - 64, index(g, 1, 1));
		assertEquals(255 - 16, index(g, 2, 1));
		put(g, a, 0, 0, false);
		// At (0, 0) only the east, south and south-east neighbours are in the grid; (1, 1) holds
		// a, so only the empty east and south set bits: 64 + 128.
		assertEquals(64 + 128, index(g, 0, 0));                 // off-grid bits clear
		put(g, b, 1, 2, false);                                 // in a's merge list
		put(g, x, 0, 1, false);                                 // same ID, other tileset
		assertEquals(64 + 128, index(g, 0, 0));
		// The explicit tile's index is forced to 7; the last check shows neighbour changes never
		// overwrite it.
		put(g, a, 2, 0, true).setAutotileIndex((short) 7);
		put(g, a, 3, 2, false);
		// At (1, 1), x at (0, 1) sets the west bit 16 because it comes from another tileset, while
		// b at (1, 2) merges through a's list.
		assertEquals(4 + 8 + 16 + 32, index(g, 1, 1));
		assertEquals(255 - 16 - 8 - 32 - 4, index(g, 2, 1));
		g.deleteTileAt(2, 1);
		// Deleting (2, 1) leaves the east cell of (1, 1) empty, which adds 64.
		assertEquals(4 + 8 + 16 + 32 + 64, index(g, 1, 1));
		assertEquals(1 + 16 + 32, index(g, 3, 2));
		assertEquals(7, index(g, 2, 0));
	}

	private static EditableTile tile(EditableTileset ts, int id, AutotileFormat f, int[] merge)
	{
		// The tile's animation carries the autotile format f (null for none); merge lists the tile
		// IDs it joins with.
		TileAnimation anim = new TileAnimation(ts, id);
		anim.setAutotileFormat(f);
		return new EditableTile(ts, id, id, anim, -1, "", merge);
	}

	private static TileSelection put(TileLayer g, EditableTile t, int col, int row, boolean explicit)
	{
		// The explicit flag is stored in the TileData; the tile is placed at (col, row) and the
		// selection is returned, so a caller can set its index afterwards.
		TileSelection s = new TileSelection(new TileData(t, (short) 0, explicit), col, row, 32, 32);
		g.setTileAt(s, col, row);
		return s;
	}

	private static int index(TileLayer g, int col, int row)
	{
		return g.getTileAt(col, row).getTileData().autotileIndex;
	}

	/**
	 * Moves take an actor out of its old buckets and grow the grid to its new place, in any
	 * direction; an actor over bucket borders is listed once.
	 */
	@Test
	public void actorBucketsFollowMoves() throws Exception
	{
		SceneModel scene = new SceneModel(903, "Buckets", "");
		scene.setSize(640, 480);
		scene.setTileSize(32, 32);
		EditorSceneModel m = new EditorSceneModel(null, scene);
		InteractiveLayerView lv = m.addTileLayer("L");
		Layer l = lv.getLayer();
		IActorType type = new IActorType(Reference.createReference(904), "Box", "", -1, 0, 0, -1);

		ActorSelection s = m.addActor(type, 310, 230, lv);       // 32x32 over four buckets
		// One point in each quarter of the 32x32 box at (310, 230), so the actor must be found
		// through every bucket it spans.
		Point[] corners = { new Point(315, 235), new Point(330, 235), new Point(315, 250), new Point(330, 250) };
		ActorSelection other = m.addActor(type, 10, 10, lv);
		assertEquals(2, l.getActors().size());
		for(Point p : corners)
			assertTrue(l.getActorsAtPoint(p.x, p.y).contains(s));

		m.moveActor(s, 1000, 700);
		for(Point p : corners)
			assertFalse(l.getActorsAtPoint(p.x, p.y).contains(s));
		assertSame(s, l.getActorAtPoint(1010, 710));
		// The bucket area grows to cover the actor's new 32x32 rectangle.
		assertTrue(l.getBucketDimensions().contains(new Rectangle(1000, 700, 32, 32)));

		m.moveActor(s, -500, -300);
		assertNull(l.getActorAtPoint(1010, 710));
		assertSame(s, l.getActorAtPoint(-490, -290));
		// The area now runs from (-500, -300) to the earlier far corner (1032, 732), which is 1532
		// by 1032, so it only ever grows.
		assertTrue(l.getBucketDimensions().contains(new Rectangle(-500, -300, 1532, 1032)));
		assertSame(other, l.getActorAtPoint(20, 20));
		assertEquals(2, l.getActors().size());

		m.removeActor(s);
		assertNull(l.getActorAtPoint(-490, -290));
		assertEquals(Arrays.asList(other), l.getActors());
		// The scene model also loses the removed actor.
		assertEquals(1, scene.getActors().size());
	}

	/**
	 * Rows and columns go in at their positions, and the cursor walks a clamped range row by row.
	 */
	@Test
	public void matrixInsertsAndWalksRanges()
	{
		Matrix<String> mx = new Matrix<String>(2, 2);
		// Fills the 2x2 matrix with the first argument as column: a and b on row 0, c and d on row
		// 1.
		for(int i = 0; i < 4; i++)
			mx.set(i % 2, i / 2, "abcd".substring(i, i + 1));
		// The column inserted at 0 shifts a to d right, and the row inserted at 1 falls between
		// them; readMatrix lists the 3x3 grid row by row.
		mx.addColumn(0);
		mx.addRow(1);
		assertEquals(Arrays.asList(null, "a", "b", null, null, null, null, "c", "d"), mx.readMatrix());
		assertEquals(Arrays.asList("a", null, "c"), mx.readCol(1));

		// The range asked for reaches past the 3x3 matrix and is cut to its edge, leaving columns
		// 1 to 2 and rows 1 to 2; x varies fastest, giving 11 21 12 22.
		mx.gridOp(1, 1, 5, 5);
		StringBuilder walk = new StringBuilder();
		while(mx.hasNext())
		{
			mx.next();
			walk.append(mx.getOpX()).append(mx.getOpY()).append(' ');
		}
		assertEquals("11 21 12 22 ", walk.toString());
		mx.gridOp(0, 0, 0, 3);                                    // empty: nothing left to walk
		assertFalse(mx.hasNext());
	}
}
