/*
 * Builds the start tab from a toolbar and a card layout that holds two tile lists, one over the
 * game model and one over the kit model. The toggle buttons switch cards and record the visible
 * page in onKitPage. Export, focus and the export-button refresh all read that flag through
 * currentList. Selection changes, page switches and model refreshes all re-evaluate the shared
 * export-game action, so it is enabled only while the visible list has a selection. This panel is
 * given to each list as its listener, and pickedItem opens the picked name.
 */
package callera.sw.app.welcome;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.ListSelectionListener;

import callera.sw.SW;
import callera.sw.actions.Actions;
import callera.sw.app.lists.AbstractList;
import callera.sw.app.lists.ListListener;
import callera.sw.app.lists.game.GameItemRenderer;
import callera.sw.app.lists.game.GameListModel;
import callera.sw.app.lists.game.KitListModel;
import callera.sw.app.tasks.ExportGameTask;
import callera.sw.app.tasks.ImportGameTask;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;

/**
 * The start tab: the workspace's games and kits, each page a list of tiles. A double-click opens
 * the game (or kit); the buttons create, import and export games.
 */
@SuppressWarnings("serial")
public class WelcomeCenter extends JPanel implements ListListener
{
	private static final LanguagePack lang = LanguagePack.get();

	/**
	 * Tile cell size in pixels for both lists. The renderer draws 96x96 thumbnails inside each
	 * cell.
	 */
	private static final int TILE_W = 140;
	private static final int TILE_H = 130;

	private final GameListModel gameModel = new GameListModel(false);
	private final KitListModel kitModel = new KitListModel(false, false);
	private final AbstractList<String> gameList;
	private final AbstractList<String> kitList;
	private final CardLayout cards = new CardLayout();
	private final JPanel pages = new JPanel(cards);
	/**
	 * Starts false, which matches the games toggle starting selected and the games card being
	 * added first, since CardLayout shows the first card added.
	 */
	private boolean onKitPage;

	public WelcomeCenter()
	{
		super(new BorderLayout());
		setBackground(Theme.EDITOR_BG_COLOR);

		gameList = createList(gameModel);
		kitList = createList(kitModel);
		// These card names must match the ones passed to cards.show in showPage.
		pages.add(UI.createScrollPane(gameList), "games");
		pages.add(UI.createScrollPane(kitList), "kits");

		JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
		bar.setBackground(Theme.LIGHT_BG_COLOR);
		// The group keeps exactly one of the two page toggles selected.
		ButtonGroup group = new ButtonGroup();
		JToggleButton games = new JToggleButton(lang.get("welcome.games"), true);
		JToggleButton kits = new JToggleButton(lang.get("welcome.kits"));
		group.add(games);
		group.add(kits);
		games.addActionListener(e -> showPage(false));
		kits.addActionListener(e -> showPage(true));
		bar.add(games);
		bar.add(kits);

		JButton create = new JButton(lang.get("welcome.create"));
		create.addActionListener(e -> SW.get().getApp().showNewGameDialog());
		JButton importButton = new JButton(lang.get("welcome.import"));
		importButton.addActionListener(e -> ImportGameTask.importGameWithFileChooser());
		JButton exportButton = new JButton(lang.get("welcome.export"));
		exportButton.addActionListener(e -> export());
		bar.add(create);
		bar.add(importButton);
		bar.add(exportButton);

		add(bar, BorderLayout.NORTH);
		add(pages, BorderLayout.CENTER);
	}

	private AbstractList<String> createList(javax.swing.ListModel<String> model)
	{
		AbstractList<String> list = new AbstractList<String>(null, new GameItemRenderer(96, 96, TILE_W, TILE_H), this, model, TILE_W, TILE_H);
		list.setBackground(Theme.EDITOR_BG_COLOR);
		// The cast picks the ListSelectionListener type for the lambda. A selection made in the
		// hidden list does not change the result, because refreshExportButton reads only the
		// visible list.
		list.addListSelectionListener((ListSelectionListener) e -> refreshExportButton());
		return list;
	}

	private void showPage(boolean kits)
	{
		// Set before the refresh and focus calls, since both read currentList.
		onKitPage = kits;
		cards.show(pages, kits ? "kits" : "games");
		refreshExportButton();
		setupFocus();
	}

	private AbstractList<String> currentList()
	{
		return onKitPage ? kitList : gameList;
	}

	public void pickedItem(Object value)
	{
		// Games and kits both open through the same call, by the item's string name.
		SW.get().getApp().tryOpenGame(value.toString());
	}

	public boolean isOnKitPage()
	{
		return onKitPage;
	}

	public void setupFocus()
	{
		AbstractList<String> list = currentList();

		// Selects the first tile only when nothing is selected and the list has items. An empty
		// list keeps index -1, so the export action stays disabled.
		if(list.getSelectedIndex() == -1 && list.getModel().getSize() > 0)
		{
			list.setSelectedIndex(0);
		}

		list.requestFocusInWindow();
	}

	/**
	 * Exports the selected game (or kit) of the current page to a zip.
	 */
	public void export()
	{
		// Null when nothing is selected, in which case no export starts.
		String name = currentList().getSelectedValue();

		if(name != null)
		{
			new ExportGameTask(name).begin();
		}
	}

	public void refreshExportButton()
	{
		Actions.getAction("menu.file.exportgame").setEnabled(currentList().getSelectedValue() != null);
	}

	public void refreshGameList()
	{
		// The action is re-evaluated after the refresh, since the refresh may change the
		// selection.
		gameModel.refresh();
		refreshExportButton();
	}

	public void refreshKitList()
	{
		kitModel.refresh();
		refreshExportButton();
	}
}
