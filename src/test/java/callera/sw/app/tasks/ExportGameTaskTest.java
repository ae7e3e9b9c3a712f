/*
 * Exports a saved game from the Welcome Center to a zip in a temporary folder, then imports that
 * zip twice. On the first import the game folder still exists, and an edit made to game.xml must
 * survive. On the second the folder has been deleted, and the game must reappear in the list and
 * open with the description saved before the export. Each export and import goes through a file
 * chooser and ends with a message dialog, both handled by choose. The export popup preference is
 * off for the whole class and turned back on afterwards.
 */
package callera.sw.app.tasks;

import static callera.sw.TestProgram.find;
import static callera.sw.TestProgram.onEdt;
import static callera.sw.TestProgram.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.TestProgram;
import callera.sw.TestUI;
import callera.sw.app.lists.AbstractList;
import callera.sw.util.Locations;
import callera.sw.util.dg.MessageDialog;

/**
 * A game exported from the Welcome Center to a zip comes back whole through Import, which never
 * overwrites a game.
 */
public class ExportGameTaskTest
{
	private static File dir;
	
	@BeforeClass
	public static void start() throws Exception
	{
		TestProgram.start();
		// A fresh folder for each run, removed in stop.
		dir = Files.createTempDirectory("callera-export").toFile();
		// No file manager is opened on the exported zip.
		Session.instance().put(Session.PREFS_EXPORT_POPUP, false);
	}
	
	@AfterClass
	public static void stop()
	{
		Session.instance().put(Session.PREFS_EXPORT_POPUP, true);
		FileUtils.deleteQuietly(dir);
	}
	
	@Test
	public void exportedGameImportsBack() throws Exception
	{
		String name = "Exported Game";
		TestProgram.createGame(name);
		// The description is set and saved before the game is closed, so the exported zip carries
		// it.
		onEdt(() -> { Game.getGame().setDescription("Kept in the zip"); SW.get().getApp().saveGame(null); return null; });
		TestProgram.closeGame();
		
		// Export acts on the game selected in the list, so the selection must come before export
		// is called.
		onEdt(() -> { find(SW.get().getApp().getWelcomeCenter(), AbstractList.class).setSelectedValue(name, false); return null; });
		File zip = new File(dir, name + ".zip");
		// invokeLater, because export waits in its modal file chooser until choose picks the file
		// from the test thread.
		SwingUtilities.invokeLater(() -> SW.get().getApp().getWelcomeCenter().export());
		choose(zip);
		
		// Imported while the game still exists, the zip changes nothing.
		File gameXML = new File(Locations.getGameLocation(name), "game.xml");
		// The edit is made directly on disk, so the next check can tell whether the import
		// overwrote game.xml.
		FileUtils.writeStringToFile(gameXML, FileUtils.readFileToString(gameXML, "UTF-8").replace("Kept in the zip", "Changed"), "UTF-8");
		SwingUtilities.invokeLater(() -> ImportGameTask.importGameWithFileChooser());
		choose(zip);
		assertTrue(FileUtils.readFileToString(gameXML, "UTF-8").contains("Changed"));
		
		// Removing the game folder lets the next import write the game again from the zip.
		FileUtils.deleteDirectory(gameXML.getParentFile());
		SwingUtilities.invokeLater(() -> ImportGameTask.importGameWithFileChooser());
		choose(zip);
		assertTrue(onEdt(() -> ((DefaultListModel<?>) find(SW.get().getApp().getWelcomeCenter(), AbstractList.class).getModel()).contains(name)));
		onEdt(() -> { SW.get().getApp().tryOpenGame(name); return null; });
		waitFor(() -> Game.getGame() != null && SW.get().getApp().getGameCenter() != null);
		assertEquals("Kept in the zip", Game.getGame().getDescription());
		TestProgram.closeGame();
	}
	
	/**
	 * Picks the file in the file chooser; the task ends with a message.
	 */
	private static void choose(File f) throws Exception
	{
		// approveSelection acts as if the user had pressed the chooser's approve button with the
		// file filled in.
		JDialog dialog = TestProgram.waitForWindow(JDialog.class);
		onEdt(() ->
		{
			JFileChooser fc = find(dialog, JFileChooser.class);
			fc.setSelectedFile(f);
			fc.approveSelection();
			return null;
		});
		TestUI.close(MessageDialog.class, null);
	}
}
