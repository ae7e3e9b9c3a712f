/*
 * Downloads Forge items from a local Python server through the Forge tab. The class setup starts
 * the program and a TestServer, zips a saved game as item 5 with a thumbnail, lists items 5, 7 and
 * 8 in items.xml, marks the user signed in and opens the Forge tab. Each test selects a list entry
 * and presses Download, then checks the game folder or the open game. serve() adds resource zips,
 * and tests that close a game reopen the Forge tab. Teardown closes the tab, stops the server and
 * restores the sign-in values.
 */
package callera.sw.app.forge;

import static callera.sw.TestProgram.find;
import static callera.sw.TestProgram.onEdt;
import static callera.sw.TestProgram.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import callera.core.engine.actor.IActorType;
import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.TestProgram;
import callera.sw.TestServer;
import callera.sw.TestUI;
import callera.sw.app.center.AbstractPage;
import callera.sw.app.center.ActorPage;
import callera.sw.app.lists.AbstractList;
import callera.sw.data.EditableBackground;
import callera.sw.data.EditableSprite;
import callera.sw.editors.snippet.SnippetEditorTest;
import callera.sw.editors.snippet.code.SnippetCodeTab;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.ProgressDialog;
import callera.sw.util.dg.MessageDialog;

/**
 * Items downloaded from the Forge (its stand-in server) through the Forge tab: a game lands in
 * the workspace, a resource in the open game, unless an item it needs is missing.
 */
public class ForgeDownloaderTest
{
	private static TestServer server;
	private static File forge;
	/**
	 * Values Session held before the class set them, restored in stop().
	 */
	private static Object signedIn, user;
	
	@BeforeClass
	public static void start() throws Exception
	{
		TestProgram.start();
		server = new TestServer();
		forge = new File(server.data, "forge");
		TestProgram.createGame("Forge Source");
		TestProgram.closeGame();
		new File(forge, "thumbs").mkdirs();
		new File(forge, "resources").mkdirs();
		// The whole folder of a freshly created game is zipped as item 5, the game item.
		FileHelper.archiveCopyAllTo(Locations.getGameLocation("Forge Source"), new File(forge, "resources/5.zip").getPath());
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", new File(forge, "thumbs/5.png"));
		FileUtils.writeStringToFile(new File(forge, "items.xml"), "<items>" + item(5, "game", "Forge Game", "")
			+ item(7, "background", "Cloud", "") + item(8, "background", "Rain", "99") + "</items>", "UTF-8");
		// put returns the previous value, which is kept for the restore.
		signedIn = Session.instance().put(Session.SIGN_IN, true);
		user = Session.instance().put(Session.USERNAME, "tester");
		onEdt(() -> { SW.get().getApp().showForgeCenter(true); return null; });
	}
	
	private static String item(int id, String type, String name, String deps)
	{
		// Builds one items.xml entry; the dependencies attribute lists IDs the item needs.
		return "<item id='" + id + "' type='" + type + "' name='" + name + "' author='a' description='' dependencies='" + deps + "' metadata='' playable='false'/>";
	}
	
	@AfterClass
	public static void stop() throws Exception
	{
		onEdt(() -> { SW.get().getApp().forceForgeCenterToClose(); return null; });
		server.stop();
		// A null previous value is restored as signed out and an empty username.
		Session.instance().put(Session.SIGN_IN, signedIn == null ? false : signedIn);
		Session.instance().put(Session.USERNAME, user == null ? "" : user);
	}
	
	@SuppressWarnings("unchecked")
	private static JList<OnlineResource> list()
	{
		// The listing is the first JList inside the Forge Center.
		return find(SW.get().getApp().getForgeCenter(), JList.class);
	}
	
	private static void download(int index) throws Exception
	{
		// One download at a time; closing a game closes the Forge tab, which comes back with a
		// fresh listing.
		waitFor(() -> noProgress() && list().getModel().getSize() > index);
		// The Download button is matched by its localized text.
		onEdt(() -> { list().setSelectedIndex(index); TestUI.button(SW.get().getApp().getForgeCenter(), LanguagePack.get().get("forge.download")).doClick(); return null; });
	}
	
