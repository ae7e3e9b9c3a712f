/*
 * Drives the running program through TestProgram to check the game model. The program starts once
 * for the class, each test creates its own game, and the open game is closed after every test. The
 * tests act on the Swing editor through onEdt and poll with waitFor until documents open.
 * MasterWriterTest.reopen supplies the game as it is read back, and the assertions run against
 * that game.
 */
package callera.core.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static callera.sw.TestProgram.onEdt;
import static callera.sw.TestProgram.waitFor;

import java.awt.Point;
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import callera.core.api.Reference;
import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.BehaviorEvent;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.ISnippet.SnippetType;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.scene.SceneModel;
import callera.core.lib.tile.AutotileFormat;
import callera.core.lib.tile.AutotileFormat.Corners;
import callera.sw.SW;
import callera.sw.TestProgram;
import callera.sw.app.center.AbstractPage;
import callera.sw.app.center.GameCenter;
import callera.sw.app.center.snippet.SnippetPage;
import callera.sw.io.write.MasterWriterTest;
import callera.sw.io.write.resource.SnippetsWriter;
import callera.sw.util.FileHelper;

/**
 * Rules of the game model: IDs handed out never repeat, behaviors keep their page and an actor's
 * or scene's copy its own event behavior, autotile formats keep their flag ranges through
 * game.xml.
 */
