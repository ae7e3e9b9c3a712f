/*
 * Runs builds through runGenericHX for the HTML5, Android and Cppia release configurations. The
 * results are read from the build errors window, a block's tooltip, or log messages captured by an
 * appender on the root logger. build clears that log and starts the build on the event thread
 * without waiting; logged then polls until a matching message arrives, so each log check must
 * follow a build call. One test feeds diagnostic lines straight to CompilationErrorMapper without
 * building. Each test makes its own game, which closeGame closes afterwards.
 */
package callera.sw.app.tasks.buildgame;

import static callera.sw.TestProgram.find;
import static callera.sw.TestProgram.onEdt;
import static callera.sw.TestProgram.waitFor;
import static callera.sw.TestProgram.waitForWindow;
import static callera.sw.editors.snippet.SnippetEditorTest.createAndOpen;
import static callera.sw.editors.snippet.SnippetEditorTest.place;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.endsWith;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import callera.core.engine.snippet.ISnippet;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.TestProgram;
import callera.sw.app.Platform;
import callera.sw.app.center.GameCenter;
import callera.sw.app.center.snippet.SnippetPage;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.editors.snippet.SnippetDesignTab;
import callera.sw.editors.snippet.code.SnippetCodeTab;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.TextAreaField;
import callera.sw.prefs.runconfigs.BuildConfig;
import callera.sw.prefs.runconfigs.LaunchConfig;
import callera.sw.util.platform.haxe.Cppia;
import callera.sw.util.platform.haxe.OpenFL;
import callera.sw.util.platform.haxe.sourcemap.CompilationErrorMapper;
import callera.sw.util.platform.haxe.sourcemap.HXError;
import callera.sw.util.platform.haxe.sourcemap.HXSourceMapper;
import callera.sw.util.platform.haxe.sourcemap.HXSourceReference;

/**
 * Builds through the toolchain and Android SDK stand-ins: a fault in a behavior's code reaches the
 * compile-error window as that behavior's error, one in a design behavior's code block is marked
 * on that block; an Android test build installs and launches the package it built; a Cppia test
 * build runs in the cppia host.
 */
public class GameBuilderTest
{
	/**
	 * A copy-on-write list, because the appender adds messages from whichever thread logs while
	 * the test thread streams over the list.
	 */
	private static final List<String> log = new CopyOnWriteArrayList<String>();
	
	@BeforeClass
	public static void start() throws Exception
	{
		TestProgram.start();
		// The appender keeps only the message text, so it needs no layout and has nothing to
		// release on close.
		Logger.getRootLogger().addAppender(new AppenderSkeleton()
		{
			@Override
			protected void append(LoggingEvent event)
			{
				log.add(String.valueOf(event.getMessage()));
			}
			
			@Override
			public boolean requiresLayout()
			{
				return false;
			}
			
			@Override
			public void close()
			{
			}
		});
	}
	
	@After
	public void closeGame() throws Exception
	{
		TestProgram.closeGame();
	}
	
	@Test
	public void compileErrorInCodeBehaviorIsShownAsThatBehaviorsError() throws Exception
	{
		newGameWithScene("Broken Build");
		GameCenter center = SW.get().getApp().getGameCenter();
		// Picks the code-behavior page among the game center pages; get throws if there is none.
		SnippetPage codePage = (SnippetPage) center.getPages().stream().filter(p -> p instanceof SnippetPage && ((SnippetPage) p).isCode()).findFirst().get();
		onEdt(() -> { center.create("Broken", codePage); return null; });
		// Waits until an opened behavior has its editor, which the cast to SnippetCodeTab below
		// needs.
		waitFor(() -> SW.get().getWorkspace().getAllOpenedDocuments().stream().anyMatch(d -> d.getResource() instanceof ISnippet && d.getResourceEditor() != null));
		CalleraDoc doc = SW.get().getWorkspace().getAllOpenedDocuments().stream().filter(d -> d.getResource() instanceof ISnippet).findFirst().get();
		ISnippet snippet = (ISnippet) doc.getResource();
		SnippetCodeTab tab = (SnippetCodeTab) doc.getResourceEditor().getEditorComponent();
		onEdt(() -> { tab.getCodeEditor().setText("package scripts;\n\nclass Broken\n{\n\tpublic function new()\n\t{\n\t\ttrace(\"x\";\n\t}\n}\n"); return null; });
		onEdt(() -> { SW.get().getApp().saveGame(null); return null; });
		
		build(Platform.HTML5);
		BuildErrorsWindow window = waitForWindow(BuildErrorsWindow.class);
		// If the first element is not an HXSourceReference, error stays null and the asserts below
		// fail.
		HXSourceReference error = onEdt(() -> ((JList<?>) find(window, JList.class)).getModel().getElementAt(0) instanceof HXSourceReference
			? (HXSourceReference) find(window, JList.class).getModel().getElementAt(0) : null);
		onEdt(() -> { window.dispose(); return null; });
		
		// The error must point back to the behavior itself, not only to the generated .hx file.
		assertSame(snippet, error.getSnippet());
		assertEquals(8, error.getStartingLine());
		assertEquals("Unexpected }", ((HXError) error).getReason());
	}
	
