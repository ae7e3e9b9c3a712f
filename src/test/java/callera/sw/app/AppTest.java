/*
 * Drives the main window's menus and game life cycle in the program that TestProgram.start()
 * launches once for the class; @After closes any open game so each test starts from the Welcome
 * Center. The first test checks the toolbar toggle round trip and which actions are enabled with
 * and without an open game. The second renames a game by saving its settings and confirming with
 * yes, then uses Save As. menuItem and withText walk the menu and component trees to find items by
 * action key and by text.
 */
package callera.sw.app;

import static callera.sw.TestProgram.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.TestProgram;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.loc.LanguagePack;
import callera.sw.prefs.runconfigs.LaunchConfig;
import callera.sw.prefs.runconfigs.LaunchConfigurations;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.dg.YesNoQuestionDialog;

public class AppTest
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
	public void menuActionReachesAppAndFollowsGameState() throws Exception
	{
		// Window > Toolbar goes SAction -> ActionManager -> App.actionPerformed.
		JMenuItem toolbar = onEdt(() -> menuItem(SW.get().getJMenuBar(), "menu.window.toolbar"));
		// The starting state is recorded, so the test holds whether the toolbar begins shown or
		// hidden; the second click restores it for later tests.
		boolean shown = onEdt(() -> SW.get().getToolbar().isVisible());
		onEdt(() -> { toolbar.doClick(); return null; });
		assertEquals(!shown, onEdt(() -> SW.get().getToolbar().isVisible()));
		// The toggle is also persisted in Session under APP_TOOLBAR.
		assertEquals(!shown, Session.instance().fetchBool(Session.APP_TOOLBAR));
		onEdt(() -> { toolbar.doClick(); return null; });
		
		JMenuItem save = onEdt(() -> menuItem(SW.get().getJMenuBar(), "menu.file.savegame"));
		assertFalse(save.isEnabled());
		assertTrue(Actions.getAction("menu.file.new.game").isEnabled());
		// Run > HTML5 and Publish > Flash follow the game like Run and Publish themselves.
		LaunchConfigurations lcs = SW.get().getLaunchConfigurations();
		// The HTML5 run action hangs off the release configuration's user data, the Flash export
		// action off the flashExport field.
		SAction html5 = ((LaunchConfig) lcs.getReleaseConfigurations().getItemByName("HTML5").getUserData()).getAction();
		SAction flash = lcs.flashExport.getAction();
		assertFalse(html5.isEnabled() || flash.isEnabled());
		TestProgram.createGame("Shell Menu Game");
		// Read on the EDT, where the enabled state is changed when a game opens.
		assertTrue(onEdt(save::isEnabled));
		assertTrue(html5.isEnabled() && flash.isEnabled());
		assertTrue(Actions.getAction("library.settings").isEnabled());
		assertFalse(Actions.getAction("menu.file.new.game").isEnabled());
		TestProgram.closeGame();
		assertFalse(onEdt(save::isEnabled));
		assertFalse(Actions.getAction("menu.file.closemap").isEnabled());
		assertTrue(Actions.getAction("menu.file.gameopen").isEnabled());
		assertFalse(html5.isEnabled() || flash.isEnabled());
	}
	
	@Test
	public void renameThroughGameSettingsAndSaveAs() throws Exception
	{
		TestProgram.createGame("Shell Rename A");
		// Saving the settings with a changed name asks, then GameSettingsCallback renames the folder.
		AutoVerifyField name = onEdt(() -> find(SW.get().getGameSettingsDialog(), AutoVerifyField.class));
		assertEquals("Shell Rename A", onEdt(name::getText));
		// invokeLater rather than onEdt, since saveChanges shows a modal YesNoQuestionDialog that
		// would block invokeAndWait until answered.
		SwingUtilities.invokeLater(() ->
		{
			name.setText("Shell Rename B");
			SW.get().getGameSettingsDialog().getGameDialog().saveChanges();
		});
		YesNoQuestionDialog ask = waitForWindow(YesNoQuestionDialog.class);
		onEdt(() -> { button(ask, LanguagePack.get().get("globals.yes")).doClick(); return null; });
		// The game reopens under the new name; the Game Center being present means the reopen has
		// finished.
		waitFor(() -> Game.getGame() != null && "Shell Rename B".equals(Game.getGame().getName()) && SW.get().getApp().getGameCenter() != null);
		// The rename moves the folder, so nothing is left under the old name.
		assertFalse(new File(Locations.getGameLocation("Shell Rename A")).exists());
		assertTrue(FileHelper.readFileToString(new File(Locations.getGameLocation("Shell Rename B"), "game.xml")).contains("Shell Rename B"));
		
		// Save As copies the game under the new name and opens the copy.
		SwingUtilities.invokeLater(() -> SW.get().getApp().saveAs());
		// The Save As name prompt is found as any showing window that contains a JOptionPane.
		AtomicReference<Window> input = new AtomicReference<Window>();
		waitFor(() ->
		{
			for(Window w : Window.getWindows())
				if(w.isShowing() && find(w, JOptionPane.class) != null)
					input.set(w);
			return input.get() != null;
		});
		onEdt(() ->
		{
			find(input.get(), JTextField.class).setText("Shell Rename C");
			// The OK button is matched by the look and feel's OK text, so the test works in any
			// locale.
			button(input.get(), UIManager.getString("OptionPane.okButtonText")).doClick();
			return null;
		});
		waitFor(() -> Game.getGame() != null && "Shell Rename C".equals(Game.getGame().getName()) && SW.get().getApp().getGameCenter() != null);
		// Save As copies, so the game it was called on keeps its folder.
		assertTrue(new File(Locations.getGameLocation("Shell Rename B"), "game.xml").exists());
		assertTrue(FileHelper.readFileToString(new File(Locations.getGameLocation("Shell Rename C"), "game.xml")).contains("Shell Rename C"));
	}
	
	/**
	 * Depth-first search of the menu tree for the item whose action is the same instance as
	 * Actions.getAction(key); returns null when none matches.
	 */
	public static JMenuItem menuItem(MenuElement menu, String key)
	{
		for(MenuElement e : menu.getSubElements())
		{
			JMenuItem found = e instanceof JMenuItem && ((JMenuItem) e).getAction() == Actions.getAction(key) ? (JMenuItem) e : menuItem(e, key);
			if(found != null)
				return found;
		}
		return null;
	}
	
	/** The button, or the label, with the given text. */
	public static <T extends JComponent> T withText(Container c, Class<T> type, String text)
	{
		for(Component child : c.getComponents())
		{
			// JMenu headers are skipped, so only leaf items and buttons match; labels are compared
			// by their text, everything else as a button.
			if(type.isInstance(child) && !(child instanceof JMenu) && text.equals(child instanceof JLabel ? ((JLabel) child).getText() : ((AbstractButton) child).getText()))
				return type.cast(child);
			// Recurses before moving to the next sibling, so the first match in depth-first order
			// wins.
			T found = child instanceof Container ? withText((Container) child, type, text) : null;
			if(found != null)
				return found;
		}
		return null;
	}
	
	public static AbstractButton button(Container c, String text)
	{
		return withText(c, AbstractButton.class, text);
	}
}