public class GameTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		TestProgram.start();
	}

	@After
	public void close() throws Exception
	{
		// Runs after every test, so the next test's createGame starts without the previous test's
		// game open.
		TestProgram.closeGame();
	}

	/**
	 * New resources get their IDs before they are added, so a second ID asked for before then
	 * must differ, and an ID given out stays used.
	 */
	@Test
	public void idsHandedOutNeverRepeat() throws Exception
	{
		TestProgram.createGame("GT Ids");
		Game g = Game.getGame();
		int a = g.getNextResourceID();
		// b is asked for before a is used, so the game must not hand out a again.
		int b = g.getNextResourceID();
		assertNotEquals(a, b);
		// Only b is added, and removing it must not free that ID.
		ISoundClip clip = new ISoundClip(Reference.createReference(b), "x", "", false, -1, "", false, true, 0);
		g.addResource(clip);
		g.removeResource(clip);
		int c = g.getNextResourceID();
		// c must exceed both, so neither the unused a nor the removed b comes back.
		assertTrue(c > a && c > b);
	}

	/**
	 * Behaviors made on the three pages are listed at once and keep page and name; an actor and a
	 * scene with events, duplicated, saved and reopened, each have their own copy of the events.
	 */
	@Test
	public void newBehaviorsAndDuplicatedEventsSurviveReopen() throws Exception
	{
		TestProgram.createGame("GT Behaviors");
		GameCenter gc = SW.get().getApp().getGameCenter();
		List<AbstractPage<?>> all = snippetPages();
		all.add(gc.getActorPage());
		all.add(gc.getScenePage());
		// Index i pairs a page with a name: B0 to B2 go with the three snippet pages, Hero with
		// the actor page and Level with the scene page.
		List<String> made = List.of("B0", "B1", "B2", "Hero", "Level");
		for(int i = 0; i < all.size(); i++)
		{
			AbstractPage<?> p = all.get(i);
			String name = made.get(i);
			// create runs on the event thread, and the new document is awaited by name before the
			// page's list is checked.
			onEdt(() -> { gc.create(name, p); return null; });
			waitFor(() -> open(name) != null);
			assertTrue(onEdt(() -> names(p)).contains(name));   // listed at once
		}
		// The casts rely on create having opened each resource as a document, so open finds it by
		// name.
		IActorType hero = (IActorType) open("Hero");
		SceneModel level = (SceneModel) open("Level");
		// attachEvents reads the owner's ID from the part after the underscore, so the name must
		// keep that form.
		hero.setEventSnippetID(attachEvents("ActorEvents_" + hero.getID(), SnippetType.ACTOR));
		level.setEventSnippetID(attachEvents("SceneEvents_" + level.getID(), SnippetType.SCENE));
		onEdt(() -> { SW.get().getApp().saveGame(null); return null; });

		onEdt(() ->
		{
			// duplicate acts on the page's selection, so each list is selected first.
			gc.getActorPage().getList().setSelectedValue(hero, false);
			gc.getActorPage().duplicate();
			gc.getScenePage().getList().setSelectedValue(level, false);
			gc.getScenePage().duplicate();   // saves the game first (autosave is on)
			return null;
		});

		Game g = MasterWriterTest.reopen();
		List<AbstractPage<?>> reopened = snippetPages();
		// Only the snippet pages are listed here, so made's first three names line up with them.
		for(int i = 0; i < reopened.size(); i++)
		{
			AbstractPage<?> p = reopened.get(i);
			assertTrue(onEdt(() -> names(p)).contains(made.get(i)));
		}
		// The duplicates are found by the name duplicate gives them: the original's name plus "
		// Copy".
		IActorType copy = g.getActorTypeByName("Hero Copy");
		SceneModel sceneCopy = g.getSceneByName("Level Copy");
		sceneCopy.load();
		// The original actor is fetched from the reopened game by ID, while the scene's event ID
		// comes from the level object held from before reopening.
		assertOwnCopy(g, ((IActorType) g.getResource(hero.getID())).getEventSnippetID(), copy.getEventSnippetID(), copy.getID());
		assertOwnCopy(g, level.getEventSnippetID(), sceneCopy.getEventSnippetID(), sceneCopy.getID());
	}

	private static List<AbstractPage<?>> snippetPages()
	{
		return SW.get().getApp().getGameCenter().getPages().stream().filter(p -> p instanceof SnippetPage).collect(Collectors.toList());
	}

	private static AbstractResource open(String name)
	{
		// Takes the first open document whose resource has this name, or null until such a
		// document opens, which waitFor polls on.
		return SW.get().getWorkspace().getAllOpenedDocuments().stream().map(d -> d.getResource()).filter(r -> name.equals(r.getName())).findFirst().orElse(null);
	}

	private static List<String> names(AbstractPage<?> page)
	{
		// String.valueOf turns a null name into "null" rather than failing.
		List<String> names = new java.util.ArrayList<String>();
		for(int i = 0; i < page.getListModel().size(); i++)
			names.add(String.valueOf(((AbstractResource) page.getListModel().get(i)).getName()));
		return names;
	}

	private static int attachEvents(String name, SnippetType type) throws Exception
	{
		Game g = Game.getGame();
		// For "ActorEvents_12", split gives "12" as the owner's ID.
		int owner = Integer.parseInt(name.split("_")[1]);
		// The owner goes into the scene ID slot for scene events and into the actor ID slot for
		// actor events, with -1 in the other slot.
		ISnippet s = new ISnippet(SnippetPage.nextSnippetID(g), name, "scripts." + name, -2, "", false, -1, 0, type, type == SnippetType.SCENE ? owner : -1, type == SnippetType.ACTOR ? owner : -1, true, false, "");
		s.setAttachedEvent(true);
		s.getEvents().put(0, new BehaviorEvent(0, "when created", "init", false, 0, true));
		g.getSnippetList().put(s.getID(), s);
		// The design prints the snippet's own name, so a copy's design can be traced back to its
		// original.
		FileHelper.writeStringToFile(SnippetsWriter.getSourceLocation(g, s), "<groups><group id=\"-1\" eventID=\"0\"><print id=\"" + name + "\"/></group></groups>");
		return s.getID();
	}

	private static void assertOwnCopy(Game g, int originalID, int copyID, int ownerID) throws Exception
	{
		ISnippet original = g.getSnippetList().get(originalID);
		ISnippet copy = g.getSnippetList().get(copyID);
		// Equal IDs would mean the copy shares the original's events instead of having its own.
		assertNotEquals(originalID, copyID);
		assertTrue(copy.isAttachedEvent() && copy.getType() == original.getType());
		// The copy must belong to the new actor or scene, read from the ID field that matches its
		// kind.
		assertEquals(ownerID, copy.isScene() ? copy.getSceneID() : copy.getActorID());
		assertEquals("init", copy.getEvents().get(0).getName());
		String design = FileUtils.readFileToString(new File(SnippetsWriter.getSourceLocation(g, copy)), "UTF-8");
		// The copy's design must still carry the original's print marker.
		assertTrue(design, design.contains("<print id=\"" + original.getName() + "\"/>"));
	}

	@Test
	public void autotileFlagRangesSurviveSave() throws Exception
	{
		TestProgram.createGame("GT Autotile");
		// Indexed by flag value, 0 to 255.
		Corners[] flags = new Corners[256];
		Corners a = new Corners(new Point(0, 0), new Point(1, 0), new Point(0, 1), new Point(1, 1));
		Corners b = new Corners(new Point(2, 0), new Point(3, 0), new Point(2, 1), new Point(3, 1));
		for(int f : new int[] {0, 1, 2, 3, 255})
			flags[f] = a;
		// A new object with the same points as b; a length of 2 expects it grouped with b, not
		// counted as a third set.
		flags[7] = new Corners(new Point(2, 0), new Point(3, 0), new Point(2, 1), new Point(3, 1));
		for(int f = 250; f <= 254; f++)
			flags[f] = b;
		AutotileFormat format = new AutotileFormat("Edges", 4, 4, 6, flags);
		assertEquals(2, format.autotileArrayLength);
		Game.getGame().getAutotileFormats().put(4, format);

		// The format stored under key 4 must come back under the same key.
		AutotileFormat r = MasterWriterTest.reopen().getAutotileFormat(4);
		assertEquals("Edges", r.name);
		assertEquals(6, r.tilesDown);
		assertArrayEquals(format.animIndex, r.animIndex);
		// Index 1 holds b, so the sets are expected in order of their lowest flag: a at flag 0, b
		// at flag 7.
		assertEquals(b, r.animCorners[1]);
	}

}
