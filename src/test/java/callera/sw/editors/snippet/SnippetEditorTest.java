/*
 * Runs behavior editing end to end in the live program. Public static helpers create a behavior
 * from the Game Center page of the wanted kind and wait for its tab, or reopen a saved game on a
 * named behavior. Other helpers place and nest blocks as the designer's UI does, and flatten a
 * block tree into the list of tags and field values that each test compares before saving and
 * after reopening. The tests then check the generated Haxe source or the written code file, copy
 * and paste of blocks as text and as a PNG, and actor and scene Events through a build and a
 * reopen.
 */
package callera.sw.editors.snippet;

import static callera.sw.TestProgram.onEdt;
import static callera.sw.TestProgram.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.TestProgram;
import callera.sw.TestUI;
import callera.sw.app.center.GameCenter;
import callera.sw.app.center.snippet.SnippetPage;
import callera.sw.app.doc.AbstractEditorComponent;
import callera.sw.editors.actor.ActorTab;
import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.SceneTab;
import callera.sw.editors.scene.Tools;
import callera.sw.editors.scene.liteview.LiteDesigner;
import callera.sw.editors.snippet.code.SnippetCodeTab;
import callera.sw.editors.snippet.designer.Definitions;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.BlockField;
import callera.sw.editors.snippet.designer.block.BlockFieldOverride;
import callera.sw.editors.snippet.designer.block.BlockSceneObjectChooser;
import callera.sw.editors.snippet.designer.block.BlockSceneObjectChooser.ComboChoice;
import callera.sw.editors.snippet.designer.block.Group;
import callera.sw.io.write.resource.SnippetsWriter;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Locations;

/**
 * Behaviors as a user makes them: created on a Game Center page, opened in their tab (the block
 * designer or the code editor), or as the Events of an actor or scene tab, edited, saved with the
 * game and opened again.
 */
