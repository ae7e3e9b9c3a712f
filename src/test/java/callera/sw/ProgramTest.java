package callera.sw;

import static callera.sw.TestProgram.onEdt;
import static callera.sw.TestProgram.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import callera.core.lib.Game;
import callera.sw.util.Locations;

/**
 * The program's first jobs as a user reaches them: start, create a game, save it, open it again,
 * build it for HTML5.
 */
public class ProgramTest
{
	private static File workspace;
	
	@BeforeClass
	public static void start() throws Exception
	{
		workspace = TestProgram.start();
	}
	
	@Test
	public void startShowsMainWindowWithWelcomeCenter() throws Exception
	{
		assertTrue(onEdt(() -> SW.get().getJMenuBar().getMenuCount()) > 0);
		assertTrue(onEdt(() -> SW.get().getApp().getWelcomeCenter().isShowing()));
		assertTrue(new File(Locations.getGamesLocation()).getAbsolutePath().startsWith(workspace.getAbsolutePath()));
	}
	
	@Test
	public void createSaveReopenAndBuildGame() throws Exception
	{
		String name = "Test Game";
		TestProgram.createGame(name);
		assertTrue(new File(Locations.getGameLocation(name), "game.xml").exists());
		
		// Save: a changed setting reaches game.xml and comes back when the game is opened again.
		onEdt(() -> { Game.getGame().setDescription("A saved description"); SW.get().getApp().saveGame(null); return null; });
		onEdt(() -> { SW.get().getApp().closeGame(); return null; });
		assertEquals(null, Game.getGame());
		onEdt(() -> { SW.get().getApp().tryOpenGame(name); return null; });
		waitFor(() -> Game.getGame() != null && SW.get().getApp().getGameCenter() != null);
		assertEquals("A saved description", Game.getGame().getDescription());
		
		// A scene, made as the Game Center's Create dialog makes it, then saved with the game.
		onEdt(() -> { SW.get().getApp().getGameCenter().create("Level 1", SW.get().getApp().getGameCenter().getScenePage()); return null; });
		waitFor(() -> !SW.get().getWorkspace().getAllOpenedDocuments().isEmpty());
		onEdt(() -> { SW.get().getApp().saveGame(null); return null; });
		assertEquals(1, Game.getGame().getScenes().size());
		
		// Build for HTML5 (a test build) through the toolchain stand-in.
		File page = TestProgram.buildHtml5();
		assertTrue(new File(page.getParentFile(), name + ".js").exists());
		TestProgram.closeGame();
	}
}
