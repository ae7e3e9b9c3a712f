package callera.sw.app.lists.game;

import callera.sw.app.lists.AbstractListModel;
import callera.sw.loc.LanguagePack;

/**
 * The names of the kits in the workspace's games folder (game.xml with kit="true"), sorted by
 * name; optionally every game folder, and optionally led by the blank kit entry.
 */
@SuppressWarnings("serial")
public class KitListModel extends AbstractListModel<String>
{
	private final boolean allFolders;
	private final boolean withBlank;

	public KitListModel(boolean allFolders, boolean withBlank)
	{
		this.allFolders = allFolders;
		this.withBlank = withBlank;
		refresh();
	}

	@Override
	public void refresh()
	{
		clear();

		if(withBlank)
		{
			addElement(LanguagePack.get().get("dg.game.kits.blank"));
		}

		for(String name : GameListModel.listGames(allFolders, true))
		{
			addElement(name);
		}
	}
}
