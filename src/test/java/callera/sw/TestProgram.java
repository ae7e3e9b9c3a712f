package callera.sw;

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

import callera.core.lib.Game;
import callera.sw.app.EULADialog;
import callera.sw.editors.game.settings.GamePropertiesDialog;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.prefs.runconfigs.LaunchConfig;
import callera.sw.util.platform.haxe.OpenFL;

/**
 * The program as a user starts it, once for all tests: through Launcher, in a temporary workspace
 * (the install-local override prefs/LocalCalleraWorks.prefs) and a temporary home folder (set by
 * the build), after accepting the licence agreement. The build toolchain is the stand-in, set
 * through the program's own toolchain settings.
 */
public class TestProgram
{
	private static final File PREFS = new File("prefs/LocalCalleraWorks.prefs");
	private static File workspace;
	
	public static synchronized File start() throws Exception
	{
		if(workspace != null)
			return workspace;
		
		// A fresh home (the build's test-home) each run, so the licence agreement is asked again.
		File home = new File(System.getProperty("user.home"));
		if(home.getName().equals("test-home"))
			FileUtils.deleteQuietly(home);
		
		workspace = Files.createTempDirectory("callera-ws").toFile();
		PREFS.getParentFile().mkdirs();
		FileUtils.writeStringToFile(PREFS, "local.workdir.enabled=true\nlocal.workdir=" + workspace.getAbsolutePath() + "\n", StandardCharsets.UTF_8);
		Runtime.getRuntime().addShutdownHook(new Thread(() ->
		{
			PREFS.delete();
			FileUtils.deleteQuietly(workspace);
		}));
		
		Launcher.main(new String[0]);
		EULADialog eula = waitForWindow(EULADialog.class);
		onEdt(() -> { eula.getRootPane().getDefaultButton().doClick(); return null; });
		waitFor(() -> SW.get() != null && SW.get().isVisible() && SW.get().getApp().getWelcomeCenter() != null);
		
		Session.instance().put(Session.HAXE_OVERRIDE_PATHS, true);
		Session.instance().put(Session.HAXE_BIN_PATH, new File("stubs/haxe").getAbsolutePath());
		return workspace;
	}
	
	/**
	 * Creates a blank game through the New Game dialog, as a user does; the program opens it.
	 */
	public static void createGame(String name) throws Exception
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
	
	public static void closeGame() throws Exception
	{
		onEdt(() -> { SW.get().getApp().closeGame(); return null; });
	}
	
	public static <T> T onEdt(Callable<T> c) throws Exception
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
	
	public static void waitFor(BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while(!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		onEdt(() -> null);
	}
	
	public static <T extends Window> T waitForWindow(Class<T> type) throws Exception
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
	
	public static <T extends Component> T find(Container c, Class<T> type)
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

	/**
	 * Runs the first HTML5 release configuration through the toolchain stand-in and waits for
	 * its page; returns the page.
	 */
	public static File buildHtml5() throws Exception
	{
		LaunchConfig html5 = SW.get().getLaunchConfigurations().getReleaseConfigurations().getItems().stream()
			.map(leaf -> leaf.getUserData()).filter(o -> o instanceof LaunchConfig && ((LaunchConfig) o).getBuildConfig().platform.isHTML5())
			.map(o -> (LaunchConfig) o).findFirst().get();
		File page = new File(OpenFL.getExportPath(html5.getBuildConfig()), "index.html");
		onEdt(() -> { SW.get().getApp().runGenericHX(html5, html5.getBuildConfig()); return null; });
		waitFor(page::exists);
		return page;
	}
}