public class SnippetEditorTest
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
	 * The page is chosen by being a SnippetPage whose isCode matches code; the wait checks both
	 * the tab type and the document name, so a tab left current earlier cannot satisfy it.
	 */
	public static <T> T createAndOpen(String name, boolean code, Class<T> tabType) throws Exception
	{
		onEdt(() ->
		{
			GameCenter gc = SW.get().getApp().getGameCenter();
			gc.create(name, gc.getPages().stream().filter(p -> p instanceof SnippetPage && ((SnippetPage) p).isCode() == code).findFirst().get());
			return null;
		});
		waitFor(() -> tabType.isInstance(SW.get().getWorkspace().getCurrentComponent()) && SW.get().getWorkspace().getCurrentComponent().getDocument().getName().equals(name));
		return tabType.cast(SW.get().getWorkspace().getCurrentComponent());
	}

	public static ISnippet snippetNamed(String name)
	{
		// Throws NoSuchElementException when no behavior has that name.
		return Game.getGame().getSnippets().stream().filter(s -> s.getName().equals(name)).findFirst().get();
	}

	/**
	 * Closes the open game first, then opens game by name and the named behavior; it returns
	 * whatever current component matches tabType.
	 */
	public static <T> T reopen(String game, String behavior, Class<T> tabType) throws Exception
	{
		TestProgram.closeGame();
		onEdt(() -> { SW.get().getApp().tryOpenGame(game); return null; });
		waitFor(() -> Game.getGame() != null && SW.get().getApp().getGameCenter() != null);
		onEdt(() -> { SW.get().getWorkspace().openResource(snippetNamed(behavior), false); return null; });
		waitFor(() -> tabType.isInstance(SW.get().getWorkspace().getCurrentComponent()));
		return tabType.cast(SW.get().getWorkspace().getCurrentComponent());
	}

	/** A block of the tag put at (x, y) as the designer's "Place block" menu puts it. */
	public static Block place(EditArea area, String tag, int x, int y)
	{
		Block b = Block.createBlock(Definitions.fetch(tag), area, x, y, true);
		// A block that is not normal gets a new group holding it, positioned by refreshPositions;
		// callers use that group through getParentGroup to attach the block under an event.
		if(!b.isNormal())
		{
			Group g = area.createGroup(true);
			g.insertBlockAtTop(b);
			g.refreshPositions();
		}
		return b;
	}

	/** Drops value block v into field i of block b, as a drop on a highlighted field does. */
	public static void nest(EditArea area, Block b, int i, Block v)
	{
		// Field i must be a BlockFieldOverride or the cast fails; the value block is then removed
		// from the edit area, so it is not left there as a loose block too.
		b.addBlock(v, (BlockFieldOverride) b.getField(i));
		area.removeElement(v, true);
	}

	/**
	 * Depth-first: the block's tag, then for each BlockField either the tags of its nested block
	 * or its text value, then each wrapped child; other field kinds are skipped. An init event
	 * holding print of str-combine with Hello and " World" gives init, print, str-combine, Hello,
	 * " World".
	 */
	public static List<String> tags(Block b)
	{
		List<String> tags = new ArrayList<String>();
		tags.add(b.getDefinition().tag);
		for(int i = 0; i < b.getDefinition().fields.length; i++)
			if(b.getField(i) instanceof BlockField)
			{
				BlockField f = (BlockField) b.getField(i);
				tags.addAll(f.hasNested() ? tags(f.getNested()) : List.of(f.getFieldValue()));
			}
		if(b.isWrapper())
			for(Block c : b.getChildGroup().getBlocks())
				tags.addAll(tags(c));
		return tags;
	}

	@Test
	public void designBehaviorBlocksSaveGenerateCodeAndReopen() throws Exception
	{
		TestProgram.createGame("Snippet Design Test");
		SnippetDesignTab tab = createAndOpen("Greeter", false, SnippetDesignTab.class);

		List<String> made = onEdt(() ->
		{
			SnippetDesigner sd = tab.getSnippetDesigner();
			// The first group of the new event's area is expected to start with the event block.
			EditArea area = sd.getEventsPane().addEvent("init", "when created");
			Block event = area.getAllGroups().values().iterator().next().getFirst();
			Block print = place(area, "print", 200, 200);
			Block plus = place(area, "str-combine", 300, 300);
			((BlockField) plus.getField(0)).setFieldValue("Hello");
			((BlockField) plus.getField(1)).setFieldValue(" World");
			nest(area, print, 0, plus);
			// The print block's group joins the top of the event's child group; markDirty comes
			// before saveGame so the edit counts as a change when saving.
			event.getChildGroup().combineAtTop(print.getParentGroup());
			area.refreshAllGroups();
			area.markDirty();
			SW.get().getApp().saveGame(null);
			return tags(event);
		});
		assertEquals(List.of("init", "print", "str-combine", "Hello", " World"), made);

		ISnippet s = snippetNamed("Greeter");
		// The generated class takes the last dot-separated part of getClassname, and its Haxe file
		// is read from the game's .cache behavior-hx folder under that name.
		String name = s.getClassname().substring(s.getClassname().lastIndexOf('.') + 1);
		String hx = FileUtils.readFileToString(new File(Locations.getGamePath(Game.getGame(), ".cache", "behavior-hx") + name + ".hx"), "UTF-8");
		assertTrue(hx, hx.contains("class " + name + " extends ActorScript"));
		// Only the text after the init override is searched, so the trace has to sit in init.
		assertTrue(hx, hx.substring(hx.indexOf("override public function init()")).contains("trace(\"\" + (\"\" + \"Hello\" + \" World\"));"));

		SnippetDesignTab reopened = reopen("Snippet Design Test", "Greeter", SnippetDesignTab.class);
		assertEquals(made, onEdt(() ->
		{
			EditArea area = reopened.getSnippetDesigner().getEditArea();
			// A single group shows the placed blocks were saved inside the event, not as loose
			// groups.
			assertEquals(1, area.getAllGroups().size());
			return tags(area.getAllGroups().values().iterator().next().getFirst());
		}));
	}

	@Test
	public void codeBehaviorEditSaveAndReopen() throws Exception
	{
		TestProgram.createGame("Snippet Code Test");
		SnippetCodeTab tab = createAndOpen("Score Keeper", true, SnippetCodeTab.class);
		String code = "package scripts;\n\nclass ScoreKeeper\n{\n\tpublic static var score:Int = 3;\n}\n";
		onEdt(() ->
		{
			// The template text for Score Keeper already contains class ScoreKeeper before it is
			// replaced.
			assertTrue(tab.getCodeEditor().getText().contains("class ScoreKeeper"));
			tab.getCodeEditor().setText(code);
			// setText alone marks the document dirty; the save must then write the text byte for
			// byte to the behavior's source file.
			assertTrue(tab.getDocument().isDirty());
			SW.get().getApp().saveGame(null);
			return null;
		});
		assertEquals(code, FileUtils.readFileToString(new File(SnippetsWriter.getSourceLocation(Game.getGame(), snippetNamed("Score Keeper"))), "UTF-8"));

		SnippetCodeTab reopened = reopen("Snippet Code Test", "Score Keeper", SnippetCodeTab.class);
		assertEquals(code, onEdt(() -> reopened.getCodeEditor().getText()));
	}

	@Test
	public void copyBlocksAndPasteThemBackAsTextAndAsImage() throws Exception
	{
		TestProgram.createGame("Snippet Paste Test");
		SnippetDesignTab tab = createAndOpen("Copier", false, SnippetDesignTab.class);
		EditArea area = onEdt(() -> tab.getSnippetDesigner().getEventsPane().addEvent("init", "when created"));
		Group copied = onEdt(() ->
		{
			Block print = place(area, "print", 200, 200);
			((BlockField) print.getField(0)).setFieldValue("Hi");
			// Copy (the block's menu): the Base64 XML of its group on the clipboard; then Paste.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(area.captureBlock(print.getParentGroup(), false)), null);
			// paste reads the clipboard text and places a copy of the group at (400, 300).
			area.paste(400, 300);
			return print.getParentGroup();
		});

		// Copy as image: a PNG carrying the blocks, saved where the user picks; pasting its address
		// brings the blocks back.
		File png = new File(TestProgram.start(), "copied.png");
		// The PNG goes in the folder returned by TestProgram.start(); captureBlock with true opens
		// a file chooser, so it runs through invokeLater while this thread waits for the dialog.
		SwingUtilities.invokeLater(() -> area.captureBlock(copied, true));
		JDialog chooser = TestProgram.waitForWindow(JDialog.class);
		onEdt(() ->
		{
			JFileChooser fc = TestProgram.find(chooser, JFileChooser.class);
			fc.setSelectedFile(png);
			fc.approveSelection();
			return null;
		});
		waitFor(png::exists);
		onEdt(() ->
		{
			// The PNG's file URL goes on the clipboard as text, and pasting at (400, 500) must
			// bring the blocks back out of the image.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(png.toURI().toURL().toString()), null);
			area.paste(400, 500);
			return null;
		});

		List<List<String>> groups = onEdt(() ->
		{
			List<List<String>> all = new ArrayList<List<String>>();
			// Event groups are skipped; the original and both pastes must each give print with Hi,
			// and since all three are equal, the order of getAllGroups does not matter.
			for(Group g : area.getAllGroups().values())
				if(!g.getFirst().isEvent())
					all.add(tags(g.getFirst()));
			return all;
		});
		assertEquals(List.of(List.of("print", "Hi"), List.of("print", "Hi"), List.of("print", "Hi")), groups);
	}

	/**
	 * An actor's and a scene's Events: a "when created" event killing "this actor", and one
	 * killing the actor picked in the scene; saved, built for HTML5, reopened; a discarded new
	 * event of the scene is dropped.
	 */
	@Test
	public void actorAndSceneEventsSaveBuildReopenAndDiscard() throws Exception
	{
		String game = "Snippet Events Test";
		TestProgram.createGame(game);
		GameCenter gc = SW.get().getApp().getGameCenter();
		onEdt(() -> { gc.create("Hero", gc.getActorPage()); return null; });
		waitFor(() -> SW.get().getWorkspace().getCurrentComponent() instanceof ActorTab);
		IActorType hero = (IActorType) SW.get().getWorkspace().getCurrentDocument().getResource();
		// Adds a when-created event to the actor's Events with a kill block whose actor field is
		// set to this actor.
		BlockSceneObjectChooser self = onEdt(() -> kill(events(SW.get().getWorkspace().getCurrentComponent()), LanguagePack.get().get("block.thisactor")));
		assertEquals(ComboChoice.THIS_ACTOR, self.getSelected());

		onEdt(() -> { gc.create("Level", gc.getScenePage()); return null; });
		waitFor(() -> SW.get().getWorkspace().getCurrentComponent() instanceof SceneTab);
		SceneTab level = (SceneTab) SW.get().getWorkspace().getCurrentComponent();
		int sceneID = level.getDocument().getResource().getID();
		Designer d = level.getCanvas();
		// With the Actor tool, a press at (100, 80) places the level's single actor, which is
		// checked below.
		onEdt(() -> { d.useTool(Tools.Tool.ACTOR); d.dispatchEvent(new MouseEvent(d, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 100, 80, 1, false, MouseEvent.BUTTON1)); return null; });
		SnippetDesigner sceneEvents = onEdt(() -> events(level));
		// Choosing from the scene opens a dialog, so kill runs through invokeLater; a click at
		// (110, 90) in its LiteDesigner lands on the actor at (100, 80) and closes the dialog.
		SwingUtilities.invokeLater(() -> kill(sceneEvents, LanguagePack.get().get("scene.cactor")));   // Choose from scene
		LiteDesigner view = TestProgram.find(TestProgram.waitForWindow(JDialog.class), LiteDesigner.class);
		onEdt(() -> { view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, 0, 0, 110, 90, 1, false, MouseEvent.BUTTON1)); return null; });
		waitFor(() -> !view.isShowing());
		BlockSceneObjectChooser picked = onEdt(() -> target(sceneEvents));
		assertEquals(ComboChoice.SCENE_ELEMENT, picked.getSelected());
		// The chooser keeps the picked actor's ID, which must match the ID of the scene's actor.
		int actorID = picked.getElementID();
		assertEquals(actorID, level.getCanvas().getModel().getActors().iterator().next().getActor().getID());
		onEdt(() -> { SW.get().getApp().saveGame(null); return null; });

		// The HTML5 test build writes both event behaviors into the generated sources.
		TestProgram.buildHtml5();
		String scripts = Locations.getPath(Locations.getHXProjectDir(Game.getGame()), "Source", "scripts");
		// The actor behavior recycles its own actor, while the scene behavior looks up the picked
		// actor by its ID.
		assertTrue(FileUtils.readFileToString(new File(scripts + "ActorEvents_" + hero.getID() + ".hx"), "UTF-8").contains("recycleActor(actor);"));
		assertTrue(FileUtils.readFileToString(new File(scripts + "SceneEvents_" + sceneID + ".hx"), "UTF-8").contains("recycleActor(getActor(" + actorID + "));"));

		// Reopened, both keep their block and target; a new scene event discarded is dropped.
		TestProgram.closeGame();
		onEdt(() -> { SW.get().getApp().tryOpenGame(game); return null; });
		waitFor(() -> Game.getGame() != null && SW.get().getApp().getGameCenter() != null);
		onEdt(() -> { SW.get().getWorkspace().openResource(Game.getGame().getResource(hero.getID()), false); return null; });
		waitFor(() -> SW.get().getWorkspace().getCurrentComponent() instanceof ActorTab);
		assertEquals(ComboChoice.THIS_ACTOR, onEdt(() -> target(events(SW.get().getWorkspace().getCurrentComponent()))).getSelected());
		assertFalse("loading the blocks leaves no undo step", onEdt(() -> events(SW.get().getWorkspace().getCurrentComponent()).getUndoManager().canUndo()));
		assertFalse("opening the Events part is no edit", SW.get().getWorkspace().getCurrentDocument().isDirty());
		onEdt(() -> { SW.get().getWorkspace().openResource(Game.getGame().getScene(sceneID), false); return null; });
		waitFor(() -> SW.get().getWorkspace().getCurrentComponent() instanceof SceneTab);
		SnippetDesigner reopened = onEdt(() -> events(SW.get().getWorkspace().getCurrentComponent()));
		assertFalse(SW.get().getWorkspace().getCurrentDocument().isDirty());
		assertEquals(actorID, onEdt(() -> target(reopened)).getElementID());
		// The event is added and then discarded with the tab; the model must keep only the kill
		// event.
		onEdt(() -> reopened.getEventsPane().addEvent("step", "always"));
		TestUI.closeWithoutSaving();
		assertEquals(1, reopened.getModel().getEvents().size());
		// The reopened designer's model must be the very object stored in the game's snippet list
		// under the scene's event snippet ID.
		assertSame(reopened.getModel(), Game.getGame().getSnippetList().get(Game.getGame().getScene(sceneID).getEventSnippetID()));
	}

	/** Shows the tab's Events part; its designer. */
	private static SnippetDesigner events(AbstractEditorComponent tab)
	{
		// The AttachedEventsPanel must sit directly in a JTabbedPane; selecting it shows the
		// Events part before its SnippetDesigner is looked up.
		AttachedEventsPanel events = TestProgram.find((Container) tab, AttachedEventsPanel.class);
		((JTabbedPane) events.getParent()).setSelectedComponent(events);
		return TestProgram.find(events, SnippetDesigner.class);
	}

	/** A "when created" event killing the actor chosen by the named choice of the actor field. */
	private static BlockSceneObjectChooser kill(SnippetDesigner sd, String choice)
	{
		EditArea area = sd.getEventsPane().addEvent("init", "when created");
		Block kill = place(area, "kill", 200, 200);
		// The kill block is attached under the first event block found in the area, and the groups
		// are refreshed.
		area.getAllGroups().values().stream().filter(g -> g.getFirst().isEvent()).findFirst().get().getFirst().getChildGroup().combineAtTop(kill.getParentGroup());
		area.refreshAllGroups();
		// Field 0 of kill is its actor chooser; selecting a choice by its localized text sets the
		// target.
		BlockSceneObjectChooser chooser = (BlockSceneObjectChooser) kill.getField(0);
		chooser.setSelectedItem(choice);
		return chooser;
	}

	private static BlockSceneObjectChooser target(SnippetDesigner sd)
	{
		// Reads back the place that kill filled: field 0 of the first block under the first event,
		// in the designer's first edit area.
		EditArea area = sd.getEditAreas().values().iterator().next();
		Block event = area.getAllGroups().values().stream().filter(g -> g.getFirst().isEvent()).findFirst().get().getFirst();
		return (BlockSceneObjectChooser) event.getChildGroup().getFirst().getField(0);
	}
}
