/*
 * Builds the main menu bar from actions looked up by key; a key with no registered action adds
 * nothing. The File, Window and Help menus are built once, and some of their items depend on the
 * operating system or app capabilities. Edit and View start with standard items and can be
 * refilled through the populate methods. Run and Publish are rebuilt from the launch
 * configurations by refreshRunPublishMenus. Check items re-read their state each time their menu
 * opens.
 */
package callera.sw.app;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.util.function.BooleanSupplier;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import callera.sw.SW;
import callera.sw.Session;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.app.modes.AppCapabilities;
import callera.sw.loc.LanguagePack;
import callera.sw.prefs.runconfigs.LaunchConfig;
import callera.sw.prefs.runconfigs.LaunchConfigurations;
import callera.sw.util.UI;
import callera.sw.util.Util;

/**
 * The main menu bar, built from the registered actions. The Edit and View menus are refilled by
 * the active editor; the Run and Publish menus follow the launch configurations.
 */
public class Menu extends JMenuBar
{
	private static final LanguagePack lang = LanguagePack.get();

	private final JMenu editMenu;
	private final JMenu viewMenu;
	private final JMenu runMenu;
	private final JMenu publishMenu;
	/**
	 * Kept so convertKitText can change this item's label later.
	 */
	private JMenuItem kitItem;

	public Menu()
	{
		add(createFileMenu());
		add(editMenu = new JMenu(lang.get("menu.edit")));
		add(viewMenu = new JMenu(lang.get("menu.view")));
		add(runMenu = new JMenu(lang.get("menu.run")));
		add(publishMenu = new JMenu(lang.get("menu.publish")));
		add(createWindowMenu());
		add(createHelpMenu());

		// Edit and View start with the standard items; the editor can refill them through the same
		// methods.
		populateEditMenu(editMenu);
		populateViewMenu(viewMenu);
		refreshRunPublishMenus();
	}

	private JMenu createFileMenu()
	{
		JMenu file = new JMenu(lang.get("menu.file"));
		item(file, "menu.file.new.game");
		JMenu create = new JMenu(lang.get("menu.file.new"));
		items(create, "menu.file.new.scene", "menu.file.new.actor", "menu.file.new.bg", "menu.file.new.font", "menu.file.new.snippet", "menu.file.new.sound", "menu.file.new.tset", "menu.file.new.rpack");
		file.add(create);
		// In items, each null key adds a separator, so this line adds open and import, a
		// separator, then the two save items.
		items(file, "menu.file.open", "menu.file.import", null, "menu.file.savegame", "menu.file.saveas");
		kitItem = item(file, "menu.file.saveaskit");
		items(file, "menu.file.reload", "menu.file.close", "menu.file.closemap", null, "menu.file.importgame", "menu.file.exportgame", null, "library.settings", "menu.file.prefs");

		JMenu ext = new JMenu(lang.get("menu.extensions"));
		items(ext, "menu.extensions.main", "menu.extensions.get");
		check(ext, "menu.extensions.notify", () -> Session.instance().fetchBool(Session.EXTENSION_UPDATES_NOTIFY));
		file.add(ext);

		JMenu adv = new JMenu(lang.get("menu.file.advanced"));
		items(adv, "menu.file.clean", "menu.file.crush", "menu.file.reveal.workspace", "menu.file.reveal.this", null, "menu.file.logs", "menu.file.logs.show", "menu.file.logs.clear", null);
		items(adv, "menu.file.android.ddms", "menu.file.android.reinstall", "menu.file.android.jdk");

		// The Windows and macOS tool items are added only on their own platform.
		if(Util.isWindows())
		{
			item(adv, "menu.file.windows.reinstallvs");
		}

		if(Util.isMacOSX())
		{
			item(adv, "menu.file.xcode.launch");
		}

		items(adv, "menu.file.cppia.rebuild", "menu.file.cppia.rebuild.debug", "menu.file.hxcpp.ccache", null, "menu.file.vscode.openproject", "menu.file.haxedevelop.launch", null, "menu.file.advanced.mbs", "menu.file.advanced.blockref");
		file.add(adv);

		items(file, null, "menu.file.update", "menu.file.updatel", null, "menu.file.signin", "menu.file.signout", null, "menu.file.exit");
		return file;
	}

	private JMenu createWindowMenu()
	{
		JMenu window = new JMenu(lang.get("menu.window"));

		// Items for optional features are added only when the app capabilities enable them.
		if(AppCapabilities.get().forgeEnabled())
		{
			item(window, "menu.window.show.forgecenter");
		}

		// Shows unticked while no toolbar exists yet.
		check(window, "menu.window.toolbar", () -> SW.get().getToolbar() != null && SW.get().getToolbar().isVisible());
		item(window, "menu.file.logs.show");

		if(AppCapabilities.get().gciEnabled())
		{
			item(window, "menu.file.gamecontroller");
		}

		return window;
	}

	private JMenu createHelpMenu()
	{
		JMenu help = new JMenu(lang.get("menu.help"));
		items(help, "sb.help.toggle", "sb.help.crashcourse", "sb.help.wiki", "sb.help.faq", "sb.help.faq.mobile", "sb.help.javadoc", null, "sb.chat.toggle", "sb.help.call", null, "menu.upgrade.pro", "menu.upgrade.ios", null, "menu.help.credits", "menu.help.about");
		return help;
	}

	public JMenu getEditMenu()
	{
		return editMenu;
	}

	public JMenu getViewMenu()
	{
		return viewMenu;
	}

