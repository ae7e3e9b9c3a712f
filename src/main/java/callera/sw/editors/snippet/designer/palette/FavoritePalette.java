package callera.sw.editors.snippet.designer.palette;

import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import callera.core.engine.snippet.ISnippet;
import callera.sw.SW;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.Definitions;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.editors.snippet.designer.block.Block;

/**
 * The favorites page beside the palette: the favorite blocks of the game and of all games.
 */
public class FavoritePalette extends Palette
{
	private static final long serialVersionUID = 1L;

	private static final Set<FavoritePalette> open = Collections.newSetFromMap(new WeakHashMap<FavoritePalette, Boolean>());

	public FavoritePalette(SnippetDesigner designer, ISnippet snippet)
	{
		super(designer, snippet, false);
		open.add(this);
		refresh();
	}

	@Override
	public void refresh()
	{
		clearPage();
		addHeader(lang.get("block.fav.game"));
		addAll(SW.get().getGameFavorites());
		addHeader(lang.get("block.fav.global"));
		addAll(SW.get().getGlobalFavorites());
		finishPage();
	}

	private void addAll(FavoriteManager fm)
	{
		for(String tag : fm.getTags())
		{
			Definition d = Definitions.fetch(tag);

			if(d != null)
			{
				addBlock(d);
			}
		}
	}

	private static void refreshAll()
	{
		for(FavoritePalette p : open)
		{
			p.refresh();
		}
	}

	/** The favorites page a block is shown on, or null. */
	public static FavoritePalette parentFavoritePalette(Block b)
	{
		return (FavoritePalette) SwingUtilities.getAncestorOfClass(FavoritePalette.class, b);
	}

	/** The "Add to favorites" menu of a block; null when it is in every list already. */
	public static JMenu getAddMenu(Block b, boolean fromArea)
	{
		String tag = b.getDefinition().tag;
		JMenu menu = new JMenu(lang.get("block.fav.add"));
		addItem(menu, lang.get("block.fav.game"), SW.get().getGameFavorites(), tag);
		addItem(menu, lang.get("block.fav.global"), SW.get().getGlobalFavorites(), tag);

		if(b.isNormal())
		{
			addItem(menu, lang.get("block.fav.picker"), SW.get().getPickerFavorites(), tag);
		}

		return menu.getItemCount() == 0 ? null : menu;
	}

	private static void addItem(JMenu menu, String text, FavoriteManager fm, String tag)
	{
		if(!fm.contains(tag))
		{
			JMenuItem item = new JMenuItem(text);
			item.addActionListener(e ->
			{
				fm.add(tag);
				refreshAll();
			});
			menu.add(item);
		}
	}

	/** The menu of a block on this page: remove it from the favorites, or show its help. */
	public void rightClickMenu(Block b, Palette palette, MouseEvent e)
	{
		String tag = b.getDefinition().tag;
		JPopupMenu menu = new JPopupMenu();
		JMenuItem remove = new JMenuItem(lang.get("block.fav.remove"));
		remove.addActionListener(a ->
		{
			SW.get().getGameFavorites().remove(tag);
			SW.get().getGlobalFavorites().remove(tag);
			refreshAll();
		});
		JMenuItem help = new JMenuItem(lang.get("block.act.help"));
		help.addActionListener(a -> b.getDefinition().showHelp());
		menu.add(remove);
		menu.add(help);
		menu.show(b, e.getX(), e.getY());
	}
}
