/*
 * Holds an open game's resource pages as cards in a CardLayout, with a Library list on the left
 * that switches between them. Nine fixed pages come first, then one PackPage per resource pack,
 * kept in packPages by pack ID. The Library reads both of these to build its entries.
 * switchToPage, refreshPage and refreshPackPages keep the shown card, the Library selection and
 * the counts in step. The Library's selecting flag stops its own changes made by code from
 * switching pages again.
 */
package callera.sw.app.center;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.lib.AbstractResource;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.core.lib.Pack;
import callera.sw.SW;
import callera.sw.app.center.snippet.SnippetPage;
import callera.sw.data.EditableSprite;
import callera.sw.ext.BaseExtension;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;

/**
 * The tab of an open game: a library on the left (one entry per resource page with its count,
 * the page's folders beneath it, the resource packs and the active extensions) and the selected
 * page on the right.
 */
@SuppressWarnings("serial")
public class GameCenter extends JPanel
{
	private static final LanguagePack lang = LanguagePack.get();

	private final ScenePage scenePage = new ScenePage();
	private final ActorPage actorPage = new ActorPage();
	private final BackgroundPage backgroundPage = new BackgroundPage();
	private final FontPage fontPage = new FontPage();
	private final SoundPage soundPage = new SoundPage();
	private final TilesetPage tilesetPage = new TilesetPage();
	private final SnippetPage actorSnippetPage = new SnippetPage(true, false, false);
	private final SnippetPage sceneSnippetPage = new SnippetPage(false, true, false);
	private final SnippetPage codePage = new SnippetPage(false, false, true);

	private final List<ResourcePage> pages = new ArrayList<ResourcePage>();
	private final Map<Integer, PackPage> packPages = new LinkedHashMap<Integer, PackPage>();
	private final CardLayout cards = new CardLayout();
	private final JPanel cardPanel = new JPanel(cards);
	private final JLabel extensionInfo = new JLabel();
	private final Library library;
	private ResourcePage currentPage;

	public GameCenter()
	{
		super(new BorderLayout());

		// This order sets the order of the Library entries and which page getPageByTag and pageFor
		// find first.
		for(ResourcePage p : new ResourcePage[]{scenePage, actorPage, backgroundPage, tilesetPage, soundPage, fontPage, actorSnippetPage, sceneSnippetPage, codePage})
		{
			pages.add(p);
			cardPanel.add(p, key(p));
		}

		extensionInfo.setVerticalAlignment(JLabel.TOP);
		extensionInfo.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		cardPanel.add(extensionInfo, "extension");

		// Needs a current game.
		for(Pack p : Game.getGame().getResourcePacks())
		{
			addPackPage(p);
		}

		// The Library's constructor calls refreshFolders, which reads pages and packPages, and
		// switchToPage calls library.select, so these steps must stay in this order.
		library = new Library();
		add(library, BorderLayout.WEST);
		add(cardPanel, BorderLayout.CENTER);
		switchToPage(scenePage);
	}

	private static String key(AbstractPage<?> p)
	{
		// Pack pages are keyed by pack ID so a pack maps to one card. The other keys add an
		// identity hash because the three SnippetPage instances would otherwise share the key
		// SnippetPage.
		return p instanceof PackPage ? "pack" + ((PackPage) p).getPack().getID() : p.getClass().getSimpleName() + System.identityHashCode(p);
	}

	public AbstractPage<?> getCurrentPage()
	{
		return currentPage;
	}

	public ScenePage getScenePage()
	{
		return scenePage;
	}

	public ActorPage getActorPage()
	{
		return actorPage;
	}

	public BackgroundPage getBackgroundPage()
	{
		return backgroundPage;
	}

	public FontPage getFontPage()
	{
		return fontPage;
	}

	public SoundPage getSoundPage()
	{
		return soundPage;
	}

	public TilesetPage getTilesetPage()
	{
		return tilesetPage;
	}

	public SnippetPage getSnippetPage()
	{
		// Returns the actor snippet page only; the scene and code snippet pages have no getter.
		return actorSnippetPage;
	}

	/**
	 * The page of a resource type, by its tag ("actor", "scene"...); null for an unknown tag.
	 */
	public AbstractPage<?> getPageByTag(String tag)
	{
		for(ResourcePage p : pages)
		{
			if(p.getType().getId().equals(tag))
			{
				return p;
			}
		}

		return null;
	}

	public List<ResourcePage> getPages()
	{
		return pages;
	}