	/**
	 * The standard Edit items, for when no editor provides its own.
	 */
	public void populateEditMenu(JMenu menu)
	{
		// Clears first, so repeated calls replace the items rather than adding to them.
		menu.removeAll();
		items(menu, "menu.edit.undo", "menu.edit.redo", null, "menu.edit.cut", "menu.edit.copy", "menu.edit.paste", "menu.edit.delete", null, "menu.edit.find");
	}

	/**
	 * The standard View items; an editor adds its own after them.
	 */
	public void populateViewMenu(JMenu menu)
	{
		menu.removeAll();
		items(menu, "menu.view.prevtab", "menu.view.nexttab");
	}

	/**
	 * Sets the text of the game/kit conversion item.
	 */
	public void convertKitText(String text)
	{
		kitItem.setText(text);
	}

	public void refreshRunPublishMenus()
	{
		LaunchConfigurations lcs = SW.get().getLaunchConfigurations();

		// Each check call registers a menu listener on its menu. Unless old listeners are removed,
		// every refresh would leave behind listeners that update items no longer in the menu.
		runMenu.removeAll();

		for(MenuListener l : runMenu.getMenuListeners())
		{
			runMenu.removeMenuListener(l);
		}

		item(runMenu, "menu.file.preview");

		// The quick-list items and the test and debug submenus appear only when the configurations
		// are loaded; preview, the toggles and settings are always added.
		if(lcs != null && lcs.getQuickList() != null)
		{
			runMenu.addSeparator();
			LaunchConfigurations.addPlatformsToMenu(runMenu, lcs.getQuickList(), LaunchConfig::getAction);
			runMenu.addSeparator();
			subMenu(runMenu, lang.get("menu.run.test"), lcs.getReleaseConfigurations());
			subMenu(runMenu, lang.get("menu.run.debug"), lcs.getDebugConfigurations());
		}

		runMenu.addSeparator();
		check(runMenu, "menu.file.preview.monitor", () -> Session.instance().fetchBool(Session.RUN_MONITOR));
		check(runMenu, "menu.file.preview.debugdraw", () -> Session.instance().fetchBool(Session.PREVIEW_DEBUG_DRAW));

		if(AppCapabilities.get().gciEnabled())
		{
			check(runMenu, "menu.file.preview.gci.autoupdate", () -> Session.instance().fetchBool(Session.PREFS_GCI_AUTOUPDATE));
			check(runMenu, "menu.file.preview.gci.log", () -> Session.instance().fetchBool(Session.USE_GCI_LOGGING));
		}

		item(runMenu, "menu.file.preview.settings");

		publishMenu.removeAll();

		if(lcs != null && lcs.getPublishConfigurations() != null)
		{
			LaunchConfigurations.addPlatformsToMenu(publishMenu, lcs.getPublishConfigurations(), LaunchConfig::getAction);
		}

		// With no publish configurations, the menu stays in the bar but is disabled.
		publishMenu.setEnabled(publishMenu.getItemCount() > 0);
	}

	private void subMenu(JMenu parent, String name, com.polydes.common.nodes.DefaultBranch branch)
	{
		if(branch == null)
		{
			return;
		}

		JMenu sub = new JMenu(name);
		LaunchConfigurations.addPlatformsToMenu(sub, branch, LaunchConfig::getAction);

		// The submenu is added only if it received items, so an empty branch adds nothing.
		if(sub.getItemCount() > 0)
		{
			parent.add(sub);
		}
	}

	/**
	 * Adds the items of the given action keys; null adds a separator.
	 */
	private static void items(JMenu menu, String... keys)
	{
		for(String key : keys)
		{
			if(key == null)
			{
				menu.addSeparator();
			}

			else
			{
				item(menu, key);
			}
		}
	}

	private static JMenuItem item(JMenu menu, String key)
	{
		SAction a = Actions.getAction(key);

		// Returns null for an unregistered key. items ignores the result, so the key is simply
		// skipped.
		if(a == null)
		{
			return null;
		}

		return menu.add(UI.createMenuItem(a));
	}

	/**
	 * A check item for a toggle action; its tick is re-read from state whenever the menu opens.
	 */
	private static void check(JMenu menu, String key, BooleanSupplier state)
	{
		SAction a = Actions.getAction(key);

		if(a == null)
		{
			return;
		}

		// Built from the action, so the item takes its text and handler from the action; only the
		// tick comes from the supplier.
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(a);
		item.setSelected(state.getAsBoolean());
		menu.add(item);
		// The listener is on the menu, not the item, so the tick is refreshed from the supplier
		// each time the menu is opened.
		menu.addMenuListener(new MenuListener()
		{
			public void menuSelected(MenuEvent e)
			{
				item.setSelected(state.getAsBoolean());
			}

			public void menuDeselected(MenuEvent e)
			{
			}

			public void menuCanceled(MenuEvent e)
			{
			}
		});
	}

	/**
	 * Gives a menu item the platform's shortcut key (Cmd on macOS, Ctrl elsewhere) plus the key,
	 * and Shift when asked.
	 */
	public static void setAccelerator(JMenuItem item, int keyCode, boolean shift)
	{
		// This is an extended (DOWN_MASK style) modifier mask, so it can be combined with
		// SHIFT_DOWN_MASK. For example, on Windows with shift the result is CTRL_DOWN_MASK |
		// SHIFT_DOWN_MASK.
		int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

		if(shift)
		{
			mask |= InputEvent.SHIFT_DOWN_MASK;
		}

		item.setAccelerator(KeyStroke.getKeyStroke(keyCode, mask));
	}
}
