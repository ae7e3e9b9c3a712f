package callera.sw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import callera.core.lib.Game;
import callera.sw.app.EULADialog;
import callera.sw.editors.game.settings.GamePropertiesDialog;
import callera.sw.prefs.runconfigs.LaunchConfig;
import callera.sw.util.Locations;
import callera.sw.util.platform.haxe.OpenFL;
import callera.sw.util.comp.text.AutoVerifyField;

/**
 * The program's jobs as a user reaches them: started through Launcher in a temporary workspace (the
 * install-local override) and a temporary home folder, after accepting the licence agreement.
 */
public class ProgramTest
{
	private static final File PREFS = new File("prefs/LocalCalleraWorks.prefs");
	private static File workspace;
	
	@BeforeClass
	public static void start() throws Exception
	{
		workspace = Files.createTempDirectory("callera-ws").toFile();
		PREFS.getParentFile().mkdirs();
		FileUtils.writeStringToFile(PREFS, "local.workdir.enabled=true\nlocal.workdir=" + workspace.getAbsolutePath() + "\n", StandardCharsets.UTF_8);
		
		Launcher.main(new String[0]);
		EULADialog eula = waitForWindow(EULADialog.class);
		onEdt(() -> { eula.getRootPane().getDefaultButton().doClick(); return null; });
		waitFor(() -> SW.get() != null && SW.get().isVisible() && SW.get().getApp().getWelcomeCenter() != null);
		
		// The build toolchain is the stand-in, through the program's own toolchain settings.
		Session.instance().put(Session.HAXE_OVERRIDE_PATHS, true);
		Session.instance().put(Session.HAXE_BIN_PATH, new File("stubs/haxe").getAbsolutePath());
	}
	
	@AfterClass
	public static void cleanUp() throws Exception
	{
		PREFS.delete();
		FileUtils.deleteQuietly(workspace);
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
		createGame(name);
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
		LaunchConfig html5 = SW.get().getLaunchConfigurations().getReleaseConfigurations().getItems().stream()
			.map(leaf -> leaf.getUserData()).filter(o -> o instanceof LaunchConfig && ((LaunchConfig) o).getBuildConfig().platform.isHTML5())
			.map(o -> (LaunchConfig) o).findFirst().get();
		File page = new File(OpenFL.getExportPath(html5.getBuildConfig()), "index.html");
		onEdt(() -> { SW.get().getApp().runGenericHX(html5, html5.getBuildConfig()); return null; });
		waitFor(page::exists);
		assertTrue(new File(page.getParentFile(), name + ".js").exists());
	}
	
	private static void createGame(String name) throws Exception
	{
		SwingUtilities.invokeLater(() -> SW.get().getApp().showNewGameDialog());
		GamePropertiesDialog dialog = waitForWindow(GamePropertiesDialog.class);
		onEdt(() ->
		{
			dialog.next();
			AutoVerifyField nameField = find(dialog, AutoVerifyField.class);
			nameField.setText(name);
			dialog.createNewGame();
			return null;
		});
		waitFor(() -> Game.getGame() != null && name.equals(Game.getGame().getName()) && SW.get().getApp().getGameCenter() != null);
	}
	
	static <T> T onEdt(Callable<T> c) throws Exception
	{
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				result.set(c.call());
			}
			catch(Exception e)
			{
				error.set(e);
			}
		});
		if(error.get() != null)
			throw error.get();
		return result.get();
	}
	
	static void waitFor(BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while(!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		onEdt(() -> null);
	}
	
	static <T extends Window> T waitForWindow(Class<T> type) throws Exception
	{
		AtomicReference<T> found = new AtomicReference<T>();
		waitFor(() ->
		{
			for(Window w : Window.getWindows())
				if(type.isInstance(w) && w.isShowing())
					found.set(type.cast(w));
			return found.get() != null;
		});
		return found.get();
	}
	
	static <T extends Component> T find(Container c, Class<T> type)
	{
		for(Component child : c.getComponents())
		{
			if(type.isInstance(child))
				return type.cast(child);
			if(child instanceof Container)
			{
				T t = find((Container) child, type);
				if(t != null)
					return t;
			}
		}
		return null;
	}
}
