/*
 * Drives tileset creation through the Game Center as a user would, with modal dialogs answered
 * from the test thread. createTileset starts the creation with invokeLater so that this thread is
 * not blocked, waitForDialogWith polls the open windows for the showing file chooser or option
 * pane, and onEdt sets its answer. The tests check that tiles survive a save and reopen, that
 * closing without saving after a save brings back the saved row count, and that an unreadable
 * autotile image leaves the tile unchanged.
 */
package callera.sw.editors.tileset;

import static callera.sw.TestProgram.onEdt;
import static callera.sw.TestProgram.waitFor;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import callera.core.lib.Game;
import callera.core.lib.tile.AutotileFormat;
import callera.sw.SW;
import callera.sw.TestProgram;
import callera.sw.TestUI;
import callera.sw.app.center.GameCenter;
import callera.sw.data.EditableTileset;
import callera.sw.loc.LanguagePack;

/**
 * A tileset made from a sheet image in the Game Center, cut into tiles, saved and found again.
 */
public class TilesetTabTest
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

	@Test
	public void tilesetFromImageKeepsItsTilesAfterSaveAndReopen() throws Exception
	{
		String game = "Editors Tileset";
		TestProgram.createGame(game);
		// A red left half and a blue right half, cut at the default 32x32, give exactly two tiles.
		createTileset("Ground", sheet(Color.RED, Color.BLUE));
		onEdt(() -> { SW.get().getApp().saveGame(null); return null; });
		TestProgram.closeGame();

		onEdt(() -> { SW.get().getApp().tryOpenGame(game); return null; });
		waitFor(() -> Game.getGame() != null && SW.get().getApp().getGameCenter() != null);
		EditableTileset ts = onEdt(() ->
		{
			EditableTileset t = Game.getGame().getResourcesOfType(EditableTileset.class).get(0);
			// Images are loaded on the event dispatch thread before pixel reads them from the
			// reopened tileset.
			t.loadImages();
			return t;
		});
		assertEquals("Ground", ts.getName());
		assertEquals(2, ts.getTiles().size());
		assertEquals(Color.RED.getRGB(), pixel(ts, 0));
		assertEquals(Color.BLUE.getRGB(), pixel(ts, 1));
	}

	@Test
	public void discardAfterSaveReturnsToTheSavedTileset() throws Exception
	{
		TestProgram.createGame("Editors Tileset Discard");
		EditableTileset ts = createTileset("Ground", sheet(Color.RED, Color.BLUE));
		onEdt(() -> { SW.get().getApp().saveGame(null); return null; });
		Container tab = (Container) SW.get().getWorkspace().getCurrentComponent();
		// The add-row button, found by its localized label, raises the rows from 1 to 2 after the
		// save.
		onEdt(() -> { find(tab, AbstractButton.class, LanguagePack.get().get("tileset.row.add")).doClick(); return null; });
		assertEquals(2, ts.getFramesDown());
		// Closing without saving goes back to the saved state: one row and still two tiles.
		TestUI.closeWithoutSaving();
		assertEquals(1, ts.getFramesDown());
		assertEquals(2, ts.getTiles().size());
	}

	/**
	 * An autotile image that cannot be read leaves the selected tile as it was.
	 */
	@Test
	public void unreadableAutotileImageKeepsTheTile() throws Exception
	{
		TestProgram.createGame("Editors Tileset Autotile");
		EditableTileset ts = createTileset("Ground", sheet(Color.RED, Color.BLUE));
		// An autotile format is registered under key 1 so that the autotile action has a format to
		// offer, which opens the format dialog answered below.
		Game.getGame().getAutotileFormats().put(1, new AutotileFormat("Plain", 1, 1, 1, new AutotileFormat.Corners[0]));
		// An empty file with a .png name, which ImageIO cannot read as an image.
		File notImage = File.createTempFile("notes", ".png");
		notImage.deleteOnExit();
		Container tab = (Container) SW.get().getWorkspace().getCurrentComponent();
		// The click opens modal dialogs, so it is queued with invokeLater and the test thread
		// answers the dialogs.
		SwingUtilities.invokeLater(() -> find(tab, AbstractButton.class, LanguagePack.get().get("tileset.tile.autotile")).doClick());
		JOptionPane format = waitForDialogWith(JOptionPane.class);
		onEdt(() -> { format.setValue(JOptionPane.OK_OPTION); return null; });
		JFileChooser fc = waitForDialogWith(JFileChooser.class);
		onEdt(() -> { fc.setSelectedFile(notImage); fc.approveSelection(); return null; });
		// Tile 0 still reads red, so the failed image load left the tile as it was.
		assertEquals(Color.RED.getRGB(), (int) onEdt(() -> pixel(ts, 0)));
	}

	private static int pixel(EditableTileset ts, int tile)
	{
		// The point (5, 5) of the tile's first image lies inside a single-colour 32x32 tile.
		return ((BufferedImage) ts.getTiles().get(tile).getDefaultAnimation().getImage(0)).getRGB(5, 5);
	}

	/**
	 * A 64x32 sheet of two 32x32 tiles of the given colours.
	 */
	public static File sheet(Color left, Color right) throws Exception
	{
		BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
		// Columns 0 to 31 take the left colour and columns 32 to 63 the right, one colour per
		// tile.
		for(int x = 0; x < 64; x++)
			for(int y = 0; y < 32; y++)
				img.setRGB(x, y, (x < 32 ? left : right).getRGB());
		File f = File.createTempFile("sheet", ".png");
		f.deleteOnExit();
		ImageIO.write(img, "png", f);
		return f;
	}

	/**
	 * Creates a tileset as a user does: Game Center's Create, the image chooser, then the tile
	 * size dialog (32x32, its default).
	 */
	public static EditableTileset createTileset(String name, File sheet) throws Exception
	{
		GameCenter gc = SW.get().getApp().getGameCenter();
		SwingUtilities.invokeLater(() -> gc.create(name, gc.getTilesetPage()));
		JFileChooser fc = waitForDialogWith(JFileChooser.class);
		onEdt(() -> { fc.setSelectedFile(sheet); fc.approveSelection(); return null; });
		JOptionPane size = waitForDialogWith(JOptionPane.class);
		onEdt(() -> { size.setValue(JOptionPane.OK_OPTION); return null; });
		waitFor(() -> !Game.getGame().getResourcesOfType(EditableTileset.class).isEmpty()
			&& SW.get().getWorkspace().getCurrentComponent() instanceof TilesetTab);
		return Game.getGame().getResourcesOfType(EditableTileset.class).get(0);
	}

	/**
	 * The first component of the type (with the text, for buttons and labels, unless null).
	 */
	public static <T extends Component> T find(Container c, Class<T> type, String text)
	{
		for(Component child : c.getComponents())
		{
			// When text is given, any match that is not a JLabel is cast to AbstractButton, so
			// callers pass null when the type is neither of these.
			if(type.isInstance(child) && (text == null || text.equals(child instanceof JLabel ? ((JLabel) child).getText() : ((AbstractButton) child).getText())))
				return type.cast(child);
			// The search is depth-first: a child's subtree is searched before its next sibling,
			// and the first match in that order is returned.
			T t = child instanceof Container ? find((Container) child, type, text) : null;
			if(t != null)
				return t;
		}
		return null;
	}

	public static <T extends Component> T waitForDialogWith(Class<T> type) throws Exception
	{
		AtomicReference<T> found = new AtomicReference<T>();
		waitFor(() ->
		{
			// Every open window is checked on each poll, and when more than one showing window
			// holds a match, the last one found wins.
			for(Window w : Window.getWindows())
			{
				T t = w.isShowing() ? find((Container) w, type, null) : null;
				if(t != null)
					found.set(t);
			}
			return found.get() != null;
		});
		// The component is checked again after the wait, because its window could have closed once
		// it was found.
		assertTrue(found.get().isShowing());
		return found.get();
	}
}
