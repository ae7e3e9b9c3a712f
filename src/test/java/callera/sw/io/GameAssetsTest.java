/*
 * Checks the Haxe project that an HTML5 build writes, and the Template placeholder filling. The
 * build test gives a new game a size, a physics mode, one control and a saved scene, builds it,
 * and then reads project.xml and Config/game-config.json and checks the generated script and data
 * files. The template test fills strings from a TemplateContext and checks which braces are
 * replaced.
 */
package callera.sw.io;

import static callera.sw.TestProgram.onEdt;
import static callera.sw.TestProgram.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import callera.core.engine.input.IControl;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.TestProgram;
import callera.sw.editors.scene.SceneTab;
import callera.sw.io.Template.TemplateContext;
import callera.sw.util.Locations;

/**
 * The Haxe project a build writes (GameAssets) carries the game's own values; Template fills
 * placeholders.
 */
public class GameAssetsTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		TestProgram.start();
	}

	@Test
	public void buildWritesProjectWithTheGamesValues() throws Exception
	{
		TestProgram.createGame("GA Build");
		Game g = Game.getGame();
		g.setScreenWidth(480);
		g.setScreenHeight(272);
		g.physicsMode = 1;
		// The controller is cleared first, so jump is the only control and the controls pattern
		// below can require exactly one entry.
		g.getNewController().clear();
		g.getNewController().put(0, new IControl("jump", new ArrayList<Integer>(Arrays.asList(32, 87)), 0));
		// The scene is created on the EDT, and the test waits for its tab before saving, so that
		// the scene exists and is saved before the build.
		onEdt(() -> { SW.get().getApp().getGameCenter().create("Start", SW.get().getApp().getGameCenter().getScenePage()); return null; });
		waitFor(() -> SW.get().getWorkspace().getCurrentComponent() instanceof SceneTab);
		onEdt(() -> { SW.get().getApp().saveGame(null); return null; });
		// The scene id is read after the save; the per-scene .scn and .mbs names are built from
		// it.
		int sceneID = g.getScenes().iterator().next().getID();

		TestProgram.buildHtml5();

		String dir = Locations.getHXProjectDir(g);
		String project = FileUtils.readFileToString(new File(dir, "project.xml"), StandardCharsets.UTF_8);
		assertTrue(project, project.contains("title=\"GA Build\""));
		assertTrue(project, project.contains("<window width=\"480\" height=\"272\""));
		assertTrue(new File(dir, "Source/scripts/MyScripts.hx").isFile());
		assertTrue(new File(dir, "Assets/data/game.mbs").isFile());
		assertTrue(new File(dir, "Assets/data/scene-" + sceneID + ".scn").isFile());
		assertTrue(new File(dir, "Assets/data/scene-" + sceneID + ".mbs").isFile());
		String config = FileUtils.readFileToString(new File(dir, "Config/game-config.json"), StandardCharsets.UTF_8);
		assertTrue(config, config.contains("\"width\": 480,"));
		assertTrue(config, config.contains("\"height\": 272,"));
		// Physics mode 1 is expected to be written as "SIMPLE_PHYSICS".
		assertTrue(config, config.contains("\"physicsMode\": \"SIMPLE_PHYSICS\""));
		assertTrue(config, config.contains("\"startingScene\": " + g.getDefaultScene() + ","));
		// (?s) lets .* run across newlines. The pattern requires a controls object holding only
		// jump, mapped to two quoted non-empty strings, one for each of keys 32 and 87, whatever
		// names are written for them.
		assertTrue(config, config.matches("(?s).*\"controls\": \\{\\s*\"jump\": \\[\"[^\"]+\",\"[^\"]+\"\\]\\s*\\}.*"));
		TestProgram.closeGame();
	}

	/**
	 * Known keys are replaced, unknown ones and lone braces stay, a brace before a key does not
	 * hide it, and values are not filled again.
	 */
	@Test
	public void templateFillsKnownPlaceholdersOnly()
	{
		TemplateContext ctx = new TemplateContext();
		// The NAME value itself contains {WIDTH}, which shows whether a filled value is scanned
		// again.
		ctx.put("NAME", "Dash {WIDTH}");
		ctx.put("WIDTH", "480");
		ctx.put("EMPTY", null);
		// {NAME} becomes "Dash {WIDTH}" and stays that way. {WIDTH} becomes 480. {OTHER}, which
		// the context lacks, and the class's own braces are kept.
		assertEquals("class A { var n = \"Dash {WIDTH}\"; var w = 480; {OTHER} }", Template.fill("class A { var n = \"{NAME}\"; var w = {WIDTH}; {OTHER} }", ctx));
		// The first two braces are not a key, so they stay. The third opens {WIDTH}, which becomes
		// 480, and the last two stay: the result is "{{480}}".
		assertEquals("{{480}}", Template.fill("{{{WIDTH}}}", ctx));
		// A key put with a null value is replaced by nothing, and the lone trailing brace stays.
		assertEquals("[] {", Template.fill("[{EMPTY}] {", ctx));
		// process works on the named template with the same context, so the config's width line
		// picks up 480.
		assertTrue(Template.process("game-config.json", ctx).contains("\"width\": 480,"));
	}
}