	/**
	 * Creates a new item named by the Create dialog's result on the page it chose.
	 */
	public void create(Object result, Object selectedType)
	{
		// Anything but a ResourcePage, null included, falls back to the page now shown.
		ResourcePage page = selectedType instanceof ResourcePage ? (ResourcePage) selectedType : currentPage;

		// A pack page shows its new pack itself.
		if(!(page instanceof PackPage))
		{
			switchToPage(page);
		}

		page.create(result);
	}

	/**
	 * Shows the page with the game's current resources (a store download adds them unseen).
	 */
	public void switchToPage(ResourcePage page)
	{
		currentPage = page;
		cards.show(cardPanel, key(page));
		// Library.select sets its selecting flag, so showing the page does not fire the Library's
		// listener and call back into this method.
		library.select(page);
		refreshPage(page);
	}

	public void switchToPackPage(Pack p)
	{
		PackPage page = packPages.get(p.getID());

		if(page != null)
		{
			switchToPage(page);
		}
	}

	public void addPack(Pack p)
	{
		addPackPage(p);
		// The new pack page appears in the Library only once its entries are rebuilt.
		library.refreshFolders();
	}

	private void addPackPage(Pack p)
	{
		// Adding the same pack ID twice keeps the first page, so this can be called for every pack
		// on each refresh.
		if(!packPages.containsKey(p.getID()))
		{
			PackPage page = new PackPage(p);
			packPages.put(p.getID(), page);
			cardPanel.add(page, key(page));
		}
	}

	/**
	 * The page listing a resource; null when no page lists it.
	 */
	private ResourcePage pageFor(AbstractResource r)
	{
		if(r instanceof ISnippet)
		{
			ISnippet s = (ISnippet) r;
			// Arbitrary snippets go to the code page before the scene check, so a snippet flagged
			// both ways lands on the code page.
			return s.isArbitrary() ? codePage : s.isScene() ? sceneSnippetPage : actorSnippetPage;
		}

		if(r instanceof EditableSprite || r instanceof IActorType)
		{
			return actorPage;
		}

		for(ResourcePage p : pages)
		{
			// A folder matches a page of its type that shows it; any other resource matches the
			// first page whose resource class it is an instance of.
			if(r instanceof Folder ? ((Folder) r).getType() == p.getType() && p.showsFolder((Folder) r) : p.getType().getResourceClass().isInstance(r))
			{
				return p;
			}
		}

		return null;
	}

	/**
	 * Refreshes the page listing this resource (the current page for null) and the counts.
	 */
	public void refreshPage(AbstractResource r)
	{
		ResourcePage p = r == null ? currentPage : pageFor(r);

		// A pack change first brings the pack pages in step; when pageFor finds no page, the
		// current page is refreshed instead.
		if(r instanceof Pack)
		{
			refreshPackPages();
		}

		refreshPage(p == null ? currentPage : p);
	}

	/**
	 * Rebuilds the page's list, keeping the selection where it still exists.
	 */
	public void refreshPage(AbstractPage<?> page)
	{
		// The selection is read before the model refresh so it can be restored; if that item is
		// gone, the first row is selected.
		Object selected = page.getList().getSelectedValue();
		page.getListModel().refresh();

		if(selected != null && page.getListModel().contains(selected))
		{
			page.getList().setSelectedValue(selected, true);
		}
		else
		{
			page.selectFirst();
		}

		page.refreshButtonStates();
		// Counts are drawn by the Library's renderer when it paints, so every refresh ends with a
		// repaint of it.
		refreshCounts();
	}

	/**
	 * Adds pages for new packs, drops those of deleted packs and refreshes the rest.
	 */
	public void refreshPackPages()
	{
		List<Integer> live = new ArrayList<Integer>();

		for(Pack p : Game.getGame().getResourcePacks())
		{
			live.add(p.getID());
			addPackPage(p);
		}

		// A copy of the keys is iterated because entries are removed from packPages inside the
		// loop.
		for(Integer id : new ArrayList<Integer>(packPages.keySet()))
		{
			if(!live.contains(id))
			{
				PackPage gone = packPages.remove(id);
				cardPanel.remove(gone);

				// If the removed pack's page was showing, the scene page is shown instead so no
				// card refers to a removed page.
				if(currentPage == gone)
				{
					switchToPage(scenePage);
				}
			}
			else
			{
				// Surviving pack pages only rebuild their models; selection and button states stay
				// as they were.
				packPages.get(id).getListModel().refresh();
			}
		}

		library.refreshFolders();
	}

	public void refreshPackPage(Pack p)
	{
		PackPage page = packPages.get(p.getID());

		if(page != null)
		{
			refreshPage(page);
		}
	}

	public void refreshCounts()
	{
		library.refreshCounts();
	}

