/*
 * Exercises the block designer inside the running test program: each test creates a game, opens a
 * behavior's design tab with createAndOpen and drives its event panes, blocks, clipboard and undo
 * manager on the event dispatch thread through onEdt. TestProgram.start runs once for the class,
 * and closeGame runs after every test, so each test starts from a fresh game. Two tests save the
 * game and then reopen the behavior with reopen to check what survives a reload.
 */
package callera.sw.editors.snippet.designer;

import static callera.sw.TestProgram.onEdt;
import static callera.sw.editors.snippet.SnippetEditorTest.createAndOpen;
import static callera.sw.editors.snippet.SnippetEditorTest.nest;
import static callera.sw.editors.snippet.SnippetEditorTest.place;
import static callera.sw.editors.snippet.SnippetEditorTest.reopen;
import static callera.sw.editors.snippet.SnippetEditorTest.tags;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.sw.SW;
import callera.sw.TestProgram;
import callera.sw.editors.snippet.SnippetDesignTab;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.BlockField;
import callera.sw.editors.snippet.designer.block.Group;
import callera.sw.editors.snippet.designer.palette.Palette;

/**
 * Rules of the block designer that the editing jobs rest on.
 */
public class SnippetDesignerTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// The program is started once for the whole class, and each test creates its own game on
		// top of it.
		TestProgram.start();
	}

	@After
	public void close() throws Exception
	{
		// Closing after every test means the next test's createGame does not find the previous
		// game still open.
		TestProgram.closeGame();
	}

	@Test
	public void customEventsSharingANameAreFlaggedUntilOneIsRenamed() throws Exception
	{
		TestProgram.createGame("Duplicate Events Test");
		SnippetDesignTab tab = createAndOpen("Events", false, SnippetDesignTab.class);
		onEdt(() ->
		{
			SnippetDesigner sd = tab.getSnippetDesigner();
			// addEvent returns the event's EditArea; the first block of its first group is the
			// event block, and field 0 holds the custom event's name.
			BlockField a = (BlockField) sd.getEventsPane().addEvent("event-custom", "custom event").getAllGroups().values().iterator().next().getFirst().getField(0);
			BlockField b = (BlockField) sd.getEventsPane().addEvent("event-custom", "custom event").getAllGroups().values().iterator().next().getFirst().getField(0);
			a.setFieldValue("jump");
			b.setFieldValue("jump");
			// Both fields fail while they share "jump", and a passes again after only b is
			// renamed, so a field's verify result depends on the current names of the other custom
			// events.
			assertFalse(a.verify());
			assertFalse(b.verify());
			b.setFieldValue("land");
			assertTrue(a.verify());
			assertTrue(b.verify());
			return null;
		});
	}

	@Test
	public void blocksPastedIntoAnotherBehaviorBringTheirAttributes() throws Exception
	{
		TestProgram.createGame("Paste Attributes Test");
		SnippetDesignTab from = createAndOpen("Runner", false, SnippetDesignTab.class);
		String copied = onEdt(() ->
		{
			SnippetDesigner sd = from.getSnippetDesigner();
			IVariable speed = new IVariable(0, 0, "speed", "Speed", "", AttributeType.NUMBER, "4", false, "");
			// The attribute is stored under key 0, which is the last part of the getter tag
			// "get-val-<snippet ID>-0" placed below; createVarGetter runs before that tag is
			// placed.
			sd.getModel().getVariables().put(0, speed);
			SnippetDesigner.createVarGetter(sd.getModel(), speed);
			EditArea area = sd.getEventsPane().addEvent("init", "when created");
			Block print = place(area, "print", 100, 100);
			nest(area, print, 0, place(area, "get-val-" + sd.getModel().getID() + "-0", 200, 200));
			// The captured group is returned as text, and the second behavior pastes it from the
			// system clipboard as a StringSelection.
			return area.captureBlock(print.getParentGroup(), false);
		});

		// The other behavior has a text attribute of the same name: the copy comes as "speed2".
		SnippetDesignTab to = createAndOpen("Walker", false, SnippetDesignTab.class);
		onEdt(() ->
		{
			SnippetDesigner sd = to.getSnippetDesigner();
			ISnippet s = sd.getModel();
			// This behavior already has its own "speed" at key 0, with the TEXT type, so the
			// pasted NUMBER attribute has to come in under a different name.
			s.getVariables().put(0, new IVariable(0, 0, "speed", "Speed", "", AttributeType.TEXT, "", false, ""));
			EditArea area = sd.getEventsPane().addEvent("init", "when created");
			// Pasting twice checks that the second copy reuses "speed2" instead of adding a third
			// attribute.
			for(int i = 0; i < 2; i++)
			{
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(copied), null);
				area.paste(100, 100 + 100 * i);
			}

			Map<String, AttributeType> vars = new TreeMap<String, AttributeType>();
			for(IVariable v : s.getVariables().values())
				assertEquals("one attribute per name", null, vars.put(v.getName(), v.getType()));
			assertEquals(Map.of("speed", AttributeType.TEXT, "speed2", AttributeType.NUMBER), vars);
			// The ID of "speed2" is read back, because every pasted getter must point to that
			// attribute through its tag.
			int id = s.getVariables().values().stream().filter(v -> v.getName().equals("speed2")).findFirst().get().getID();
			for(Group g : area.getAllGroups().values())
				if(!g.getFirst().isEvent())
					assertEquals(List.of("print", "get-val-" + s.getID() + "-" + id), tags(g.getFirst()));
			return null;
		});
	}

	@Test
	public void blocksPastedFromAnEventOrDroppedFromThePaletteArePlacedAndKept() throws Exception
	{
		TestProgram.createGame("Place Blocks Test");
		SnippetDesignTab tab = createAndOpen("Placer", false, SnippetDesignTab.class);
		EditArea area = onEdt(() -> tab.getSnippetDesigner().getEventsPane().addEvent("init", "when created"));
		onEdt(() ->
		{
			Block print = place(area, "print", 100, 100);
			((BlockField) print.getField(0)).setFieldValue("Hi");
			// The event block's child group receives print at its top, so print becomes the
			// event's body rather than a loose group.
			area.getAllGroups().values().iterator().next().getFirst().getChildGroup().combineAtTop(print.getParentGroup());
			// Copy a block inside the event (the event's body) and paste it at the click point.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(area.captureBlock(print.getParentGroup(), false)), null);
			area.paste(300, 250);
			// At this point the only group whose first block is not an event is the pasted copy,
			// and its first block sits exactly on the click point (300, 250).
			assertEquals(new Point(300, 250), area.getAllGroups().values().stream().filter(g -> !g.getFirst().isEvent()).findFirst().get().getFirst().getLocation());

			// Drag a block from the palette and drop it loose on the canvas.
			Palette palette = (Palette) TestProgram.find(tab.getSnippetDesigner(), JSplitPane.class).getTopComponent();
			palette.showBlock("print");
			Block from = palette.getBlock("print");
			from.dispatchEvent(new MouseEvent(from, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 0, false));
			Rectangle r = area.getVisibleRect();
			// The drop point is taken 40 pixels in from the bottom-left of the visible area and
			// converted into the palette block's coordinates, because both mouse events are sent
			// to that block.
			Point to = SwingUtilities.convertPoint(area, r.x + 40, r.y + r.height - 40, from);
			from.dispatchEvent(new MouseEvent(from, MouseEvent.MOUSE_RELEASED, 0, 0, to.x, to.y, 1, false, MouseEvent.BUTTON1));
			// The game is saved so that reopen loads the three groups back from disk.
			SW.get().getApp().saveGame(null);
			return null;
		});

		SnippetDesignTab reopened = reopen("Place Blocks Test", "Placer", SnippetDesignTab.class);
		List<String> groups = onEdt(() -> reopened.getSnippetDesigner().getEditArea().getAllGroups().values().stream()
			.map(g -> tags(g.getFirst()).toString()).sorted().collect(Collectors.toList()));
		// The sorted tag lists show the event with its print "Hi", the pasted loose copy, and the
		// block dropped from the palette still holding "Text" in its field.
		assertEquals(List.of("[init, print, Hi]", "[print, Hi]", "[print, Text]"), groups);
	}

	@Test
	public void aLooseBlockAloneInItsGroupDeletedUndoneAndRedoneIsGoneAgain() throws Exception
	{
		TestProgram.createGame("Delete Redo Test");
		SnippetDesignTab tab = createAndOpen("Deleter", false, SnippetDesignTab.class);
		onEdt(() ->
		{
			SnippetDesigner sd = tab.getSnippetDesigner();
			EditArea area = sd.getEventsPane().addEvent("init", "when created");
			Block print = place(area, "print", 100, 100);
			// Undo puts print back into the area, redo removes it again (its parent becomes null),
			// and a second undo restores it, so a block that is alone in its group can be removed
			// and restored more than once.
			area.removeBlock(print);
			sd.getUndoManager().undo();
			assertSame(area, print.getParent());
			sd.getUndoManager().redo();
			assertNull(print.getParent());
			sd.getUndoManager().undo();
			assertSame(area, print.getParent());
			return null;
		});
	}

	@Test
	public void aReopenedDesignerStartsWithNoUndoStepsAndAFirstEditIsTheFirst() throws Exception
	{
		TestProgram.createGame("Undo History Test");
		SnippetDesignTab tab = createAndOpen("Killer", false, SnippetDesignTab.class);
		onEdt(() ->
		{
			EditArea area = tab.getSnippetDesigner().getEventsPane().addEvent("init", "when created");
			Block kill = place(area, "kill", 100, 100);
			// kill is attached under the init event so that the saved design has content to load.
			area.getAllGroups().values().iterator().next().getFirst().getChildGroup().combineAtTop(kill.getParentGroup());
			SW.get().getApp().saveGame(null);
			return null;
		});

		SnippetDesignTab reopened = reopen("Undo History Test", "Killer", SnippetDesignTab.class);
		onEdt(() ->
		{
			SnippetDesigner sd = reopened.getSnippetDesigner();
			// Loading the saved design leaves no undo step behind.
			assertFalse(sd.getUndoManager().canUndo());
			EditArea area = sd.getEditArea();
			Block print = place(area, "print", 300, 300);
			area.removeBlock(print);
			sd.getUndoManager().undo();
			assertSame(area, print.getParent());
			// A single undo brings print back and leaves nothing more to undo, so after reopening
			// the removal is the only step in the history.
			assertFalse(sd.getUndoManager().canUndo());
			return null;
		});
	}
}
