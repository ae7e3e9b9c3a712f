package callera.sw.automation;

import static callera.sw.TestProgram.onEdt;
import static callera.sw.TestProgram.waitFor;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import callera.sw.SW;
import callera.sw.TestProgram;
import callera.sw.actions.Actions;
import callera.sw.editors.snippet.SnippetDesignTab;
import callera.sw.editors.snippet.SnippetEditorTest;

/**
 * The block reference (File > Advanced): pages and images of the palette's blocks.
 */
public class PaletteBlocksGeneratorTest
{
	private static final File OUT = new File("blockgen");

	@BeforeClass
	public static void start() throws Exception
	{
		TestProgram.start();
	}

	@After
	public void close() throws Exception
	{
		TestProgram.closeGame();
		FileUtils.deleteQuietly(OUT);
	}

	@Test
	public void blockReferenceListsThePaletteBlocksWithTheirCode() throws Exception
	{
		TestProgram.createGame("Block Reference Test");
		// The game's first behavior (ID 0) is open while the tool works in a throwaway one.
		SnippetEditorTest.createAndOpen("Open Behavior", false, SnippetDesignTab.class);
		onEdt(() -> { Actions.getAction("menu.file.advanced.blockref").actionPerformed(new java.awt.event.ActionEvent(SW.get(), 0, "")); return null; });
		File page = new File(OUT, "block-reference/flow/conditionals.md");
		waitFor(page::exists);
		String conditions = FileUtils.readFileToString(page, "UTF-8");
		assertTrue(conditions, conditions.contains("if [boolean]") && conditions.contains("if([BOOLEAN]) {"));
		// A block with a dropdown is shown once per entry.
		String motion = FileUtils.readFileToString(new File(OUT, "block-reference/actor/motion.md"), "UTF-8");
		assertTrue(motion, motion.contains(".setX(") && motion.contains(".setY("));
		// The throwaway behavior the tool worked in is closed again.
		assertTrue(onEdt(() -> SW.get().getWorkspace().getAllOpenedDocuments().stream().noneMatch(d -> d.getResource() instanceof callera.core.engine.snippet.ISnippet && d.getResource().getID() != 0)));
	}
}