	public void refreshSnippetCounts()
	{
		for(SnippetPage p : new SnippetPage[]{actorSnippetPage, sceneSnippetPage, codePage})
		{
			p.getListModel().refresh();
		}

		refreshCounts();
	}

	public Library getLibrary()
	{
		return library;
	}

	/**
	 * The list on the left of the Game Center.
	 */
	public class Library extends JPanel
	{
		private final DefaultListModel<Object> model = new DefaultListModel<Object>();
		private final JList<Object> list = new JList<Object>(model);
		/**
		 * True while the list is changed by code, so the selection listener ignores those changes.
		 */
		private boolean selecting;

		Library()
		{
			super(new BorderLayout());
			setPreferredSize(new Dimension(AbstractPage.LIBRARY_WIDTH, 1));
			setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.BORDER_COLOR));
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setCellRenderer(new DefaultListCellRenderer()
			{
				@Override
				public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean isSelected, boolean cellHasFocus)
				{
					return super.getListCellRendererComponent(l, textOf(value), index, isSelected, cellHasFocus);
				}
			});
			list.addListSelectionListener(e ->
			{
				// Events that are still adjusting, as during a mouse drag, are skipped; only the
				// final selection opens anything.
				if(!e.getValueIsAdjusting() && !selecting)
				{
					open(list.getSelectedValue());
				}
			});
			add(UI.createScrollPane(list), BorderLayout.CENTER);
			refreshFolders();
		}

		private String textOf(Object value)
		{
			if(value instanceof ResourcePage)
			{
				ResourcePage p = (ResourcePage) value;
				return p.getPageName() + " (" + p.getItemCount() + ")";
			}

			if(value instanceof Folder)
			{
				// Six spaces indent folders and extensions under their page or header; the header
				// text itself goes through String.valueOf.
				return "      " + ((Folder) value).getName();
			}

			if(value instanceof BaseExtension)
			{
				return "      " + ((BaseExtension) value).getName();
			}

			return String.valueOf(value);
		}

		private void open(Object value)
		{
			if(value instanceof ResourcePage)
			{
				switchToPage((ResourcePage) value);
			}
			else if(value instanceof Folder)
			{
				// The page it is listed under: a behavior folder may be listed under two pages.
				ResourcePage p = null;

				// Walks up from the selected row to the nearest page entry, which refreshFolders
				// places directly before its folders.
				for(int i = list.getSelectedIndex(); p == null && i >= 0; i--)
				{
					p = model.get(i) instanceof ResourcePage ? (ResourcePage) model.get(i) : null;
				}

				if(p != null)
				{
					switchToPage(p);
					p.selectFolderByName(((Folder) value).getName());
				}
			}
			else if(value instanceof BaseExtension)
			{
				BaseExtension e = (BaseExtension) value;
				String text = e.getName();

				if(e.getManifest() != null)
				{
					// With a manifest, the name, version, author and description are shown as
					// HTML; otherwise only the extension name is shown. currentPage is not
					// changed.
					text = "<html><b>" + e.getManifest().name + "</b> " + e.getManifest().version + "<br>" + e.getManifest().author + "<br><br>" + e.getManifest().description + "</html>";
				}

				extensionInfo.setText(text);
				cards.show(cardPanel, "extension");
			}
		}

		void select(ResourcePage page)
		{
			selecting = true;
			list.setSelectedValue(page, true);
			selecting = false;
		}

		/**
		 * Rebuilds the entries: pages with their folders, packs, then active extensions.
		 */
		public void refreshFolders()
		{
			selecting = true;
			// Clearing the model drops the selection; the flag keeps that from opening anything,
			// and the current page is selected again at the end.
			model.clear();

			for(ResourcePage p : pages)
			{
				model.addElement(p);

				for(Folder f : p.getFolders().values())
				{
					if(p.showsFolder(f))
					{
						model.addElement(f);
					}
				}
			}

			for(PackPage p : packPages.values())
			{
				model.addElement(p);
			}

			addExtensions();
			selecting = false;

			if(currentPage != null)
			{
				select(currentPage);
			}
		}

		private void addExtensions()
		{
			boolean header = false;

			for(BaseExtension e : SW.get().getExtensionManager().getActiveExtensions().values())
			{
				// The header row is added only before the first active extension, so with none
				// there is no header.
				if(!header)
				{
					model.addElement(lang.get("gamecenter.extensions"));
					header = true;
				}

				model.addElement(e);
			}
		}

		public void refreshCounts()
		{
			list.repaint();
		}

		public void refreshEditorExtensions()
		{
			refreshFolders();
		}
	}
}