	/**
	 * Share from the actor page's right-click menu: the actor is stored by the Forge, listed, and
	 * downloads into another game with its frames.
	 */
	@Test
	public void sharedActorIsStoredAndDownloadsWithItsImages() throws Exception
	{
		TestProgram.createGame("Forge Share Source");
		// A 12x10 frame with one red pixel at (3, 3), which the downloaded copy must keep.
		BufferedImage frame = new BufferedImage(12, 10, BufferedImage.TYPE_INT_ARGB);
		frame.setRGB(3, 3, Color.RED.getRGB());
		ActorPage page = onEdt(() -> SW.get().getApp().getGameCenter().getActorPage());
		onEdt(() -> { page.dropPlainImage(frame, "Hero", true); return null; });
		// The wait needs the sprite to have animations, as sharing needs its frames.
		waitFor(() -> Game.getGame().getResources().hasResourceWithName("Hero")
			&& !((IActorType) Game.getGame().getResources().getResourceWithName("Hero")).getSprite().getAnimations().isEmpty());
		JPopupMenu popup = onEdt(() ->
		{
			SW.get().getApp().showGameCenter();
			SW.get().getApp().getGameCenter().switchToPage(page);
			JList<?> list = page.getList();
			list.setSelectedIndex(0);
			Rectangle cell = list.getCellBounds(0, 0);
			// A right-button press with the popup-trigger flag set opens the list's context menu;
			// its popup is the first element of the menu selection path.
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, 0, cell.x + 2, cell.y + 2, 1, true, MouseEvent.BUTTON3));
			return (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
		});
		onEdt(() -> { TestUI.button(popup, LanguagePack.get().get("library.menu.share")).doClick(); return null; });
		// Sharing adds an entry with double-quoted attributes to items.xml; read errors count as
		// not yet written.
		waitFor(() -> { try { return FileUtils.readFileToString(new File(forge, "items.xml"), "UTF-8").contains("type=\"actor\" name=\"Hero\""); } catch(Exception e) { return false; } });
		TestProgram.closeGame();

