package callera.sw.editors.snippet.designer;

import static callera.sw.TestProgram.onEdt;
import static callera.sw.editors.snippet.SnippetEditorTest.createAndOpen;
import static callera.sw.editors.snippet.SnippetEditorTest.nest;
import static callera.sw.editors.snippet.SnippetEditorTest.place;
import static callera.sw.editors.snippet.SnippetEditorTest.tags;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.sw.TestProgram;
import callera.sw.editors.snippet.SnippetDesignTab;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.BlockField;
import callera.sw.editors.snippet.designer.block.Group;

/**
 * Rules of the block designer that the editing jobs rest on.
 */
public class SnippetDesignerTest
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

	@Test
	public void customEventsSharingANameAreFlaggedUntilOneIsRenamed() throws Exception
	{
		TestProgram.createGame("Duplicate Events Test");
		SnippetDesignTab tab = createAndOpen("Events", false, SnippetDesignTab.class);
		onEdt(() ->
		{
			SnippetDesigner sd = tab.getSnippetDesigner();
			BlockField a = (BlockField) sd.getEventsPane().addEvent("event-custom", "custom event").getAllGroups().values().iterator().next().getFirst().getField(0);
			BlockField b = (BlockField) sd.getEventsPane().addEvent("event-custom", "custom event").getAllGroups().values().iterator().next().getFirst().getField(0);
			a.setFieldValue("jump");
			b.setFieldValue("jump");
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
			sd.getModel().getVariables().put(0, speed);
			SnippetDesigner.createVarGetter(sd.getModel(), speed);
			EditArea area = sd.getEventsPane().addEvent("init", "when created");
			Block print = place(area, "print", 100, 100);
			nest(area, print, 0, place(area, "get-val-" + sd.getModel().getID() + "-0", 200, 200));
			return area.captureBlock(print.getParentGroup(), false);
		});

		// The other behavior has a text attribute of the same name: the copy comes as "speed2".
		SnippetDesignTab to = createAndOpen("Walker", false, SnippetDesignTab.class);
		onEdt(() ->
		{
			SnippetDesigner sd = to.getSnippetDesigner();
			ISnippet s = sd.getModel();
			s.getVariables().put(0, new IVariable(0, 0, "speed", "Speed", "", AttributeType.TEXT, "", false, ""));
			EditArea area = sd.getEventsPane().addEvent("init", "when created");
			for(int i = 0; i < 2; i++)
			{
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(copied), null);
				area.paste(100, 100 + 100 * i);
			}

			Map<String, AttributeType> vars = new TreeMap<String, AttributeType>();
			for(IVariable v : s.getVariables().values())
				assertEquals("one attribute per name", null, vars.put(v.getName(), v.getType()));
			assertEquals(Map.of("speed", AttributeType.TEXT, "speed2", AttributeType.NUMBER), vars);
			int id = s.getVariables().values().stream().filter(v -> v.getName().equals("speed2")).findFirst().get().getID();
			for(Group g : area.getAllGroups().values())
				if(!g.getFirst().isEvent())
					assertEquals(List.of("print", "get-val-" + s.getID() + "-" + id), tags(g.getFirst()));
			return null;
		});
	}
}
