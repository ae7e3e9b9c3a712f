/*
 * Works the Game Center's resource pages through their own methods and dialogs: create, rename,
 * create folder, move into a folder, delete and file drop. The private helpers start each page
 * action with invokeLater, so its modal dialog can open, then fill that dialog and confirm it on
 * the EDT and wait for the result. Several tests save, close and reopen the game to check that
 * names, folders, IDs and typed text persist. TestProgram.start() runs once for the class, and
 * @After closes the game after each test.
 */
package callera.sw.app.center;

import static callera.sw.TestProgram.find;
import static callera.sw.TestProgram.onEdt;
import static callera.sw.TestProgram.waitFor;
import static callera.sw.TestProgram.waitForWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import callera.core.engine.actor.IActorType;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.AbstractResource;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.core.lib.Pack;
import callera.core.lib.Resource;
import callera.core.lib.io.ResourceImporter;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.TestProgram;
import callera.sw.TestUI;
import callera.sw.app.center.create.CreateNewDialog;
import callera.sw.app.center.create.FolderPropertiesDialog;
import callera.sw.data.EditableFont;
import callera.sw.loc.LanguagePack;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.dg.YesNoQuestionDialog;

/**
 * The Game Center page's actions as a user takes them: Create, Rename, Create Folder, moving into
 * a folder, Delete, dropping files; and the rules they rest on.
 */