	@Test
	public void compileErrorInsideMultiLineCodeBlockIsMarkedOnThatBlock() throws Exception
	{
		newGameWithScene("Broken Blocks");
		SnippetDesignTab tab = createAndOpen("Blocks", false, SnippetDesignTab.class);
		EditArea area = onEdt(() -> tab.getSnippetDesigner().getEventsPane().addEvent("init", "when created"));
		Block code = onEdt(() ->
		{
			Block c = place(area, "code-long", 100, 100);
			((TextAreaField) c.getField(0)).setFieldValue("var a = 1;\nvar b = 2);\nvar c = 3;");
			// Attaches the new block at the top of the event's child group, so the code sits
			// inside "when created" and gets compiled; refreshAllGroups then lays the groups out
			// again.
			area.getAllGroups().values().stream().filter(g -> g.getFirst().isEvent()).findFirst().get().getFirst().getChildGroup().combineAtTop(c.getParentGroup());
			area.refreshAllGroups();
			SW.get().getApp().saveGame(null);
			return c;
		});

		build(Platform.HTML5);
		BuildErrorsWindow window = waitForWindow(BuildErrorsWindow.class);
		// A click on the error (its behavior is open) marks the block that wrote the faulty line,
		// with the error as the block's tooltip.
		String tip = onEdt(() ->
		{
			JList<?> list = find(window, JList.class);
			Rectangle cell = list.getCellBounds(0, 0);
			// A left-button release at a point inside the first cell, which is the event the
			// window reacts to.
			window.mouseReleased(new MouseEvent(list, MouseEvent.MOUSE_RELEASED, 0, 0, cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
			window.dispose();
			// The tooltip is read at a point five pixels inside the code block.
			return area.getToolTipText(new MouseEvent(area, MouseEvent.MOUSE_MOVED, 0, 0, code.getX() + 5, code.getY() + 5, 0, false));
		});
		assertTrue(tip, tip != null && tip.contains("Unexpected )"));
	}
	
	@Test
	public void androidTestBuildInstallsAndLaunchesThePackageItBuilt() throws Exception
	{
		// Starts without the installed marker file in the temp folder.
		new File(System.getProperty("java.io.tmpdir"), "adb-standin-installed").delete();
		// Points the Android SDK at the stubs/android-sdk folder under the working directory.
		Session.instance().put(Session.ANDROID_SDK_PATH, new File("stubs/android-sdk").getAbsolutePath());
		newGameWithScene("Droid");
		
		build(Platform.ANDROID);
		// The first build uses the default bundle id and the second one a changed id, so the
		// launched package must follow the one just built; logged accepts either the success or
		// the abort message.
		assertThat(logged("Events injected", "monkey aborted"), containsString("pkg=com.yourcompany.gamename"));
		Game.getGame().getAndroidBundle().id = "com.example.droid";
		build(Platform.ANDROID);
		assertThat(logged("Events injected", "monkey aborted"), containsString("pkg=com.example.droid"));
	}
	
	@Test
	public void cppiaTestBuildBuildsTheHostOnceAndRunsTheGameInIt() throws Exception
	{
		// The host's place depends only on a testing Cppia build config, and deleting its folder
		// makes the first build build the host.
		File host = Cppia.getHostProgram(new BuildConfig(Platform.CPPIA, GameBuilder.BuildType.TESTING, false));
		FileUtils.deleteQuietly(host.getParentFile());
		newGameWithScene("Scripted");
		
		LaunchConfig cppia = build(Platform.CPPIA);
		assertThat(logged("CppiaHost> "), endsWith("> Ran " + OpenFL.getExportBinaryPath(cppia.getBuildConfig())));
		long built = host.lastModified();
		// The second build is followed by a wait for the host's output, so the check below runs
		// after that build's run is done; an unchanged modification time shows the host was
		// reused.
		build(Platform.CPPIA);
		logged("CppiaHost> ");
		assertEquals(built, host.lastModified());
	}
	
	@Test
	public void compilerDiagnosticsAreParsedByKindAndPlace()
	{
		// "/proj" is prefixed to relative paths only: Source/scripts/Design_3_3.hx becomes
		// /proj/Source/scripts/Design_3_3.hx, while /abs/Foo.hx stays as it is.
		CompilationErrorMapper mapper = new CompilationErrorMapper("/proj");
		assertEquals(HXSourceMapper.Level.ERROR, mapper.parseForSources("Source/scripts/Design_3_3.hx:12: characters 5-9 : Unknown identifier : x"));
		assertEquals(HXSourceMapper.Level.WARNING, mapper.parseForSources("/abs/Foo.hx:4: lines 4-8 : Warning : This is deprecated"));
		// A line without the file:line form gives NONE and adds no source, which leaves two
		// sources.
		assertEquals(HXSourceMapper.Level.NONE, mapper.parseForSources(" - Running command: haxe Build.hxml"));
		
		List<HXSourceReference> sources = mapper.getSources();
		assertEquals(2, sources.size());
		HXError error = (HXError) sources.get(0);
		assertEquals("/proj/Source/scripts/Design_3_3.hx", error.getClassPath());
		assertEquals("Unknown identifier : x", error.getReason());
		assertTrue(!error.isWarning() && error.getStartingLine() == 12 && error.getStartingChar() == 5 && error.getEndingChar() == 9);
		HXError warning = (HXError) sources.get(1);
		assertTrue(warning.isWarning() && warning.getStartingLine() == 4 && warning.getEndingLine() == 8 && warning.getStartingChar() == -1);
		assertEquals("/abs/Foo.hx", warning.getClassPath());
	}
	
	/**
	 * Makes a game with one scene, waits for its document to open, and saves it so the build finds
	 * the files on disk.
	 */
	private static void newGameWithScene(String name) throws Exception
	{
		TestProgram.createGame(name);
		GameCenter center = SW.get().getApp().getGameCenter();
		onEdt(() -> { center.create("Level 1", center.getScenePage()); return null; });
		waitFor(() -> !SW.get().getWorkspace().getAllOpenedDocuments().isEmpty());
		onEdt(() -> { SW.get().getApp().saveGame(null); return null; });
	}
	
	/**
	 * The first message logged since the last build that holds one of the texts.
	 */
	private static String logged(String... texts) throws Exception
	{
		// Messages from earlier builds were cleared by build, so the first match belongs to the
		// current build.
		waitFor(() -> log.stream().anyMatch(m -> Arrays.stream(texts).anyMatch(m::contains)));
		return log.stream().filter(m -> Arrays.stream(texts).anyMatch(m::contains)).findFirst().get();
	}
	
	private static LaunchConfig build(Platform platform) throws Exception
	{
		log.clear();
		// Takes the first top-level release config for the platform; nested branches are not
		// searched, and get throws if no config matches.
		LaunchConfig config = SW.get().getLaunchConfigurations().getReleaseConfigurations().getItems().stream()
			.map(leaf -> leaf.getUserData()).filter(o -> o instanceof LaunchConfig && ((LaunchConfig) o).getBuildConfig().platform == platform)
			.map(o -> (LaunchConfig) o).findFirst().get();
		// invokeLater starts the build on the event thread without blocking the test, which then
		// waits through logged or waitForWindow.
		SwingUtilities.invokeLater(() -> SW.get().getApp().runGenericHX(config, config.getBuildConfig()));
		return config;
	}
}
