/*
 * Tests the Get Extensions browser against a repository that a TestServer serves. Before each
 * test, serve() writes repository.xml, packs archives for two versions, enables repositories in
 * the session and reloads them. After each test, stop() cancels any open browser, disables
 * repositories again and deletes the tiles and base install folders so that installs do not carry
 * over. Each test opens the browser through open(), finds a row's button with installButton() and
 * clicks it through invokeLater. The test thread then answers the confirmation and message dialogs
 * through TestUI and checks what the extension managers report.
 */
package callera.sw.ext.net;

import static callera.sw.TestProgram.onEdt;
import static callera.sw.TestProgram.waitFor;
import static callera.sw.TestProgram.waitForWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import callera.sw.SW;
import callera.sw.Session;
import callera.sw.TestProgram;
import callera.sw.TestServer;
import callera.sw.TestUI;
import callera.sw.app.ExtensionManager;
import callera.sw.ext.BaseExtension;
import callera.sw.ext.ExtensionDependency;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.dg.MessageDialog;

/**
 * The Get Extensions dialog lists a repository (the server stand-in's) and installs an engine
 * extension together with the extension it needs.
 */
public class ExtensionRepositoryBrowserTest
{
	/**
	 * The button label installButton() matches; it is read once in start(), after the program has
	 * started.
	 */
	private static String INSTALL;
	/**
	 * A new server is made for each test and stopped in stop().
	 */
	private TestServer server;
	
	@BeforeClass
	public static void start() throws Exception
	{
		TestProgram.start();
		INSTALL = LanguagePack.get().get("globals.install");
	}
	
	@Before
	public void serve() throws Exception
	{
		// The repository under server.data holds these entries. Tiles 2.0.0 needs program 99.0 and
		// so is never offered. Z's versions need no program, 4.0 and 4.1. X and y name each other,
		// which makes a loop. Broken needs an id the listing lacks. Gone and lib are toolsets, and
		// lib carries the java_library category.
		server = new TestServer();
		File repo = new File(server.data, "repo");
		FileUtils.writeStringToFile(new File(repo, "repository.xml"), "<repository>"
			+ ext("tiles", "Tiles", "<version number='1.0.0' minimum='3.0'>" + dep("base:1.0.0") + "</version><version number='2.0.0' minimum='99.0'/>")
			+ ext("base", "Base", "<version number='1.0.0'/><version number='1.2.0'/>")
			+ ext("x", "X", "<version number='1.0'>" + dep("y:1.0") + dep("z:2.0") + "</version><version number='1.1-beta'/>")
			+ ext("y", "Y", "<version number='1.0'>" + dep("z:1.0") + dep("x:1.0") + "</version>")
			+ ext("z", "Z", "<version number='1.0'/><version number='2.0' minimum='4.0'/><version number='3.0' minimum='4.1'/>")
			+ ext("broken", "Broken", "<version number='1.0'>" + dep("missing:1.0") + "</version>")
			+ "<extension type='toolset' id='gone' name='Gone'><version number='1.0'/></extension>"
			+ "<extension type='toolset' id='lib' name='Library' category='java_library'><version number='1.0'/></extension></repository>", "UTF-8");
		// Only these two archives exist. Base 1.0.0 and every other version have no zip, which is
		// why installing Gone fails at the download.
		zip(repo, "tiles", "1.0.0");
		zip(repo, "base", "1.2.0");
		// Repositories are enabled before loadRepositories so that the reload picks up the
		// repository just written.
		Session.instance().put(Session.PREFS_REPOSITORIES_ENABLED, true);
		SW.get().getExtensionRepositoryManager().loadRepositories();
	}
	
	private static String ext(String id, String name, String versions)
	{
		return "<extension type='engine' id='" + id + "' name='" + name + "' author='Ann' website=''>" + versions + "</extension>";
	}
	
	private static String dep(String s)
	{
		// Each call adds a readable engine dependency and also an unreadable "nonsense" entry,
		// which resolution is expected to skip.
		return "<dependency>engine:" + s + "</dependency><dependency>nonsense</dependency>";
	}
	
