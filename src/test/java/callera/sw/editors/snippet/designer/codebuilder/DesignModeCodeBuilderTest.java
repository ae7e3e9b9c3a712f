/*
 * Builds a behavior in the designer with a number attribute, a "when created" event and a custom
 * event, then turns the model and its design XML into Haxe text with
 * DesignModeCodeBuilder.writeSnippet. The checks look for fragments in a copy of that text with
 * whitespace collapsed, so the output's layout and line breaks do not matter. The init method has
 * to come before the custom event's member function, and the text between their two positions is
 * treated as init's body.
 */
package callera.sw.editors.snippet.designer.codebuilder;

import static callera.sw.TestProgram.onEdt;
import static callera.sw.editors.snippet.SnippetEditorTest.createAndOpen;
import static callera.sw.editors.snippet.SnippetEditorTest.nest;
import static callera.sw.editors.snippet.SnippetEditorTest.place;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import callera.core.engine.snippet.IVariable;
import callera.sw.TestProgram;
import callera.sw.editors.snippet.SnippetDesignTab;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.BlockField;

/**
 * The Haxe class written from a behavior's saved design (the build's path: the design XML read
 * back headless, event by event).
 */
public class DesignModeCodeBuilderTest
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
	public void nestedFieldsWrapperBodiesCommentsMembersAndAttributes() throws Exception
	{
		TestProgram.createGame("Code Builder Test");
		SnippetDesignTab tab = createAndOpen("Builder", false, SnippetDesignTab.class);
		String hx = onEdt(() ->
		{
			SnippetDesigner sd = tab.getSnippetDesigner();
			IVariable speed = new IVariable(0, 0, "speed", "Speed", "", AttributeType.NUMBER, "0", false, "");
			// The key 0 matches the "-0" at the end of the "set-val-<snippet ID>-0" tag that the
			// custom event uses below.
			sd.getModel().getVariables().put(0, speed);
			SnippetDesigner.createVarSetter(sd.getModel(), speed);

			// when created: if (((1 + 2) < junk) and true) { print "say "hi"", (commented) print "gone" }
			EditArea init = sd.getEventsPane().addEvent("init", "when created");
			Block event = init.getAllGroups().values().iterator().next().getFirst();
			Block cond = place(init, "if", 100, 100);
			Block and = place(init, "and", 300, 100);
			Block less = place(init, "less", 300, 200);
			Block plus = place(init, "plus", 300, 300);
			((BlockField) plus.getField(0)).setFieldValue("1");
			((BlockField) plus.getField(1)).setFieldValue("2");
			((BlockField) less.getField(1)).setFieldValue("junk");
			// Nesting goes from the inside out: plus into less's slot 0, less into and's slot 0,
			// true into and's slot 1, then and into the if's condition.
			nest(init, less, 0, plus);
			nest(init, and, 0, less);
			nest(init, and, 1, place(init, "true", 300, 400));
			nest(init, cond, 0, and);
			Block print = place(init, "print", 100, 300);
			((BlockField) print.getField(0)).setFieldValue("say \"hi\"");
			Block gone = place(init, "print", 100, 400);
			((BlockField) gone.getField(0)).setFieldValue("gone");
			// A commented block must leave no trace in the output, which is why "gone" must not
			// appear anywhere.
			gone.setCommented(true);
			cond.getChildGroup().combineAtTop(print.getParentGroup());
			// print goes to the top and gone to the bottom of the if's body, and the if then
			// becomes the body of the init event.
			cond.getChildGroup().combineAtBottom(gone.getParentGroup());
			event.getChildGroup().combineAtTop(cond.getParentGroup());

			// when jump happens: set speed to 5, stop (written as a method of the class)
			EditArea custom = sd.getEventsPane().addEvent("event-custom", "custom event");
			Block jump = custom.getAllGroups().values().iterator().next().getFirst();
			((BlockField) jump.getField(0)).setFieldValue("jump");
			Block set = place(custom, "set-val-" + sd.getModel().getID() + "-0", 100, 100);
			((BlockField) set.getField(0)).setFieldValue("5");
			jump.getChildGroup().combineAtTop(place(custom, "stop", 100, 200).getParentGroup());
			// Both blocks are added at the top, stop first, so the body reads set, then stop,
			// which gives "speed = 5; return;".
			jump.getChildGroup().combineAtTop(set.getParentGroup());

			return new DesignModeCodeBuilder().writeSnippet(sd.getModel(), sd.writeDesignXML());
		});

		// Runs of whitespace collapse to a single space, so the expected strings can be written on
		// one line.
		String flat = hx.replaceAll("\\s+", " ");
		assertTrue(hx, flat.contains("public var speed:Float;"));
		int init = flat.indexOf("override public function init()");
		int member = flat.indexOf("public function _customEvent_jump():Void");
		// init > 0 also proves that the init method was found, and member > init proves that the
		// method comes first.
		assertTrue(hx, init > 0 && member > init);
		String initBody = flat.substring(init, member);
		// Expected: "and" becomes &&, "junk" becomes 0, and print becomes a trace that starts with
		// "" + and escapes its inner quotes.
		assertTrue(hx, initBody.contains("if((((1 + 2) < 0) && true)) { trace(\"\" + \"say \\\"hi\\\"\"); }"));
		assertFalse(hx, flat.contains("gone"));
		// The init body ends without a return; "return;" appears only where a stop block was
		// placed.
		assertFalse(hx, initBody.contains("return;"));
		assertTrue(hx, flat.substring(member).contains("{ speed = 5; return; }"));
	}
}
