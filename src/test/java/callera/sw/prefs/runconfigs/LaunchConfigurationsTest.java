/*
 * Drives the launch settings window through Swing to add two entries to the Quick List, then
 * checks that the list is saved and that a newly built LaunchConfigurations reads it back.
 * Hand-written files then check the cases of a key that names no config and of a file with no
 * Quick List. The test ends by removing the items it added and saving again, so the Quick List
 * keeps its earlier item count for later tests. The helpers build a fresh tree on the EDT, flatten
 * a branch to a bracketed string and select a tree row by its user object.
 */
package callera.sw.prefs.runconfigs;

import static callera.sw.TestProgram.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.polydes.common.nodes.DefaultBranch;
import com.polydes.common.nodes.DefaultLeaf;

import callera.sw.SW;
import callera.sw.TestProgram;
import callera.sw.app.AppTest;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Locations;

public class LaunchConfigurationsTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		TestProgram.start();
	}
	
	@Test
	public void quickListSavedAndRestored() throws Exception
	{
		LaunchConfigurations lcs = SW.get().getLaunchConfigurations();
		// A copy is taken because the Quick List changes below; only its size is used, when
		// cleaning up.
		List<DefaultLeaf> before = new ArrayList<DefaultLeaf>(lcs.getQuickList().getItems());
		
		// Run > Launch settings: add the Test > Flash folder and a Debug config, then close (saves).
		SwingUtilities.invokeLater(() -> AppTest.menuItem(SW.get().getJMenuBar(), "menu.file.preview.settings").doClick());
		LaunchConfigurationsWindow w = waitForWindow(LaunchConfigurationsWindow.class);
		onEdt(() ->
		{
			JTree tree = find(w, JTree.class);
			// Release item 0 and debug item 1 are picked; the assertion below expects them to be
			// the Flash folder and the Android debug config.
			DefaultLeaf flash = lcs.getReleaseConfigurations().getItems().get(0);
			DefaultLeaf debug = lcs.getDebugConfigurations().getItems().get(1);
			for(DefaultLeaf leaf : new DefaultLeaf[] {flash, debug})
			{
				select(tree, leaf);
				AppTest.button(w, LanguagePack.get().get("launchconfigs.add")).doClick();
			}
			AppTest.button(w, LanguagePack.get().get("globals.close")).doClick();
			return null;
		});
		String saved = names(lcs.getQuickList());
		// names gives, for example, "Quick List[..., Flash[Flash (Player), Flash (Browser)],
		// Android]": the whole Flash folder with its children is copied in and the debug entry is
		// last. endsWith ignores whatever the list held before.
		assertTrue(saved, saved.endsWith(", Flash[Flash (Player), Flash (Browser)], " + LanguagePack.get().get("menu.file.debug.android") + "]"));
		
		// A fresh tree, built as SW builds it at start, reads the same Quick List back.
		LaunchConfigurations fresh = fresh();
		assertEquals(saved, names(fresh.getQuickList()));
		// Path keys are compared as well as names, so the restored item must be the same config
		// and not just one with the same label.
		assertEquals(((LaunchConfig) last(lcs.getQuickList()).getUserData()).getPathkey(), ((LaunchConfig) last(fresh.getQuickList()).getUserData()).getPathkey());
		
		// A saved key that no longer names a config is dropped; a file without a Quick List gives the Test folder.
		File file = new File(Locations.getLaunchConfigsLocation());
		// Writing the file replaces the saved list: test.html5 reads back as "HTML5" and
		// test.gone, naming no config, is dropped.
		FileUtils.writeStringToFile(file, "<launchconfigs><folder name='Quick List'><config pathkey='test.html5'/><config pathkey='test.gone'/></folder></launchconfigs>", StandardCharsets.UTF_8);
		assertEquals("Quick List[HTML5]", names(fresh().getQuickList()));
		FileUtils.writeStringToFile(file, "<launchconfigs/>", StandardCharsets.UTF_8);
		// With no Quick List in the file, the list copies the release tree; replaceFirst swaps
		// only the root name "Test", which names puts first.
		assertEquals(names(lcs.getReleaseConfigurations()).replaceFirst("Test", "Quick List"), names(fresh().getQuickList()));
		
		onEdt(() ->
		{
			// Items are removed from the end until the earlier count is reached, which relies on
			// the test's additions having been appended. saveQuicklist then rewrites the file that
			// was overwritten above.
			while(lcs.getQuickList().getItems().size() > before.size())
				lcs.getQuickList().removeItem(last(lcs.getQuickList()));
			lcs.saveQuicklist();
			return null;
		});
	}
	
	/**
	 * Built on the EDT with loadDefault before devicesAreReady, the order the test comment gives
	 * for start-up; each call reads the launch configs file as it is at that moment.
	 */
	private static LaunchConfigurations fresh() throws Exception
	{
		return onEdt(() ->
		{
			LaunchConfigurations l = new LaunchConfigurations();
			l.loadDefault();
			l.devicesAreReady();
			return l;
		});
	}
	
	private static DefaultLeaf last(DefaultBranch b)
	{
		return b.getItems().get(b.getItems().size() - 1);
	}
	
	/**
	 * A leaf gives its name and a branch gives its name followed by List.toString of its children,
	 * recursively, for example "Flash[Flash (Player), Flash (Browser)]".
	 */
	private static String names(DefaultLeaf leaf)
	{
		if(!(leaf instanceof DefaultBranch))
			return leaf.getName();
		List<String> l = new ArrayList<String>();
		for(DefaultLeaf child : ((DefaultBranch) leaf).getItems())
			l.add(names(child));
		return leaf.getName() + l;
	}
	
	/**
	 * Only rows currently shown are visited, and user objects are compared by identity. If no row
	 * matches, the selection stays as it was; if several match, the last one wins.
	 */
	private static void select(JTree tree, DefaultLeaf leaf)
	{
		for(int i = 0; i < tree.getRowCount(); i++)
		{
			TreePath p = tree.getPathForRow(i);
			if(((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject() == leaf)
				tree.setSelectionPath(p);
		}
	}
}
