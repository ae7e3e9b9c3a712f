package callera.sw.editors.game;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import callera.sw.SW;
import callera.sw.editors.game.mobile.MobilePage;
import callera.sw.editors.game.settings.GamePropertiesDialog;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.dg.CalleraDialog;

/**
 * The game settings dialog of the open game: one page per GameSettingsPage (the properties
 * page of GamePropertiesDialog and MobilePage), picked from a toolbar. Save writes every page
 * into the game; Cancel drops the dialog and its edits.
 */
public class GameSettingsDialog extends CalleraDialog
{
	private static final LanguagePack lang = LanguagePack.get();

	private final GamePropertiesDialog gameDialog;
	private final MobilePage mobilePage;
	private final LinkedHashMap<String, JComponent> pages = new LinkedHashMap<String, JComponent>();
	private final LinkedHashMap<String, JToggleButton> buttons = new LinkedHashMap<String, JToggleButton>();
	private JPanel cards;

	private GameSettingsDialog(JFrame owner)
	{
		super(owner, lang.get("library.settings"), 720, 600, true);

		gameDialog = GamePropertiesDialog.getEditGameDialog(owner);
		mobilePage = new MobilePage();
		pages.put(lang.get("gamecenter.props"), gameDialog.getMainPage());
		pages.put(lang.get("library.mobile"), mobilePage);

		JButton saveAs = gameDialog.getSaveAsButton();
		if(saveAs != null)
		{
			saveAs.setText(lang.get("dg.game.saveas"));
			saveAs.addActionListener(e ->
			{
				SW.get().getApp().saveAs();
				gameDialog.resetGameName();
			});
		}

		// CalleraDialog's constructor has already placed the button panel.
		add(createContentPanel(), BorderLayout.CENTER);
	}

	/**
	 * Builds the dialog for the open game and registers it with SW.
	 */
	public static void loadGameSettings()
	{
		SW.get().setGameSettingsDialog(new GameSettingsDialog(SW.get()));
	}

	/**
	 * Shows the dialog modally on the named page: a page title, or "Certificates" /
	 * "Certificates2" / "Versions" for the iOS signing, Android signing and SDK version parts of
	 * the mobile page. Null shows the first page.
	 */
	public static void showGameSettings(Frame owner, String pageName)
	{
		GameSettingsDialog d = SW.get().getGameSettingsDialog();

		if(d == null)
		{
			return;
		}

		if("Certificates".equals(pageName) || "Certificates2".equals(pageName) || "Versions".equals(pageName))
		{
			d.switchTo(lang.get("library.mobile"));

			if(pageName.equals("Certificates"))
				d.mobilePage.switchToCerts();
			else if(pageName.equals("Certificates2"))
				d.mobilePage.switchToCerts2();
			else
				d.mobilePage.switchToVersion();
		}
		else
		{
			d.switchTo(pageName != null && d.pages.containsKey(pageName) ? pageName : d.pages.keySet().iterator().next());
		}

		d.setLocationRelativeTo(owner);
		d.setVisible(true);
	}

	public GamePropertiesDialog getGameDialog()
	{
		return gameDialog;
	}

	/**
	 * Resets every page and drops this dialog, which belongs to the game being closed; the next
	 * game builds its own.
	 */
	public void reset()
	{
		for(JComponent p : pages.values())
		{
			((GameSettingsPage) p).reset();
		}

		setVisible(false);
		dispose();
		gameDialog.dispose();

		if(SW.get().getGameSettingsDialog() == this)
		{
			SW.get().setGameSettingsDialog(null);
		}
	}

	private void switchTo(String name)
	{
		((GameSettingsPage) pages.get(name)).refresh(this);
		((CardLayout) cards.getLayout()).show(cards, name);
		buttons.get(name).setSelected(true);
	}

	@Override
	public JComponent createContentPanel()
	{
		JPanel panel = new JPanel(new BorderLayout());
		JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		bar.setBackground(Theme.COMMAND_BAR_START);
		ButtonGroup group = new ButtonGroup();
		cards = new JPanel(new CardLayout());

		for(Map.Entry<String, JComponent> e : pages.entrySet())
		{
			final String name = e.getKey();
			JToggleButton b = new JToggleButton(name);
			b.addActionListener(ev -> switchTo(name));
			group.add(b);
			bar.add(b);
			buttons.put(name, b);
			cards.add(e.getValue(), name);
		}

		panel.add(bar, BorderLayout.NORTH);
		panel.add(cards, BorderLayout.CENTER);
		return panel;
	}

	@Override
	public JPanel createButtonPanel()
	{
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		AbstractButton ok = new JButton(lang.get("globals.savechanges"));
		AbstractButton cancel = new JButton(lang.get("globals.cancel"));

		ok.addActionListener(e ->
		{
			for(JComponent p : pages.values())
			{
				((GameSettingsPage) p).refresh(this);
				((GameSettingsPage) p).save();
			}

			setVisible(false);
		});
		cancel.addActionListener(e -> cancel());

		panel.add(cancel);
		panel.add(ok);
		return panel;
	}

	/**
	 * Drops the dialog with its unsaved edits; the next showing is built from the game again.
	 */
	@Override
	public void cancel()
	{
		reset();
	}
}