	private static void zip(File repo, String id, String version) throws Exception
	{
		// info.txt and include.xml go into a src-<id> folder, which is archived to
		// engine/<id>/<version>.zip under the repository folder.
		File src = new File(repo, "src-" + id);
		FileUtils.writeStringToFile(new File(src, "info.txt"), "name=" + id + "\nversion=" + version + "\n", "UTF-8");
		FileUtils.writeStringToFile(new File(src, "include.xml"), "<extension/>", "UTF-8");
		new File(repo, "engine/" + id).mkdirs();
		FileHelper.archiveCopyAllTo(src.getPath(), new File(repo, "engine/" + id + "/" + version + ".zip").getPath());
	}
	
	@After
	public void stop() throws Exception
	{
		// A browser left showing by a failed test is cancelled on the EDT, so it does not linger
		// into the next test.
		for(Window w : Window.getWindows())
			if(w instanceof ExtensionRepositoryBrowser && w.isShowing())
				onEdt(() -> { ((ExtensionRepositoryBrowser) w).cancel(); return null; });
		server.stop();
		// Switching repositories off and reloading, then deleting the installed folders and
		// reloading engine extensions, returns the program to its state without tiles or base.
		Session.instance().put(Session.PREFS_REPOSITORIES_ENABLED, false);
		SW.get().getExtensionRepositoryManager().loadRepositories();
		FileUtils.deleteQuietly(new File(Locations.getGameExtensionLocation("tiles", false)));
		FileUtils.deleteQuietly(new File(Locations.getGameExtensionLocation("base", false)));
		SW.get().getEngineExtensionManager().reload();
	}
	
	@Test
	public void installsExtensionWithItsDependency() throws Exception
	{
		ExtensionRepositoryBrowser browser = open("Base");
		// The java_library entry must not appear as a row.
		assertFalse(onEdt(() -> TestUI.all(browser, JLabel.class).stream().anyMatch(l -> l.getText().contains("Library"))));
		
		AbstractButton tiles = onEdt(() -> installButton(browser, "Tiles", INSTALL));
		// The click is queued rather than run through onEdt, because it opens a modal
		// confirmation, and this thread has to stay free to answer it.
		SwingUtilities.invokeLater(tiles::doClick);
		// The version for this build, and the newest version of what it needs.
		JOptionPane confirm = TestUI.answer("");
		String listed = onEdt(() -> TestProgram.find(confirm, JTextArea.class).getText());
		// Tiles is offered at 1.0.0, since 2.0.0 needs program 99.0. Base is offered at 1.2.0, the
		// newest listed, even though tiles names 1.0.0.
		assertTrue(listed, listed.contains("tiles  1.0.0") && listed.contains("base  1.2.0"));
		
		// The install completes in the background, so the test polls until both ids are loaded.
		waitFor(() -> SW.get().getEngineExtensionManager().getExtensions().containsKey("tiles") && SW.get().getEngineExtensionManager().getExtensions().containsKey("base"));
		assertEquals("1.2.0", SW.get().getEngineExtensionManager().getExtensions().get("base").getVersion().toString());
		assertEquals("engine:tiles:1.0.0", SW.get().getExtensionDependencyManager().getInstalled("engine:tiles").toFileString());
		String installed = LanguagePack.get().get("globals.installed");
		// Once installed, the row's button shows the Installed label and is disabled.
		waitFor(() -> installButton(browser, "Tiles", installed) != null && !installButton(browser, "Tiles", installed).isEnabled());
	}
	
