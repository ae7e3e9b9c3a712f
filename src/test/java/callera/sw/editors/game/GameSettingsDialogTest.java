/*
 * Opens the game settings dialog the way the Game menu does, fills its fields through the labels a
 * user sees, and checks the result in the Game object, in the saved files and in build folders.
 * editSettings is the shared path: it shows the dialog with invokeLater, waits for the window,
 * edits on the event thread and waits for the dialog to close. set locates each text field from
 * its localized label. Each test creates a fresh game, and close() shuts it afterwards.
 */
package callera.sw.editors.game;

import static callera.sw.TestProgram.onEdt;
import static callera.sw.TestProgram.waitFor;
import static callera.sw.editors.tileset.TilesetTabTest.find;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.sw.SW;
import callera.sw.TestProgram;
import callera.sw.TestUI;
import callera.sw.app.Platform;
import callera.sw.app.tasks.buildgame.GameBuilder;
import callera.sw.loc.LanguagePack;
import callera.sw.prefs.runconfigs.BuildConfig;
import callera.sw.util.Locations;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.dg.GenericDialog;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.platform.haxe.OpenFL;

/**
 * Game settings changed in the settings dialog (its properties page and MobilePage) reach the
 * game and its saved files.
 */
public class GameSettingsDialogTest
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
	public void changedSettingsAreSavedWithTheGame() throws Exception
	{
		String game = "Editors Settings";
		TestProgram.createGame(game);
		// Description, screen width and bundle ID are changed in one visit and kept with Save
		// Changes.
		editSettings("A game of tests", "800", "com.example.editors", "globals.savechanges");
		onEdt(() -> { SW.get().getApp().saveGame(null); return null; });
		TestProgram.closeGame();

		onEdt(() -> { SW.get().getApp().tryOpenGame(game); return null; });
		waitFor(() -> Game.getGame() != null && SW.get().getApp().getGameCenter() != null);
		assertEquals("A game of tests", Game.getGame().getDescription());
		assertEquals(800, Game.getGame().getScreenWidth());
		// The single bundle ID typed in the dialog is expected on both the Android and the iOS
		// bundle.
		assertEquals("com.example.editors", Game.getGame().getAndroidBundle().id);
		assertEquals("com.example.editors", Game.getGame().getIosBundle().id);
	}

	/**
	 * A new bundle ID throws away the generated Android build; saving with the same ID keeps it,
	 * and an ID typed and then cancelled is not saved later.
	 */
	@Test
	public void newBundleIdCleansAndroidBuild() throws Exception
	{
		TestProgram.createGame("Editors Settings Bundle");
		// This is the export folder of the Android testing build; a bin folder is made in it, so
		// there is a generated build for the dialog to keep or throw away.
		File export = new File(OpenFL.getExportFolder(new BuildConfig(Platform.ANDROID, GameBuilder.BuildType.TESTING, false)));
		assertTrue(new File(export, "bin").mkdirs());
		// An ID that is typed and then cancelled must not reach the game, even after a later save.
		editSettings(null, null, "com.example.cancelled", "globals.cancel");
		// With every argument null no field is touched, so the bundle ID stays the same and the
		// build folder must survive.
		editSettings(null, null, null, "globals.savechanges");
		// waitFor cannot prove that something is absent, so the test sleeps a fixed time before
		// checking that the folder is still there.
		Thread.sleep(300);
		assertTrue(export.exists());
		assertNotEquals("com.example.cancelled", Game.getGame().getAndroidBundle().id);
		editSettings(null, null, "com.example.other", "globals.savechanges");
		// The deletion is polled, because it may finish after the dialog has closed.
		waitFor(() -> !export.exists());
		assertEquals("com.example.other", Game.getGame().getAndroidBundle().id);
		onEdt(() -> { SW.get().getApp().saveGame(null); return null; });
	}

	/**
	 * A project scale turned off on the properties page is saved off for iOS and Android too.
	 */
	@Test
	public void projectScaleOffTurnsMobileScaleOff() throws Exception
	{
		TestProgram.createGame("Editors Settings Scales");
		assertTrue(Game.getGame().iOSScales.isScaleEnabled(Scale.X3) && Game.getGame().androidScales.isScaleEnabled(Scale.X3));
		// The dialog is shown with invokeLater, which leaves this thread free to wait for its
		// window.
		SwingUtilities.invokeLater(() -> SW.get().getApp().showGameSettings(null));
		GameSettingsDialog d = TestProgram.waitForWindow(GameSettingsDialog.class);
		onEdt(() ->
		{
			// The scale checkboxes are on the page opened by the general.pages.other button; 3x
			// starts enabled (asserted above), so one click turns it off.
			find(d, AbstractButton.class, LanguagePack.get().get("general.pages.other")).doClick();
			TestUI.all(d, JCheckBox.class).stream().filter(b -> "3x".equals(b.getText())).findFirst().get().doClick();
			find(d, AbstractButton.class, LanguagePack.get().get("globals.savechanges")).doClick();
			return null;
		});
		waitFor(() -> !d.isShowing());
		assertFalse(Game.getGame().iOSScales.isScaleEnabled(Scale.X3));
		assertFalse(Game.getGame().androidScales.isScaleEnabled(Scale.X3));
	}

	/**
	 * Create Keystore on the Android signing page makes the keystore with the JDK's keytool and
	 * points the certificate field at it.
	 */
	@Test
	public void createdKeystoreFillsTheAndroidSigningFields() throws Exception
	{
		TestProgram.createGame("Editors Settings Keystore");
		// Opens the dialog directly on the page named Certificates2, which holds the Android
		// keystore button.
		SwingUtilities.invokeLater(() -> GameSettingsDialog.showGameSettings(SW.get(), "Certificates2"));
		GameSettingsDialog d = TestProgram.waitForWindow(GameSettingsDialog.class);
		SwingUtilities.invokeLater(() -> find(d, AbstractButton.class, LanguagePack.get().get("mobile.settings.android.keystore.title")).doClick());
		GenericDialog form = TestProgram.waitForWindow(GenericDialog.class);
		onEdt(() ->
		{
			// The form's text fields are filled in the order TestUI.all returns them; the array
			// holds five values, so a form with more fields would index past its end.
			List<JTextField> fields = TestUI.all(form, JTextField.class);
			for(int i = 0; i < fields.size(); i++)
				fields.get(i).setText(new String[]{"upload", "secret12", "Tester", "Tests", "US"}[i]);
			find(form, AbstractButton.class, LanguagePack.get().get("globals.ok")).doClick();
			return null;
		});
		// Dismisses the message dialog that appears once the keystore has been made.
		TestUI.close(MessageDialog.class, null);
		assertTrue(new File(Locations.getKeystoreLocation()).isFile());
		// Some AutoVerifyField in the still-open settings dialog must now hold the keystore path.
		assertTrue(onEdt(() -> TestUI.all(d, AutoVerifyField.class).stream().anyMatch(f -> f.getText().equals(Locations.getKeystoreLocation()))));
		onEdt(() -> { find(d, AbstractButton.class, LanguagePack.get().get("globals.cancel")).doClick(); return null; });
	}

	/**
	 * Opens the settings dialog as the Game menu does, types into the fields a user sees (null
	 * leaves one as it is) and presses the button (Save Changes or Cancel).
	 */
	private static void editSettings(String description, String width, String bundleID, String buttonKey) throws Exception
	{
		SwingUtilities.invokeLater(() -> SW.get().getApp().showGameSettings(null));
		GameSettingsDialog d = TestProgram.waitForWindow(GameSettingsDialog.class);
		onEdt(() ->
		{
			set(d, "actor.description", description);
			// The description is set on the page the dialog opens on; the screen page must then be
			// shown so that set can find the width and bundle ID labels.
			find(d, AbstractButton.class, LanguagePack.get().get("general.pages.screen")).doClick();
			set(d, "dg.game.new.info.width", width);
			set(d, "mobile.settings.basic.id", bundleID);
			find(d, AbstractButton.class, LanguagePack.get().get(buttonKey)).doClick();
			return null;
		});
		// Waits until the pressed button has closed the dialog, so callers see the saved or
		// discarded state.
		waitFor(() -> !d.isShowing());
	}

	private static void set(Container root, String labelKey, String text)
	{
		// Null means the field is left as it is, and no label lookup is made.
		if(text == null)
			return;
		// Labels are matched by their localized text followed by a colon.
		JLabel label = find(root, JLabel.class, LanguagePack.get().get(labelKey) + ":");
		Container row = label.getParent();
		// The field is the component right after the label in the same parent; a label that is
		// last in its row would make getComponent throw.
		Component next = row.getComponent(java.util.Arrays.asList(row.getComponents()).indexOf(label) + 1);
		// If that neighbour is a wrapper rather than the field itself, the first AutoVerifyField
		// inside it is used.
		AutoVerifyField field = next instanceof AutoVerifyField ? (AutoVerifyField) next : find((Container) next, AutoVerifyField.class, null);
		field.setText(text);
	}
}
