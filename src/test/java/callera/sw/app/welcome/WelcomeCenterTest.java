package callera.sw.app.welcome;

import static callera.sw.TestProgram.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ListModel;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import callera.sw.SW;
import callera.sw.TestProgram;
import callera.sw.TestUI;
import callera.sw.app.lists.AbstractList;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Locations;

/**
 * The Welcome Center lists the workspace's games on one page and its kits on the other.
 */
public class WelcomeCenterTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		TestProgram.start();
	}
	
	@Test
	public void listsGamesAndKitsOnTheirPages() throws Exception
	{
		TestProgram.createGame("Welcome Game");
		TestProgram.closeGame();
		// New on the Kits page makes a kit.
		onEdt(() -> { TestUI.button(SW.get().getApp().getWelcomeCenter(), LanguagePack.get().get("welcome.kits")).doClick(); return null; });
		TestProgram.createGame("Welcome Kit");
		TestProgram.closeGame();
		
		List<String> games = onEdt(() -> items(0)), kits = onEdt(() -> items(1));
		assertEquals(1, games.stream().filter(n -> n.startsWith("Welcome ")).count());
		assertEquals(1, kits.stream().filter(n -> n.startsWith("Welcome ")).count());
		assertEquals(true, games.contains("Welcome Game") && kits.contains("Welcome Kit"));
		// A kit's folder holds kit.xml, which games made from it read.
		File kit = new File(Locations.getGameLocation("Welcome Kit"));
		assertTrue(new File(kit, "kit.xml").exists());
		// New games start from the first kit: leave none for other tests.
		FileUtils.deleteDirectory(kit);
		onEdt(() -> { SW.get().getApp().refreshWelcomeCenter(); return null; });
	}
	
	@SuppressWarnings("unchecked")
	private static List<String> items(int page)
	{
		ListModel<String> model = TestUI.all(SW.get().getApp().getWelcomeCenter(), AbstractList.class).get(page).getModel();
		List<String> names = new ArrayList<String>();
		for(int i = 0; i < model.getSize(); i++)
			names.add(model.getElementAt(i));
		return names;
	}
}