		TestProgram.createGame("Forge Share Target");
		download(indexOf("Hero"));
		waitFor(() -> Game.getGame().getResources().hasResourceWithName("Hero"));
		BufferedImage got = onEdt(() ->
		{
			EditableSprite sprite = ((IActorType) Game.getGame().getResources().getResourceWithName("Hero")).getSprite();
			// The sprite's images are loaded before the frame is read.
			sprite.loadImages();
			return (BufferedImage) sprite.getAnimation(sprite.getDefaultAnimation()).getImage(0);
		});
		assertEquals(Color.RED.getRGB(), got.getRGB(3, 3));
		TestProgram.closeGame();
		// Closing the game closes the Forge tab, so it is reopened for the tests that follow.
		onEdt(() -> { SW.get().getApp().showForgeCenter(true); return null; });
	}
	
	private static int indexOf(String name) throws Exception
	{
		// More than three entries means the three written in setup plus at least one added later;
		// returns -1 if no entry has the name.
		waitFor(() -> noProgress() && list().getModel().getSize() > 3);
		return onEdt(() ->
		{
			for(int i = 0; i < list().getModel().getSize(); i++)
				if(list().getModel().getElementAt(i).getName().equals(name))
					return i;
			return -1;
		});
	}
	
	/**
	 * Serves the resource as Forge item id, packed the way Share packs it, with its XML named after
	 * the item as the Forge serves it.
	 */
	private static void serve(AbstractResource r, int id) throws Exception
	{
		// Packs the resource as Share does; each zip entry is copied, with the resource's own XML
		// renamed after the item, e.g. for resource ID 3 served as item 7, "3.xml" becomes
		// "7.xml".
		File shared = AbstractPage.shareGeneric(r, true);
		try(ZipInputStream in = new ZipInputStream(new FileInputStream(shared)); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(forge, "resources/" + id + ".zip"))))
		{
			for(ZipEntry e; (e = in.getNextEntry()) != null;)
			{
				out.putNextEntry(new ZipEntry(e.getName().equals(r.getID() + ".xml") ? id + ".xml" : e.getName()));
				// Copies until the end of the current entry, as ZipInputStream reads one entry at
				// a time.
				IOUtils.copy(in, out);
			}
		}
	}
	
	/**
	 * True when no ProgressDialog is showing, which download() and indexOf() use to wait for
	 * earlier downloads to finish.
	 */
	private static boolean noProgress()
	{
		for(Window w : Window.getWindows())
			if(w instanceof ProgressDialog && w.isShowing())
				return false;
		return true;
	}
	
	@Test
	public void downloadsGameIntoWorkspace() throws Exception
	{
		download(0);
		// The download is done once the game is listed in the Welcome Center.
		waitFor(() -> ((DefaultListModel<?>) find(SW.get().getApp().getWelcomeCenter(), AbstractList.class).getModel()).contains("Forge Game"));
		
		// The served game's files, with the item's thumbnail as its logo.
		File game = new File(Locations.getGameLocation("Forge Game"));
		File source = new File(Locations.getGameLocation("Forge Source"));
		// Each file of the source game must match byte for byte at the same relative path in the
		// downloaded game.
		for(File f : FileUtils.listFiles(source, null, true))
			assertTrue(f.getPath(), FileUtils.contentEquals(f, new File(game, source.toPath().relativize(f.toPath()).toString())));
		// Width 8 matches the 8x8 thumbnail served as item 5's image.
		assertEquals(8, ImageIO.read(new File(game, "logo.png")).getWidth());
	}
	
	@Test
	public void downloadsResourceIntoOpenGame() throws Exception
	{
		// A background packed the way Share packs it, served as items 7 and 8 (the XML named
		// after the item, as the Forge serves it); item 8 needs item 99, which the Forge lacks.
		TestProgram.createGame("Forge Res Source");
		onEdt(() -> { SW.get().getApp().getGameCenter().create("Cloud", SW.get().getApp().getGameCenter().getBackgroundPage()); return null; });
		waitFor(() -> Game.getGame().getResources().hasResourceWithName("Cloud"));
		onEdt(() -> { SW.get().getApp().saveGame(null); return null; });
		Resource cloud = Game.getGame().getResources().getResourceWithName("Cloud");
		// The same background is served twice, as item 7 and item 8.
		serve(cloud, 7);
		serve(cloud, 8);
		TestProgram.closeGame();
		
		TestProgram.createGame("Forge Res Target");
		// Index 1 is item 7, named Cloud in items.xml.
		download(1);
		waitFor(() -> Game.getGame().getResources().hasResourceWithName("Cloud"));
		assertTrue(Game.getGame().getResources().getResourceWithName("Cloud") instanceof EditableBackground);
		
		// Item 8 needs item 99, which the server lacks, so a message is shown and nothing named
		// Rain is added.
		download(2);
		TestUI.close(MessageDialog.class, null);
		waitFor(() -> noProgress());
		assertFalse(Game.getGame().getResources().hasResourceWithName("Rain"));
		TestProgram.closeGame();
	}
	
	/**
	 * A new code behavior, whose class line the program writes with a line break after the name,
	 * downloads under its name.
	 */
	@Test
	public void downloadsNewCodeBehavior() throws Exception
	{
		TestProgram.createGame("Forge Code Source");
		// A code behavior named Walker is created and opened in its code tab.
		SnippetEditorTest.createAndOpen("Walker", true, SnippetCodeTab.class);
		onEdt(() -> { SW.get().getApp().saveGame(null); return null; });
		serve(SnippetEditorTest.snippetNamed("Walker"), 9);
		String items = FileUtils.readFileToString(new File(forge, "items.xml"), "UTF-8");
		// The new item is inserted before the closing tag, so the entries written earlier stay in
		// place.
		FileUtils.writeStringToFile(new File(forge, "items.xml"), items.replace("</items>", item(9, "snippet", "Walker", "") + "</items>"), "UTF-8");
		TestProgram.closeGame();
		
		TestProgram.createGame("Forge Code Target");
		// Found by name, since the listing by now holds entries added by other tests.
		download(indexOf("Walker"));
		waitFor(() -> Game.getGame().hasSnippetWithName("Walker"));
		TestProgram.closeGame();
		onEdt(() -> { SW.get().getApp().showForgeCenter(true); return null; });
	}
}
