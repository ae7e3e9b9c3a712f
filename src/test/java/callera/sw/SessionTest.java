/*
 * Checks three things: preferences survive the round trip through the workspace prefs file, typed
 * keys reject values of the wrong type, and a restart restores the auto-update choice. read calls
 * Session's private readLocalDictionary by reflection, so a file is parsed as it is at start. The
 * restart test builds a second Session through its private constructor and init. Tests that change
 * stored settings put the earlier values back and save, since they share one Session and one
 * workspace.
 */
package callera.sw;

import static callera.sw.TestProgram.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.*;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import callera.sw.app.AppTest;
import callera.sw.loc.LanguagePack;
import callera.sw.prefs.PreferencesDialog;
import callera.sw.util.Locations;

public class SessionTest
{
	private static File workspace;
	
	@BeforeClass
	public static void start() throws Exception
	{
		workspace = TestProgram.start();
	}
	
	/** A prefs file read the way Session reads it at start. */
	private static Map<String, Object> read(String file) throws Exception
	{
		// The reader fills the map it is given, so an empty map is passed in and returned.
		Method m = Session.class.getDeclaredMethod("readLocalDictionary", String.class, Map.class);
		m.setAccessible(true);
		Map<String, Object> map = new HashMap<String, Object>();
		m.invoke(Session.instance(), file, map);
		return map;
	}
	
	private static Component editor(Container d, String labelKey)
	{
		JLabel label = AppTest.withText(d, JLabel.class, LanguagePack.get().get(labelKey));
		Container row = label.getParent();
		// The editor is the component right after the label in its row, so the dialog must keep
		// each label and its field next to each other.
		return row.getComponent(row.getComponentZOrder(label) + 1);
	}
	
	@Test
	public void preferencesSavedAreReadBackFromWorkspacePrefs() throws Exception
	{
		Session s = Session.instance();
		// The current values are kept so they can be restored at the end.
		boolean popup = s.fetchBool(Session.PREFS_EXPORT_POPUP);
		String editor = s.fetchString(Session.CODE_EDITOR_PATH);
		// A new workspace has no prefs.auth: the box shows and keeps the program's own default.
		s.getMap().remove(Session.PREFS_AUTH.id);
		
		SwingUtilities.invokeLater(() -> AppTest.menuItem(SW.get().getJMenuBar(), "menu.file.prefs").doClick());
		PreferencesDialog d = waitForWindow(PreferencesDialog.class);
		onEdt(() ->
		{
			assertTrue(((JCheckBox) editor(d, "prefs.auth")).isSelected());
			((JCheckBox) editor(d, "prefs.exportpopup")).setSelected(!popup);
			((JTextField) editor(d, "prefs.timeout")).setText("12345");
			find((Container) editor(d, "prefs.codeeditor"), JTextField.class).setText("/opt/my editor");
			// The default button confirms the dialog, which saves and closes; the next assert
			// checks that it closed.
			d.getRootPane().getDefaultButton().doClick();
			return null;
		});
		assertFalse(onEdt(d::isShowing));
		
		// The prefs file must be inside the test workspace.
		assertTrue(Locations.getPrefsLocation().startsWith(workspace.getAbsolutePath()));
		Map<String, Object> stored = read(Locations.getPrefsLocation());
		assertEquals(!popup, stored.get(Session.PREFS_EXPORT_POPUP.id));
		// The text "12345" must be stored as an Integer, not as a String.
		assertEquals(12345, stored.get(Session.CONNECTION_TIMEOUT.id));
		assertEquals("/opt/my editor", stored.get(Session.CODE_EDITOR_PATH.id));
		// auth was never changed in the dialog, yet it is written as true from its default.
		assertEquals(true, stored.get(Session.PREFS_AUTH.id));
		
		s.put(Session.PREFS_EXPORT_POPUP, popup);
		s.put(Session.CONNECTION_TIMEOUT, 8000);
		s.put(Session.CODE_EDITOR_PATH, editor);
		s.save();
	}
	
	@Test
	public void keysAreTypedAndFilesDecodeByKeyType() throws Exception
	{
		Session s = Session.instance();
		// Each lambda misuses a key's type: a String for a boolean key, a Long for an int key, and
		// a string read of a boolean key. Each must throw IllegalArgumentException.
		for(Runnable wrong : new Runnable[] {() -> s.put(Session.PREFS_AUTOSAVE, "true"), () -> s.put(Session.CONNECTION_TIMEOUT, 5L), () -> s.fetchString(Session.PREFS_AUTOSAVE)})
		{
			try
			{
				wrong.run();
				fail("wrong type accepted");
			}
			catch(IllegalArgumentException e)
			{
			}
		}
		
		// Defaults; an absent key reads as its type's empty value.
		assertEquals(8000, s.fetchInt(Session.CONNECTION_TIMEOUT));
		assertEquals("en", s.getLocale().getLanguage());
		assertEquals(0, s.fetchInt(Session.GCI_WINDOW_X));
		assertEquals(workspace.getAbsolutePath() + File.separator, s.getWorkspaceDir());
		
		File f = File.createTempFile("shell", ".prefs");
		// Unknown keys are dropped. Values are trimmed and parsed by the key's type, so " 77 "
		// becomes 77 and "TRUE" becomes true, while an unparsable int becomes 0. Only the first
		// '=' splits a line, and lines starting with '#' are skipped.
		FileUtils.writeStringToFile(f, "no.such.key=1\nnet.timeout= 77 \nprefs.autosave=TRUE\nui.import.resize=x\nproxy.host=a=b\n# c=d\n", StandardCharsets.UTF_8);
		Map<String, Object> m = read(f.getPath());
		f.delete();
		// A TreeMap sorts the keys, so the string comparison does not depend on hash order.
		assertEquals("{net.timeout=77, prefs.autosave=true, proxy.host=a=b, ui.import.resize=0}", new java.util.TreeMap<String, Object>(m).toString());
		assertEquals(Integer.class, m.get("net.timeout").getClass());
	}
	
	@Test
	public void autoUpdateChoiceIsKeptOverARestart() throws Exception
	{
		Session s = Session.instance();
		s.put(Session.PREFS_AUTOUPDATE, false);
		s.save();
		// A restart: a new session reads the stored files the way the program does at start.
		Constructor<Session> c = Session.class.getDeclaredConstructor();
		c.setAccessible(true);
		// A second Session, made and initialised as at start, sees only what save wrote.
		Session restarted = c.newInstance();
		Method init = Session.class.getDeclaredMethod("init");
		init.setAccessible(true);
		init.invoke(restarted);
		assertFalse(restarted.canAutoUpdate());
		
		// Turns back on the choice that was switched off above, and saves it.
		s.put(Session.PREFS_AUTOUPDATE, true);
		s.save();
	}
}