public class AbstractPageTest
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
	 * The Game Center belongs to the open game, so the waits after reopening check it for null
	 * before using it.
	 */
	private static GameCenter gc()
	{
		return SW.get().getApp().getGameCenter();
	}
	
	@Test
	public void createRenameFileAndDeleteResource() throws Exception
	{
		String game = "Page Game";
		TestProgram.createGame(game);
		BackgroundPage page = onEdt(() -> gc().getBackgroundPage());
		Resource sky = create(page, "Sky");
		int id = sky.getID();
		// Workspace documents are keyed by name plus ID, e.g. "Sky" with ID 12 gives "Sky12".
		assertNotNull(SW.get().getWorkspace().getDocument("Sky" + id));
		
		rename(page, sky, "Night Sky");
		assertEquals("Night Sky", sky.getName());
		// After the rename the same document is found under the new key, "Night Sky" plus the
		// unchanged ID.
		assertNotNull(onEdt(() -> SW.get().getWorkspace().getDocument("Night Sky" + id)));
		
		Folder skies = createFolder(page, "Skies");
		onEdt(() -> { page.moveResource(sky, skies); return null; });
		// The page still lists the top level, so only the folder shows after the move.
		assertTrue(onEdt(() -> page.getListModel().contains(skies) && !page.getListModel().contains(sky)));
		// Entering the folder lists its contents, where the moved resource appears.
		onEdt(() -> { page.refreshFolder(skies); return null; });
		assertTrue(onEdt(() -> page.getListModel().contains(sky)));
		
		// Saved and opened again, the resource keeps its name and folder.
		onEdt(() -> { SW.get().getApp().saveGame(null); return null; });
		TestProgram.closeGame();
		onEdt(() -> { SW.get().getApp().tryOpenGame(game); return null; });
		waitFor(() -> Game.getGame() != null && gc() != null);
		// Looking the resource up by its old ID after reopening shows the ID is kept by the save.
		Resource again = Game.getGame().getResource(id);
		assertEquals("Night Sky", again.getName());
		Folder folder = again.getParentFolder();
		assertEquals("Skies", folder.getName());
		
		BackgroundPage page2 = onEdt(() -> gc().getBackgroundPage());
		// Delete acts on the list selection, so the page is shown, the folder entered and the
		// resource selected first.
		onEdt(() -> { gc().switchToPage(page2); page2.refreshFolder(folder); page2.getList().setSelectedValue(again, false); return null; });
		delete(page2);
		assertNull(Game.getGame().getResource(id));
		// A folder keeps the IDs of its children, not the resources themselves.
		assertFalse(folder.getChildren().contains(id));
		assertFalse(onEdt(() -> page2.getListModel().contains(again)));
	}
	
	@Test
	public void idsFoldersAndRenameRules() throws Exception
	{
		// An actor takes two IDs (its own and its sprite's); the next resource a third.
		TestProgram.createGame("Folder Game");
		FontPage page = onEdt(() -> gc().getFontPage());
		IActorType actor = (IActorType) create(onEdt(() -> gc().getActorPage()), "Hero");
		Resource font = create(page, "Body Font");
		// Three distinct IDs among actor, sprite and font make a set of size three; any shared ID
		// would shrink it.
		assertEquals(3, new java.util.HashSet<Integer>(java.util.Arrays.asList(actor.getID(), actor.getSprite().getID(), font.getID())).size());
		// The sprite is registered in the game under its own ID, as the same object.
		assertTrue(Game.getGame().getResource(actor.getSprite().getID()) == actor.getSprite());
		
		// Moving from one folder to another leaves the first; inside a folder no folder is made.
		Folder first = createFolder(page, "First");
		Folder second = createFolder(page, "Second");
		onEdt(() -> { page.moveResource(font, first); page.moveResource(font, second); page.refreshFolder(second); return null; });
		// After both moves the font belongs to the second folder only.
		assertEquals(java.util.Arrays.asList(false, true), java.util.Arrays.asList(first.getChildren().contains(font.getID()), second.getChildren().contains(font.getID())));
		// The page is inside a folder after refreshFolder(second), so its Create Folder action is
		// off.
		assertFalse(page.createFolder.isEnabled());
		
		// A deleted folder's resources stay in the game and on the page.
		onEdt(() -> { page.refreshFolder(null); page.getList().setSelectedValue(second, false); return null; });
		delete(page);
		assertFalse(Game.getGame().getFolders().getAllFolders().contains(second));
		// Deleting the folder leaves the font in the game and lists it at the top level.
		assertTrue(onEdt(() -> page.getListModel().contains(font)) && Game.getGame().getResource(font.getID()) == font);
		
		// A taken name is refused (and asked again); cancelling keeps the old name.
		SwingUtilities.invokeLater(() -> page.rename(font));
		// The actor is named "Hero", so the test expects a name differing only in case to be
		// refused with a message, after which the input is asked again.
		TestUI.answer("hero");
		TestUI.close(MessageDialog.class, null);
		// A null answer cancels the repeated prompt.
		TestUI.answer(null);
		assertEquals("Body Font", font.getName());
	}
	
	/**
	 * Characters typed into a font's Characters field, with no Enter, mark its tab changed and are
	 * kept by Save Game.
	 */
	@Test
	public void fontCharactersTypedWithoutEnterAreSaved() throws Exception
	{
		String game = "Font Game";
		TestProgram.createGame(game);
		EditableFont font = (EditableFont) create(onEdt(() -> gc().getFontPage()), "Title");
		// The expected alphabet is the font's current one with the three typed characters
		// appended.
		String typed = font.getAlphabet() + "xyz";
		onEdt(() ->
		{
			// Saving first leaves the tab unchanged, so a later dirty flag can only come from the
			// typing.
			SW.get().getApp().saveGame(null);
			// Only a field of exactly JTextField class is taken, so subclasses of it in the editor
			// are passed over.
			JTextField field = TestUI.all((java.awt.Container) SW.get().getWorkspace().getCurrentComponent(), JTextField.class).stream().filter(f -> f.getClass() == JTextField.class).findFirst().get();
			// Placing the caret at the end and replacing the empty selection inserts text the way
			// typing does, with no Enter.
			field.setCaretPosition(field.getText().length());
			field.replaceSelection("xyz");
			return null;
		});
		assertTrue(SW.get().getWorkspace().getDocumentForResource(font).isDirty());
		onEdt(() -> { SW.get().getApp().saveGame(null); return null; });
		TestProgram.closeGame();
		
		onEdt(() -> { SW.get().getApp().tryOpenGame(game); return null; });
		waitFor(() -> Game.getGame() != null && gc() != null);
		assertEquals(typed, ((EditableFont) Game.getGame().getResource(font.getID())).getAlphabet());
	}
	
	@Test
	public void deletingDefaultSceneHandsOverDefault() throws Exception
	{
		// Two scenes made before a save get IDs of their own; deleting the default one hands the
		// role on.
		TestProgram.createGame("Scene Game");
		ScenePage page = onEdt(() -> gc().getScenePage());
		create(page, "Start");
		create(page, "Next");
		// The IDs are read only after the save, when both scenes hold their own.
		onEdt(() -> { SW.get().getApp().saveGame(null); return null; });
		int start = Game.getGame().getSceneByName("Start").getID();
		int next = Game.getGame().getSceneByName("Next").getID();
		// Start is made the default so that deleting it has to hand the role over.
		Game.getGame().setDefaultScene(start);
		onEdt(() -> { page.getList().setSelectedValue(Game.getGame().getScene(start), false); return null; });
		delete(page);
		assertNull(Game.getGame().getScene(start));
		// The test expects the default to move to the remaining scene, Next.
		assertEquals(next, Game.getGame().getDefaultScene());
	}
	
	@Test
	public void renamedClosedSceneOpensUnderItsNewName() throws Exception
	{
		String game = "Scene Rename Game";
		TestProgram.createGame(game);
		ScenePage page = onEdt(() -> gc().getScenePage());
		create(page, "Start");
		// The Callable returns closeCurrentDocument's value; closing the scene's tab makes the
		// rename act on a closed scene.
		onEdt(() -> { SW.get().getApp().saveGame(null); return SW.get().getWorkspace().closeCurrentDocument(); });
		SceneModel scene = Game.getGame().getSceneByName("Start");
		rename(page, scene, "Finish");
		onEdt(() -> { SW.get().getApp().saveGame(null); return null; });
		TestProgram.closeGame();
		
		onEdt(() -> { SW.get().getApp().tryOpenGame(game); return null; });
		waitFor(() -> Game.getGame() != null && gc() != null);
		SceneModel again = Game.getGame().getScene(scene.getID());
		// Opening the scene loads it from disk; the wait covers both the document and the load.
		onEdt(() -> { gc().getScenePage().edit(again); return null; });
		waitFor(() -> SW.get().getWorkspace().getDocumentForResource(again) != null && again.hasLoaded());
		assertEquals("Finish", again.getName());
	}
	
	/**
	 * Files dropped on the Game Center through the drop target the main window registers: an image
	 * becomes an actor of the actor page, a sound a sound.
	 */
	@Test
	public void droppedImageAndSoundBecomeResources() throws Exception
	{
		TestProgram.createGame("Drop Game");
		File dir = Files.createTempDirectory("drop").toFile();
		File image = new File(dir, "Hero.png");
		// An 8x8 blank PNG; the resource name is taken from the file name without its extension.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", image);
		File sound = new File(dir, "Beep.ogg");
		// The sound file holds three arbitrary bytes; the test only checks that a sound named Beep
		// appears.
		FileUtils.writeByteArrayToFile(sound, new byte[]{1, 2, 3});
		// Images dropped while the actor page is shown become actors.
		onEdt(() -> { gc().switchToPage(gc().getActorPage()); return null; });
		
		drop(image, sound);
		// Both resources come from one drop; the wait fails after 60 seconds if either is missing.
		waitFor(() -> Game.getGame().getResourcesOfType(IActorType.class).stream().anyMatch(a -> a.getName().equals("Hero"))
			&& Game.getGame().getResourcesOfType(ISoundClip.class).stream().anyMatch(c -> c.getName().equals("Beep")));
		FileUtils.deleteQuietly(dir);
	}
	
	@Test
	public void droppedPackBringsEachActorWithItsOwnSprite() throws Exception
	{
		TestProgram.createGame("Pack Game");
		ActorPage page = onEdt(() -> gc().getActorPage());
		IActorType cat = (IActorType) create(page, "Cat");
		IActorType dog = (IActorType) create(page, "Dog");
		// The pack lists both actors and both sprites by ID, so importing it has to bring each
		// actor with its own sprite.
		Pack pack = new Pack("Pets", "", Game.getGame().getNextPackID(), new int[]{cat.getID(), cat.getSpriteID(), dog.getID(), dog.getSpriteID()}, new int[0], -1);
		Game.getGame().addResourcePack(pack);
		File file = File.createTempFile("Pets", ".png");
		// The pack is exported to a file ending in .png, which is the file dropped below.
		ResourceImporter.exportResource(pack, file);
		
		// Dropped on the Game Center, not on an actor's tab.
		onEdt(() -> { SW.get().getApp().showGameCenter(); return null; });
		drop(file);
		// Two packs: the one added above and the one the drop imports.
		waitFor(() -> Game.getGame().getResourcePacks().size() == 2);
		for(IActorType original : new IActorType[]{cat, dog})
		{
			// Imported copies are looked up by the original name with " 0" appended, e.g. "Cat 0".
			IActorType copy = Game.getGame().getResourcesOfType(IActorType.class).stream().filter(a -> a.getName().equals(original.getName() + " 0")).findFirst().get();
			// Each copy gets a new sprite whose parent is the copy, not the original actor.
			assertNotEquals(original.getSpriteID(), copy.getSpriteID());
			assertEquals(copy.getID(), copy.getSprite().getParent());
		}
		file.delete();
	}
	
	/** Drops the files on the main window, as a user drags them from the desktop. */
	private static void drop(File... files)
	{
		// The drop target the main window registers on its content pane receives the drop.
		DropTarget target = SW.get().getContentPane().getDropTarget();
		// The event is built by hand and dispatched on the EDT with invokeLater; it overrides
		// getTransferable to hand over the files as a Java file list.
		SwingUtilities.invokeLater(() -> target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY)
		{
			@Override
			public Transferable getTransferable()
			{
				return new Transferable()
				{
					public DataFlavor[] getTransferDataFlavors()
					{
						// Only the file list flavor is offered, which is the flavor the drop
						// handler is asked for.
						return new DataFlavor[]{DataFlavor.javaFileListFlavor};
					}
					
					public boolean isDataFlavorSupported(DataFlavor flavor)
					{
						return DataFlavor.javaFileListFlavor.equals(flavor);
					}
					
					public Object getTransferData(DataFlavor flavor)
					{
						// The flavor argument is not checked, since only one flavor is offered.
						return java.util.Arrays.asList(files);
					}
				};
			}
		}));
	}
	
	/**
	 * Creates a resource through the page's Create dialog and returns it once its editor tab
	 * opens; returns null when the created item is not a Resource.
	 */
	private static Resource create(AbstractPage<?> page, String name) throws Exception
	{
		SwingUtilities.invokeLater(() -> page.create());
		CreateNewDialog dialog = waitForWindow(CreateNewDialog.class);
		// The first text field of the dialog takes the name; the default button confirms it.
		onEdt(() -> { find(dialog, JTextField.class).setText(name); dialog.getRootPane().getDefaultButton().doClick(); return null; });
		// Creation opens an editor tab, so the new resource is found among the opened documents by
		// name.
		waitFor(() -> SW.get().getWorkspace().getAllOpenedDocuments().stream().anyMatch(d -> d.getResource().getName().equals(name)));
		AbstractResource r = SW.get().getWorkspace().getAllOpenedDocuments().stream().filter(d -> d.getResource().getName().equals(name)).findFirst().get().getResource();
		return r instanceof Resource ? (Resource) r : null;
	}
	
	/**
	 * Renames through the page's input pane and waits for the name to change, as the rename may
	 * finish after the pane closes.
	 */
	private static void rename(AbstractPage<?> page, AbstractResource r, String name) throws Exception
	{
		SwingUtilities.invokeLater(() -> page.rename(r));
		TestUI.answer(name);
		waitFor(() -> r.getName().equals(name));
	}
	
	/**
	 * Creates a folder through its properties dialog and looks it up by name; with two folders of
	 * that name the first found is returned, and with none get() throws.
	 */
	private static Folder createFolder(AbstractPage<?> page, String name) throws Exception
	{
		SwingUtilities.invokeLater(() -> page.createFolder());
		FolderPropertiesDialog dialog = waitForWindow(FolderPropertiesDialog.class);
		onEdt(() -> { find(dialog, JTextField.class).setText(name); dialog.getRootPane().getDefaultButton().doClick(); return null; });
		waitFor(() -> !dialog.isShowing());
		return Game.getGame().getFolders().getAllFolders().stream().filter(f -> f.getName().equals(name)).findFirst().get();
	}
	
	/**
	 * Deletes the page's current selection, confirming with the localized Remove button.
	 */
	private static void delete(AbstractPage<?> page) throws Exception
	{
		SwingUtilities.invokeLater(() -> page.delete());
		TestUI.close(YesNoQuestionDialog.class, LanguagePack.get().get("globals.remove"));
	}
}