	@Test
	public void versionsForThisBuildAndDependenciesInTurn() throws Exception
	{
		ExtensionRepositoryBrowser browser = open("Z");
		
		// Versions needing a newer program are left out; what x needs, and what that needs in turn,
		// at the highest version asked for; the loop back to x ends; unreadable entries (x's beta
		// version number among them) are skipped.
		ExtensionRepository repo = SW.get().getExtensionRepositoryManager().getRepositories().values().iterator().next();
		NetExtension x = repo.getExtensions(ExtensionType.ENGINE).get("x");
		// Z lists 1.0, 2.0 (program 4.0) and 3.0 (program 4.1), and 2.0 is expected, so 4.0 is
		// accepted by the running build and 4.1 is not.
		assertEquals("2.0", repo.getLatestVersionForThisBuild(repo.getExtensions(ExtensionType.ENGINE).get("z")).toString());
		List<String> deps = new ArrayList<String>();
		for(ExtensionDependency d : SW.get().getExtensionDependencyManager().getDependenciesRecursive(x.getVersion(repo.getLatestVersionForThisBuild(x)).dependencies, repo).getAllDependencies())
			deps.add(d.toFileString());
		// Sorting by natural string order makes the comparison independent of the order in which
		// resolution returns entries.
		deps.sort(null);
		assertEquals("[engine:x:1.0, engine:y:1.0, engine:z:2.0]", deps.toString());
		
		// A dependency the repository lacks is reported; nothing is installed.
		AbstractButton broken = onEdt(() -> installButton(browser, "Broken", INSTALL));
		// The click is queued as in the first test; this time the missing dependency leads
		// straight to a MessageDialog, with no confirmation first.
		SwingUtilities.invokeLater(broken::doClick);
		TestUI.close(MessageDialog.class, null);
		assertFalse(new File(Locations.getGameExtensionLocation("broken", false)).exists());
	}
	
	/**
	 * Named by its binary class name in the probe jar's Extension-Main-Class attribute.
	 */
	public static class Probe extends BaseExtension
	{
	}
	
	@Test
	public void failedDownloadLeavesToolsetExtensionsRunning() throws Exception
	{
		// An installed toolset extension, whose main class is Probe.
		File jar = new File(Locations.getExtensionsLocation(), "probe.jar");
		// The jar holds only a manifest that names Probe as its main class.
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().putValue("Extension-Main-Class", Probe.class.getName());
		new JarOutputStream(new FileOutputStream(jar), mf).close();
		ExtensionManager manager = SW.get().getExtensionManager();
		// The class loader is refreshed before loading, so that the new jar is seen; both steps
		// run on the EDT.
		onEdt(() -> { manager.updateExtensionClassLoader(); manager.loadExtensions(); return null; });
		try
		{
			// The repository lists a toolset version whose zip is missing.
			ExtensionRepositoryBrowser browser = open("Gone");
			AbstractButton gone = onEdt(() -> installButton(browser, "Gone", INSTALL));
			SwingUtilities.invokeLater(gone::doClick);
			// The first dialog is the confirmation and the second reports the failed download.
			// Afterwards the probe extension must still be active.
			TestUI.answer("");
			TestUI.close(MessageDialog.class, null);
			assertTrue(manager.getActiveExtensions().containsKey("probe"));
		}
		finally
		{
			// Removing the jar and reloading keeps the probe extension from staying active in
			// later tests.
			jar.delete();
			onEdt(() -> { manager.updateExtensionClassLoader(); manager.loadExtensions(); return null; });
		}
	}
	
	/**
	 * Opens Get Extensions (Extensions menu) and waits for the listing down to the named row.
	 */
	private static ExtensionRepositoryBrowser open(String last) throws Exception
	{
		// The browser is built on the EDT; waitForWindow then returns the window once it shows.
		SwingUtilities.invokeLater(() -> new ExtensionRepositoryBrowser(false));
		ExtensionRepositoryBrowser browser = waitForWindow(ExtensionRepositoryBrowser.class);
		// The listing fills in over time, so the test polls until the named row has an Install
		// button.
		waitFor(() -> installButton(browser, last, INSTALL) != null);
		return browser;
	}
	
	private static AbstractButton installButton(Container browser, String name, String text)
	{
		// A row is matched when its label contains the name followed directly by "</", as in
		// "X</". So "X" matches that label but not a longer name that starts with X.
		// String.valueOf keeps a label with null text from failing. The button is searched in the
		// label's parent, and null is returned when no row matches, which lets waitFor keep
		// polling.
		for(JLabel l : TestUI.all(browser, JLabel.class))
			if(String.valueOf(l.getText()).contains(name + "</") && TestUI.button(l.getParent(), text) != null)
				return TestUI.button(l.getParent(), text);
		return null;
	}
}
