/*
 * Base Swing panel for a game-center page. It shows a filterable list of one resource type with a
 * title bar and an optional preview strip. Normal pages add a right-click menu; chooser pages add
 * a left source list of folders and library categories. A subclass supplies the model and list
 * through getModel and createList, and init wires them, the shared SAction set and the layout.
 * Commands arrive through actionPerformed and popup listeners and update the global Game before
 * the game center refreshes. Steps that need a saved game go through saveGame with a MyCallback
 * that finishes them in callWhenDone, while currentFolder (null at root) drives the breadcrumb,
 * the up button and where copies land.
 */
package callera.sw.app.center;

import com.explodingpixels.macwidgets.HudWidgetFactory;
import com.explodingpixels.macwidgets.SourceList;
import com.explodingpixels.macwidgets.SourceListCategory;
import com.explodingpixels.macwidgets.SourceListClickListener;
import com.explodingpixels.macwidgets.SourceListItem;
import com.explodingpixels.macwidgets.SourceListModel;
import com.explodingpixels.macwidgets.SourceListSelectionListener;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.MenuElement;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.AbstractResource;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.core.lib.Pack;
import callera.core.lib.Resource;
import callera.core.lib.ResourceType;
import callera.core.lib.io.ResourceImporter;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.actions.SAction;
import callera.sw.app.App;
import callera.sw.app.RenameResourceDialog;
import callera.sw.app.TaskManager;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.app.center.create.FolderPropertiesDialog;
import callera.sw.app.center.snippet.SnippetPage;
import callera.sw.app.center.snippet.SourceListLightColorScheme;
import callera.sw.app.doc.Workspace;
import callera.sw.app.forge.ForgeDownloader;
import callera.sw.app.lists.AbstractList;
import callera.sw.app.lists.AbstractListModel;
import callera.sw.app.lists.ListListener;
import callera.sw.app.notice.CreateEvent;
import callera.sw.app.notice.RemoveEvent;
import callera.sw.app.tasks.CompositeShareTask;
import callera.sw.app.tasks.ShareTask;
import callera.sw.data.CustomBlock;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableBackground;
import callera.sw.data.EditableFont;
import callera.sw.data.EditableSprite;
import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;
import callera.sw.editors.actor.ActorTab;
import callera.sw.editors.background.BackgroundTab;
import callera.sw.editors.scene.dialogs.ScenePropertiesPanel;
import callera.sw.editors.snippet.SnippetDesignTab;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.io.write.resource.SnippetsWriter;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.CapsuleButton;
import callera.sw.util.comp.GenQuickListFilterField;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.RoundedPanel;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.gfx.ImageUtil;

@SuppressWarnings("serial")
public abstract class AbstractPage<T> extends JPanel implements ListListener, ListSelectionListener, ActionListener, Page, SourceListSelectionListener, SourceListClickListener
{	
	protected static final Logger log = Logger.getLogger(AbstractPage.class);		
	protected static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Preferred pixel width of the chooser's left source-list column; only the width counts, as
	 * the height of 1 is stretched by BorderLayout.
	 */
	protected static final int LIBRARY_WIDTH = 198;
	
	/**
	 * Resource type shown by this page; getFolders and createFolder use it to pick and tag folders
	 * of that type.
	 */
	protected ResourceType type;
	
	/**
	 * List widget built by the subclass in createList around searchField; it is null until init
	 * runs.
	 */
	protected AbstractList<T> list;	
	protected GenQuickListFilterField<T> searchField;
	
	/**
	 * The action fields are created in init and named with localized labels, and actionPerformed
	 * matches those same labels to choose what to do.
	 */
	protected SAction edit;
	protected SAction rename;
	protected SAction create;
	protected SAction createFolder;
	protected SAction delete;
	protected SAction markDefault;
	protected SAction export;
	protected SAction share;
	protected SAction addToLibrary;
	protected SAction duplicate;
	protected SAction addActorToScene;
	protected SAction addBackgroundToScene;
	protected SAction addSnippetToActor;
	protected SAction addSnippetToScene;

	protected TitlePanel titlePanel;	
	/**
	 * Model returned by getModel; init and getListModel cast it to AbstractListModel, so
	 * subclasses must return that kind of model.
	 */
	protected DefaultListModel<T> listModel;

	protected SourceListModel slModel;
	protected SourceList sourceList;
	/**
	 * In chooser mode the first item added here is allItem, which selectedAll relies on when it
	 * reads index 0.
	 */
	protected SourceListCategory topCategory;
	protected SourceListCategory libraryCategory;
	protected SourceListItem allItem;

	protected boolean isChooser;
	protected boolean isNano;
	
	/**
	 * Folder being browsed, or null when the page shows the root; only refreshFolder assigns it.
	 */
	protected Folder currentFolder = null;	
	
	/**
	 * Back-to-root button, assigned by the TitlePanel constructor and enabled by refreshFolder
	 * only while a folder is open.
	 */
	protected GroupButton up;
	
	/**
	 * Standard non-chooser page with top bar and popup menu, not nano and for neither actor nor
	 * scene snippets.
	 */
	public AbstractPage(ResourceType type)
	{
		this(type, false, false, false, true, false);
	}
	
	public AbstractPage(ResourceType type, boolean isChooser, boolean override, boolean hideTop)
	{
		this(type, isChooser, override, hideTop, true, false);
	}
	
	public AbstractPage(ResourceType type, boolean isChooser, boolean override, boolean hideTop, boolean showPopup, boolean isNano)
	{
		this(type, isChooser, override, hideTop, showPopup, isNano, false, false);
	}
	
	/**
	 * When override is true nothing is built and every field stays null, so the subclass must call
	 * init itself before the page is shown or used.
	 */
	public AbstractPage(ResourceType type, boolean isChooser, boolean override, boolean hideTop, boolean showPopup, boolean isNano, boolean isActor, boolean isScene)
	{
		if(override)
		{
			return;
		}
		
		init(type, isChooser, override, hideTop, showPopup, isNano, isActor, isScene);		
	}

	/**
	 * Sets the All item's badge to the number of non-attached snippets matching this page's actor
	 * or scene mode, for example 4 actor snippets on an actor page shows 4. The casts require this
	 * page to be a SnippetPage whenever allItem exists.
	 */
	protected void refreshCounterForAllItem()
	{
		if (allItem != null)
		{
			int counter = 0;
			for (ISnippet s : Game.getGame().getSnippets())
			{
				if (!s.isAttachedEvent() && s.isActor() && ((SnippetPage) this).isActor())
				{
					counter++;
				}

				if (!s.isAttachedEvent() && s.isScene() && ((SnippetPage) this).isScene())
				{
					counter++;
				}
			}
			allItem.setCounterValue(counter);
		}
	}

	/**
	 * Same as the full init with both actor and scene flags false.
	 */
	public void init(ResourceType type, boolean isChooser, boolean override, boolean hideTop, boolean showPopup, boolean isNano)
	{
		init(type, isChooser, override, hideTop, showPopup, isNano, false, false);
	}

	/**
	 * Builds the whole page. Order matters: the model must exist before the filter field, the
	 * filter field before the list, and titlePanel before the final selection and button refresh,
	 * which reach titlePanel and the actions.
	 */
	public void init(ResourceType type, boolean isChooser, boolean override, boolean hideTop, boolean showPopup, boolean isNano, boolean isActor, boolean isScene)
	{
		this.isNano = isNano;
		this.isChooser = isChooser;
		this.type = type;
		edit = new SAction("menu.gameedit", this, lang.get("library.menu.edit"));
		rename = new SAction("menu.gameedit", this, lang.get("library.menu.rename"));
		delete = new SAction("menu.gameedit", this, lang.get("library.menu.delete"));
		create = new SAction("menu.gameedit", this, lang.get("library.menu.create"));
		createFolder = new SAction("menu.gameedit", this, lang.get("library.menu.create.folder"));
		export = new SAction("menu.gameedit", this, lang.get("library.menu.export"));
		share = new SAction("menu.gameedit", this, lang.get("library.menu.share"));
		addToLibrary = new SAction("menu.gameedit", this, lang.get("library.menu.addbehavior"));
		markDefault = new SAction("menu.gameedit", this, lang.get("library.menu.default"));
		duplicate = new SAction("menu.gameedit", this, lang.get("library.menu.duplicate"));
		addActorToScene = new SAction("menu.gameedit", this, lang.get("library.menu.addactorscene"));
		addBackgroundToScene = new SAction("menu.gameedit", this, lang.get("library.menu.addbackgroundscene"));
		addSnippetToActor = new SAction("menu.gameedit", this, lang.get("library.menu.addsnippetactor"));
		addSnippetToScene = new SAction("menu.gameedit", this, lang.get("library.menu.addsnippetscene"));
		listModel = getModel();

		searchField = UI.createFilterField(listModel);
		searchField.setMinimumSize(new Dimension(1, 20));
		searchField.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 8));

		list = createList(searchField);
		list.setBackground(Theme.EDITOR_BG_COLOR);

		// Chooser mode replaces the popup with a source list: an All item, one item per folder of
		// this type, and for snippet pages one item per pre-shipped library category.
		if (isChooser)
		{
			slModel = new SourceListModel();
			topCategory = new SourceListCategory(lang.get("behavior.choose.fromgame"));
			slModel.addCategory(topCategory);

			// create the source list itself
			sourceList = new SourceList(slModel);
			sourceList.useIAppStyleScrollBars();
			sourceList.setColorScheme(new SourceListLightColorScheme());

			allItem = new SourceListItem(lang.get("library.snippets.all"), Loader.loadIcon("res/libraries/library.png"));
			slModel.addItemToCategory(allItem, topCategory);
			sourceList.setSelectedItem(topCategory.getItems().get(0));

			// Counts snippets per folder for the badges, skipping actor snippets unless isActor
			// and scene snippets unless isScene; a folder holding 3 matching snippets gets a badge
			// of 3, and folders with none get no badge.
			Map<Folder,Integer> map = new HashMap<Folder,Integer>();
			for (ISnippet s : Game.getGame().getSnippets())
			{
				ISnippet snip = s;

				if ((snip.isActor() && !isActor) || (snip.isScene() && !isScene))
				{
					continue;
				}

				Folder f = snip.getParentFolder();

				if (f != null)
				{
					if (!map.containsKey(f))
					{
						map.put(f, 0);
					}

					map.put(f, map.get(f) + 1);
				}
			}

			List<Folder> folders = new ArrayList<Folder>();
			for (Folder f : getFolders().values())
			{
				folders.add(f);
			}
			// Folders are listed in Util.sortBackward order; icons come from the folder image
			// scaled to 16 pixels, or the small default folder icon when it has none.
			folders = Util.sortBackward(folders);

			for (Folder f : folders)
			{
				Image icon = f.getIcon();

				ImageIcon ico;
				if (icon == null)
				{
					ico = Loader.loadIcon("res/libraries/folder-small.png");
				}
				else
				{
					ico = new ImageIcon(ImageUtil.downsize(icon, 16));
				}

				SourceListItem folderItem = new SourceListItem(f.getName(), ico);
				slModel.addItemToCategory(folderItem, topCategory);

				if (map.containsKey(f))
				{
					folderItem.setCounterValue(map.get(f));
				}
			}

			if (this instanceof SnippetPage)
			{
				File parentFolder = new File(Locations.getPreShippedLibraryLocation());

				libraryCategory = new SourceListCategory(lang.get("behavior.choose.fromlibrary"));

				// The library category is only added when the pre-shipped library folder exists on
				// disk; each subfolder becomes an item with its own icon.png.
				if (parentFolder.exists())
				{
					slModel.addCategory(libraryCategory);

					for (File f : FileHelper.listDirs(parentFolder))
					{
						String categoryName = f.getName();
						SourceListItem folderItem = new SourceListItem(categoryName, Loader.loadLocalIcon(Locations.getPreShippedLibraryLocation() + "/" + categoryName + "/icon.png"));
						slModel.addItemToCategory(folderItem, libraryCategory);

						// The badge counts png files in the category's Scene or Actor subfolder,
						// chosen by isScene, so a category with 5 pngs under Actor shows 5 on an
						// actor chooser.
						String typeName = isScene ? "Scene" : "Actor";
						File dir = new File(Locations.getPreShippedLibraryLocation() + "/" + categoryName + "/" + typeName);
						folderItem.setCounterValue(FileHelper.listFiles(dir, "png").size());
					}
				}
			}

			sourceList.addSourceListSelectionListener(this);
			sourceList.addSourceListClickListener(this);
		}

		final AbstractPage<T> thisPage = this;
		// Selection drives button states only on normal pages and snippet choosers; other choosers
		// keep their buttons untouched.
		if (!isChooser || this instanceof SnippetPage)
		{
			list.addListSelectionListener(this);
		}

		// The popup menu exists only outside chooser mode and is attached only when showPopup is
		// set.
		if (!isChooser)
		{
			final JPopupMenu popup = new JPopupMenu();

			if (showPopup)
			{
				class PopupListener extends MouseAdapter
				{
					@Override
					public void mousePressed(MouseEvent e)
					{
						maybeShowPopup(e);
					}

					@Override
					public void mouseReleased(MouseEvent e)
					{
						maybeShowPopup(e);
					}

					/**
					 * Called on both press and release because Swing platforms differ in which one
					 * reports isPopupTrigger. The menu opens only when the click falls inside the
					 * selected cell, so right-clicking empty space or another row does nothing.
					 */
					private void maybeShowPopup(MouseEvent e)
					{
						Rectangle cellBounds = list.getCellBounds(list.getSelectedIndex(), list.getSelectedIndex());

						if (e.isPopupTrigger() && cellBounds != null && cellBounds.contains(e.getPoint()))
						{
							// The menu is cleared and rebuilt on every opening so its entries
							// match the current selection, page kind and pack list.
							popup.removeAll();

							rebuildPopup();

							popup.show(e.getComponent(), e.getX(), e.getY());
						}
					}

					private void rebuildPopup()
					{
						JMenuItem menuItem = new JMenuItem(edit);
						popup.add(menuItem);					
						menuItem = new JMenuItem(rename);
						popup.add(menuItem);									
						menuItem = new JMenuItem(delete);
						popup.add(menuItem);

						// The cast needs the list's values to be AbstractResource; selected may be
						// null when nothing is selected, and the instanceof tests below then
						// simply fail.
						AbstractResource selected = (AbstractResource) list.getSelectedValue();

						// Duplicate and export are offered except on pack and scene pages and for
						// folders; scene pages get their own duplicate entry further down.
						if(!(thisPage instanceof PackPage) && !(thisPage instanceof ScenePage) && !(selected instanceof Folder))
						{
							popup.addSeparator();

							menuItem = new JMenuItem(duplicate);
							popup.add(menuItem);
							popup.addSeparator();
							menuItem = new JMenuItem(export);
							popup.add(menuItem);
						}

						// Share is offered for what the share branch of MyCallback handles: actor
						// types, packs, behaviors and other resources, not scenes or folders.
						if(!(thisPage instanceof ScenePage) && !(selected instanceof Folder))
						{
							menuItem = new JMenuItem(share);
							popup.add(menuItem);
						}

						if (thisPage instanceof ScenePage && !(selected instanceof Folder))
						{
							popup.addSeparator();
							menuItem = new JMenuItem(duplicate);
							popup.add(menuItem);
						}			

						if (thisPage instanceof ActorPage)
						{
							popup.addSeparator();
							menuItem = new JMenuItem(addActorToScene);
							popup.add(menuItem);
						}

						if (thisPage instanceof BackgroundPage)
						{
							popup.addSeparator();
							menuItem = new JMenuItem(addBackgroundToScene);
							popup.add(menuItem);
						}				

						// Snippet pages add an attach action for actor or scene snippets, and for
						// non-arbitrary snippets a lazily filled menu of resources using the
						// behavior.
						if(thisPage instanceof SnippetPage && selected instanceof ISnippet)
						{
							ISnippet snippet = (ISnippet) selected;

							if(snippet.isActor())
							{
								popup.addSeparator();
								menuItem = new JMenuItem(addSnippetToActor);
								popup.add(menuItem);

								if(!snippet.isArbitrary())
								{
									popup.add(createSnippetReferencesMenu(snippet));
								}
							}

							else
							{
								popup.addSeparator();
								menuItem = new JMenuItem(addSnippetToScene);
								popup.add(menuItem);

								if(!snippet.isArbitrary())
								{
									popup.add(createSnippetReferencesMenu(snippet));
								}
							}
						}

						// The add-to-pack submenu lists every pack and is disabled when the game
						// has none; folders and pack or scene pages never get it.
						if(!(thisPage instanceof PackPage) && !(thisPage instanceof ScenePage) && !(selected instanceof Folder))
						{
							popup.addSeparator();

							JMenu submenu = new JMenu();
							submenu.setText(lang.get("library.menu.addtopack"));
							popup.add(submenu);

							if(Game.getGame().getResourcePacks().isEmpty())
							{
								submenu.setEnabled(false);
							}

							for(final Pack p : Game.getGame().getResourcePacks())
							{
								final Pack pack = p;

								menuItem = new JMenuItem(p.getName());						
								menuItem.addActionListener(new ActionListener()
								{						
									@Override
									public void actionPerformed(ActionEvent e)
									{
										// Reads the selection when clicked rather than when the
										// menu was built; snippets go into the pack's snippet list
										// and all else into its resource list, keyed by ID.
										AbstractResource r = getSelectedValue();

										if(r != null)
										{
											if(r instanceof ISnippet)
											{
												pack.addSnippet(r.getID());
											}

											else
											{
												pack.addResource(r.getID());
											}

											SW.get().getApp().getGameCenter().refreshPackPage(pack);
										}
									}
								});

								submenu.add(menuItem);
							}
						}

						// The move-to-folder submenu checks the folder that currently holds the
						// selection, or No folder when the selection has no parent, and is
						// disabled when this type has no folders.
						if(!(selected instanceof Folder) && !(thisPage instanceof PackPage))
						{
							popup.addSeparator();

							JMenu submenu = new JMenu();
							submenu.setText(lang.get("library.menu.movetofolder"));
							popup.add(submenu);

							HashMap<Integer, Folder> folderMap = thisPage.getFolders();

							if(folderMap.isEmpty())
							{
								submenu.setEnabled(false);
							}

							menuItem = new JCheckBoxMenuItem(lang.get("library.menu.nofolder"));
							JCheckBoxMenuItem check = (JCheckBoxMenuItem) menuItem;

							if(selected != null && selected.getParentFolder() == null)
							{
								check.setSelected(true);
							}

							menuItem.addActionListener(new ActionListener()
							{
								public void actionPerformed(ActionEvent e)
								{
									AbstractResource r = getSelectedValue();

									if(r != null)
									{
										// Moving to no folder removes the ID from the old folder's
										// child set before clearing the parent, so the folder
										// stops listing it.
										Folder prev = r.getParentFolder();

										if(prev != null)
										{
											prev.getChildren().remove(r.getID());
										}

										r.setParentFolder(null);
										SW.get().getApp().getGameCenter().refreshPage(thisPage);
										SW.get().getApp().getGameCenter().getLibrary().refreshFolders();
									}
								}
							});

							submenu.add(menuItem);
							submenu.addSeparator();

							// Each folder entry is checked when the folder's child ID set holds
							// the selected ID; a null child set leaves it unchecked.
							for(AbstractResource f : Util.sortBackward(folderMap.values()))
							{
								final Folder folder = (Folder) f;

								menuItem = new JCheckBoxMenuItem(f.getName());
								check = (JCheckBoxMenuItem) menuItem;

								HashSet<Integer> children = folder.getChildren();

								if(children != null && selected != null)
								{
									if(children.contains(selected.getID()))
									{
										check.setSelected(true);
									}
								}

								menuItem.addActionListener(new ActionListener()
								{
									public void actionPerformed(ActionEvent e)
									{
										AbstractResource r = (AbstractResource) list.getSelectedValue();
										moveResource(r, folder);
										SW.get().getApp().getGameCenter().getLibrary().refreshFolders();
									}
								});

								submenu.add(menuItem);
							}	

							// With an empty list every top-level entry of the popup is disabled;
							// this only runs when the move-to-folder branch was taken.
							if(thisPage.listModel.isEmpty())
							{
								for(MenuElement e : popup.getSubElements())
								{
									e.getComponent().setEnabled(false);
								}								
							}
						}					
					}
				}

				list.addMouseListener(new PopupListener());
			}
		}

		setLayout(new BorderLayout());		

		// The list never scrolls sideways, so long names are cut off rather than widening the
		// page.
		JScrollPane scroller = UI.createScrollPane(list);

		scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		// Chooser layout: source list fixed to LIBRARY_WIDTH on the west with a right border line,
		// resource list filling the rest.
		if(isChooser)
		{
			JPanel sourcePanel = new JPanel();
			sourcePanel.setOpaque(false);
			sourcePanel.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.BORDER_COLOR));
			sourcePanel.setPreferredSize(new Dimension(LIBRARY_WIDTH, 1));
			sourcePanel.setLayout(new BorderLayout());

			sourcePanel.add(sourceList.getComponent(), BorderLayout.CENTER);

			JPanel inner = new JPanel();
			inner.setLayout(new BorderLayout());
			inner.add(sourcePanel, BorderLayout.WEST);
			inner.add(scroller, BorderLayout.CENTER);
			add(inner, BorderLayout.CENTER);
		}
		else
		{
			add(scroller, BorderLayout.CENTER);
		}	

		// The title panel is always built because refreshFolder and the nano branch use
		// titlePanel; hideTop only keeps it out of the layout.
		JPanel top = createTitlePanel(getPageName());

		if(!hideTop)
		{
			add(top, BorderLayout.NORTH);
		}	

		// The preview strip is built for the same pages that listen to selection; nano pages keep
		// it out of the layout and hide the create-folder button.
		if (!isChooser || this instanceof SnippetPage)
		{
			JPanel preview = createPreviewPanel();		
			if(!isNano)
			{
				add(preview, BorderLayout.SOUTH);
			}

			if(isNano)
			{
				preview.setVisible(false);
				titlePanel.createFolderButton.setVisible(false);
			}
		}

		// Selecting the first row (or disabling actions on an empty list) sets the initial button
		// state; refreshButtonStates then covers pages whose selection listener was not added.
		selectFirst();
		refreshButtonStates();		
		((AbstractListModel<?>)listModel).refresh();
	}	

	/**
	 * Builds the who-uses-this submenu for a snippet; its entries are only computed when the user
	 * opens it.
	 */
	private static JMenu createSnippetReferencesMenu(final ISnippet s)
	{
		return new SnippetMenuPopulator(lang.get("library.menu.whousesthis"), s);
	}

	/**
	 * Submenu that starts with a disabled placeholder entry and fills itself with the resources
	 * using the snippet the first time it is selected.
	 */
	private static final class SnippetMenuPopulator extends JMenu implements MenuListener
	{
		ISnippet s;
		boolean populated;
		JMenuItem none;

		public SnippetMenuPopulator(String text, ISnippet s)
		{
			super(text);
			this.s = s;
			populated = false;
			none = new JMenuItem(lang.get("library.menu.whousesthis.none"));
			none.setEnabled(false);
			add(none);
			addMenuListener(this);
		}

		/**
		 * Runs once per menu instance; the populated flag stops a second opening from adding the
		 * same resources again. The placeholder is removed only when at least one user was found,
		 * so an unused snippet keeps showing it.
		 */
		public void populate()
		{
			if (populated)
			{
				return;
			}

			populated = true;

			int counter = 0;
			for (final AbstractResource r : Game.getGame().getResourcesForBehavior(s))
			{
				JMenuItem i = new JMenuItem(r.getName());
				add(i);
				i.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// Each entry opens its resource in the workspace as an existing document,
						// not a new one.
						SW.get().getWorkspace().openResource(r, false);
					}
				});
				counter++;
			}

			if (counter > 0)
			{
				remove(none);
			}
		}

		public void menuCanceled(MenuEvent e) { }

		public void menuDeselected(MenuEvent e) { }

		/**
		 * The menu listens to itself, so the event source is this instance.
		 */
		public void menuSelected(MenuEvent e)
		{
			((SnippetMenuPopulator) e.getSource()).populate();
		}
	}

	/**
	 * Moves r into folder: its ID leaves the old parent's child set, joins the new one, and the
	 * parent link is updated before the page refresh. A null r is ignored; folder must not be
	 * null.
	 */
	public void moveResource(AbstractResource r, Folder folder)
	{
		if(r != null)
		{
			Folder prev = r.getParentFolder();

			if(prev != null)
			{
				prev.getChildren().remove(r.getID());
			}

			folder.getChildren().add(r.getID());
			r.setParentFolder(folder);
			SW.get().getApp().getGameCenter().refreshPage(this);
		}
	}

	public Folder getCurrentFolder()
	{
		return currentFolder;
	}	

	public boolean isChooser()
	{
		return isChooser;
	}

	/**
	 * Subclass hook that builds the list around the shared filter field; called once from init
	 * after getModel.
	 */
	protected abstract AbstractList<T> createList(GenQuickListFilterField<T> filterField);

	/**
	 * Subclass hook that supplies the list model; called from init before the filter field and
	 * list are built.
	 */
	protected abstract DefaultListModel<T> getModel();

	/**
	 * Creates the title bar and keeps it in titlePanel, which refreshFolder and the nano branch of
	 * init need.
	 */
	protected JPanel createTitlePanel(final String name)
	{
		return titlePanel = new TitlePanel(this, name);
	}

	/**
	 * Gradient title bar holding the up button, the page title with breadcrumb, action buttons on
	 * normal pages and the search field.
	 */
	public class TitlePanel extends PaintPanel
	{
		/**
		 * Pixel width of the rounded box that holds the search field.
		 */
		private static final int SEARCH_WIDTH = 120;

		private final JLabel numberLabel;
		private final JLabel label;
		private String name;
		/**
		 * Only set on non-chooser pages; it stays null on choosers.
		 */
		private JButton createFolderButton;

		public TitlePanel(AbstractPage<T> page, String name)
		{
			this.name = name;

			setVertical(true);
			setStartColor(Theme.COMMAND_BAR_START);
			setEndColor(Theme.COMMAND_BAR_END);
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			setPreferredSize(new Dimension(1, 35));
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0), BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR)));

			// Common 30 by 23 pixel size for the small icon buttons, used as minimum, preferred
			// and maximum so BoxLayout never stretches them.
			Dimension d = new Dimension(30, 23);

			GroupButton sortAz;
			GroupButton sortZa;

			up = new GroupButton(4);
			up.disableEtching();
			up.setIcon(Loader.loadPunchIcon("res/common/back_up.png"));
			up.setTargetHeight(23);					
			up.setMargin(new Insets(0,0,0,0));				
			up.setMinimumSize(d);						
			up.setPreferredSize(d);						
			up.setMaximumSize(d);				
			up.addActionListener(new ActionListener(){
				public void actionPerformed(final ActionEvent e)
				{
					// Going up always returns to the root, as folders do not nest here.
					refreshFolder(null);
				} 	
			});					
			up.setEnabled(false);

			add(Box.createHorizontalStrut(8));
			add(up);

			sortAz = new GroupButton(1);
			sortAz.darken();
			sortAz.disableEtching();
			sortAz.setIcon(Loader.loadIcon("res/common/sort_alphabet.png"));
			sortAz.setTargetHeight(23);					
			sortAz.setMargin(new Insets(0,0,0,0));				
			sortAz.setMinimumSize(d);						
			sortAz.setPreferredSize(d);						
			sortAz.setMaximumSize(d);				
			sortAz.addActionListener(new ActionListener(){
				public void actionPerformed(final ActionEvent e){} 	
			});				

			sortZa = new GroupButton(3);
			sortZa.darken();
			sortZa.disableEtching();
			sortZa.setIcon(Loader.loadIcon("res/common/sort_alphabet_descending.png"));
			sortZa.setTargetHeight(23);					
			sortZa.setMargin(new Insets(0,0,0,0));				
			sortZa.setMinimumSize(d);						
			sortZa.setPreferredSize(d);						
			sortZa.setMaximumSize(d);				
			sortZa.addActionListener(new ActionListener(){
				public void actionPerformed(final ActionEvent e){} 	
			});				

			label = HudWidgetFactory.createHudLabel(name);	
			label.setForeground(Theme.TEXT_COLOR);			
			label.setFont(SW.get().getFonts().getTitleBoldFont());

			numberLabel = HudWidgetFactory.createHudLabel("()");	
			numberLabel.setForeground(Theme.TEXT_COLOR.brighter());			
			numberLabel.setFont(SW.get().getFonts().getTitleBoldFont());			

			RoundedPanel roundedPanel = new RoundedPanel(0, 15);
			roundedPanel.setMinimumSize(new Dimension(SEARCH_WIDTH, 22));
			roundedPanel.setMaximumSize(new Dimension(SEARCH_WIDTH, 22));
			roundedPanel.setPreferredSize(new Dimension(SEARCH_WIDTH, 22));
			roundedPanel.setBackground(Color.WHITE);
			roundedPanel.setLayout(new BorderLayout());
			roundedPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

			roundedPanel.add(searchField, BorderLayout.CENTER);			

			add(Box.createHorizontalStrut(16));					
			add(label);
			add(Box.createHorizontalGlue());

			// Create and create-folder buttons, each wired to the page as listener, are only added
			// outside chooser mode.
			if (!isChooser)
			{
				CapsuleButton b;

				add(Box.createHorizontalStrut(8));

				b = new CapsuleButton();
				b.setAction(edit);
				edit.addListener(page);
				add(Box.createHorizontalStrut(8));

				b = new CapsuleButton();
				b.setAction(create);
				b.useGreenTheme();
				b.setAlignmentY(0.45f);
				create.addListener(page);
				add(b);

				add(Box.createHorizontalStrut(8));

				b = new CapsuleButton();
				b.setAction(createFolder);
				b.useGreenTheme();
				b.setAlignmentY(0.45f);
				createFolder.addListener(page);
				add(b);

				createFolderButton = b;

				add(Box.createHorizontalStrut(8));

				b = new CapsuleButton();
				b.setAction(delete);
				b.useRedTheme();
				delete.addListener(page);
			} 
			
			add(Box.createHorizontalStrut(8));
			add(roundedPanel);
			add(Box.createHorizontalStrut(8));
		}

		/**
		 * Shows the page name alone at root and the page name, an arrow and the folder name inside
		 * a folder, for example Actors > Enemies.
		 */
		public void refreshBreadcrumb()
		{
			if(currentFolder == null)
			{
				label.setText(name);
			}

			else
			{
				label.setText(name + " > " + currentFolder.getName());
			}
		}

		/**
		 * Replaces Component.setName: it only stores the title that refreshBreadcrumb uses, which
		 * shows on the next refreshBreadcrumb call.
		 */
		@Override
		public void setName(String name) 
		{
			this.name = name;
		}
	}

	/**
	 * Builds the gradient strip placed at the bottom of non-nano pages; subclasses may override
	 * it.
	 */
	protected JPanel createPreviewPanel()
	{
		class PreviewPanel extends PaintPanel
		{
			public PreviewPanel()
			{				
				setVertical(true);
				setStartColor(Theme.COMMAND_BAR_START);
				setEndColor(Theme.COMMAND_BAR_END);				
				setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

				JLabel label = HudWidgetFactory.createHudLabel("Preview Pane");	
				label.setForeground(Theme.TEXT_COLOR);			
				label.setFont(SW.get().getFonts().getTitleBoldFont());						
				label.setAlignmentY(0.5f);

				add(Box.createRigidArea(new Dimension(10, 50)));
				add(label);

				label = HudWidgetFactory.createHudLabel("Size: 334 x 50");	
				label.setForeground(Theme.TEXT_COLOR.darker());			
				label.setFont(SW.get().getFonts().getTitleBoldFont());						
				label.setAlignmentY(0.5f);

				add(Box.createHorizontalStrut(30));
				add(label);
				add(Box.createHorizontalGlue());

				setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR));
			}
		}

		return new PreviewPanel();
	}

	/**
	 * Called when an item is chosen: a folder opens for browsing on any page, while other values
	 * are opened for editing only outside chooser mode.
	 */
	public void pickedItem(Object value)
	{
		if(value instanceof Folder)
		{
			refreshFolder((Folder) value);
		}

		else if(!isChooser)
		{
			edit(value, false);
		}
	}

	/**
	 * Makes value the browsed folder, or the root when null. Folder creation stays enabled only at
	 * root. Choosers refresh their own model, other pages ask the game center to rebuild them, and
	 * then the breadcrumb and up button follow the new state.
	 */
	public void refreshFolder(Folder value)
	{
		currentFolder = value;
		createFolder.setEnabled(getCurrentFolder() == null);
		
		if(isChooser)
		{
			AbstractListModel<T> model = getListModel();

			if(model != null)
			{
				model.refresh();
			}
		}
		else
		{
			SW.get().getApp().getGameCenter().refreshPage(this);
		}

		titlePanel.refreshBreadcrumb();
		up.setEnabled(value != null);		
	}

	/**
	 * Ignores events while the selection is still moving, so states update once per finished
	 * change.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		if(!e.getValueIsAdjusting())
		{
			refreshButtonStates();			
		}
	}

	/**
	 * Index -1 means no selection; any other index enables the selection-dependent actions.
	 */
	public void refreshButtonStates()
	{
		int i = list.getSelectedIndex();

		if(i != -1)
		{
			somethingSelected();
		}

		else
		{
			nothingSelected();
		}
	}

	/**
	 * Commands are matched by their localized text, the same strings passed to the SAction
	 * constructors in init, so a renamed label must change in both places. Unknown commands are
	 * ignored.
	 */
	public void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();

		if(command.equals(lang.get("library.menu.edit")))
		{
			edit(list.getSelectedValue(), false);
		}

		else if(command.equals(lang.get("library.menu.rename")))
		{
			rename(list.getSelectedValue());
		}

		else if(command.equals(lang.get("library.menu.create")))
		{
			create();
		}	

		else if(command.equals(lang.get("library.menu.create.folder")))
		{
			createFolder();
		}

		else if(command.equals(lang.get("library.menu.delete")))
		{
			delete();
		}	

		else if(command.equals(lang.get("library.menu.share")))
		{
			share();
		}	

		else if(command.equals(lang.get("library.menu.export")))
		{
			export();
		}	

		else if(command.equals(lang.get("library.menu.addbehavior")))
		{
			addToLibrary();
		}

		else if(command.equals(lang.get("library.menu.duplicate")))
		{
			duplicate();
		}

		else if(command.equals(lang.get("library.menu.default")))
		{
			markDefault();
		}		

		else if(command.equals(lang.get("library.menu.addactorscene")))
		{
			// The attach commands cast the selection to the matching type, so they must only be
			// offered on pages listing that type.
			ActorTab.attach((IActorType) list.getSelectedValue());
		}

		else if(command.equals(lang.get("library.menu.addsnippetactor")))
		{
			SnippetDesignTab.attach((ISnippet) list.getSelectedValue());
		}

		else if(command.equals(lang.get("library.menu.addsnippetscene")))
		{
			SnippetDesignTab.attach((ISnippet) list.getSelectedValue());
		}	

		else if(command.equals(lang.get("library.menu.addbackgroundscene")))
		{
			BackgroundTab.attach((EditableBackground) list.getSelectedValue());
		}
	}

	/**
	 * Creates a folder of this page's type with the next folder ID, shows the properties dialog,
	 * and registers the folder only if the dialog returns 0.
	 */
	public final void createFolder()
	{
		Folder f = Folder.createNewFolder("", "", type, Game.getGame().getFolders().getNextID());

		TaskManager.preShowDialog();
		FolderPropertiesDialog dg = new FolderPropertiesDialog(SW.get(), f, true);
		TaskManager.postShowDialog();

		// On acceptance the folder is added, the page rebuilt and the new folder selected; snippet
		// folders are also tagged actor, scene or code by page mode so the library can show them.
		if(dg.getResult() == 0)
		{
			Game.getGame().getFolders().addFolder(f);
			SW.get().getApp().getGameCenter().refreshPage(this);
			list.setSelectedValue(f, true);

			if (this instanceof SnippetPage)
			{
				if (((SnippetPage) this).isActor())
				{
					f.snippet = "actor";
				}
				else if (((SnippetPage) this).isScene())
				{
					f.snippet = "scene";
				}
				else if (((SnippetPage) this).isCode())
				{
					f.snippet = "code";
				}

				SW.get().getApp().getGameCenter().getLibrary().refreshFolders();
			}	
		}
	}

	/**
	 * Folders of this page's type keyed by ID; never null, as a missing map becomes an empty one.
	 */
	public HashMap<Integer, Folder> getFolders()
	{
		HashMap<Integer, Folder> toReturn = Game.getGame().getFolders().getTypedFolders(type);

		if(toReturn == null)
		{
			toReturn = new HashMap<Integer, Folder>();
		}

		return toReturn;
	}

	public void edit(Object value, boolean isNew)
	{
		edit(value,isNew,null);
	}

	/**
	 * Folders open their properties dialog instead of a document, and snippet pages then refresh
	 * the library's folder list. Any other value must be an AbstractResource and opens in the
	 * workspace, with callback passed through.
	 */
	public void edit(Object value, boolean isNew, final AppCallback callback)
	{
		if(value instanceof Folder)
		{
			TaskManager.preShowDialog();
			new FolderPropertiesDialog(SW.get(), (Folder)value, false);
			TaskManager.postShowDialog();

			if (this instanceof SnippetPage)
			{
				SW.get().getApp().getGameCenter().getLibrary().refreshFolders();
			}
			return;
		}

		Workspace w = SW.get().getWorkspace();
		w.openResource((AbstractResource) value, isNew, callback);		
	}

	/**
	 * Opens the rename dialog for the value, which must be an AbstractResource.
	 */
	public void rename(Object value)
	{
		TaskManager.preShowDialog();
		new RenameResourceDialog(SW.get(), (AbstractResource) value);
		TaskManager.postShowDialog();
	}

	public final void edit(Object value)
	{
		edit(value, false);
	}

	/**
	 * Hands creation to the app, which later calls create(result, callback) on this page.
	 */
	public void create()
	{
		SW.get().getApp().createNew(this);
	}

	/**
	 * Subclass hook that adds the object produced by creation, with an optional callback.
	 */
	public abstract void create(Object result, final AppCallback callback);

	public void create(Object result)
	{
		create(result, null);
	}	

	/**
	 * Asks for confirmation before removing the selection; nothing happens when nothing is
	 * selected, and postShowDialog runs on both answers.
	 */
	public void delete()
	{
		AbstractResource r = getSelectedValue();

		if (r != null)
		{
			TaskManager.preShowDialog();
			if(UI.showYesNoPrompt(
					lang.getAbbreviated("globals.confirmdelete", new String[]{r.getName()}),
					"",
					lang.get("globals.remove"),
					lang.get("globals.noremove")
					) == UI.Choice.YES)
			{
				TaskManager.postShowDialog();

				// Folders are removed directly and the page returns to the root; other resources
				// are removed by broadcasting a RemoveEvent to the workspace.
				if(r instanceof Folder)
				{
					Game.getGame().getFolders().removeFolder((Folder) r);
					refreshFolder(null);
					selectFirst();
					return;
				}

				RemoveEvent evt = new RemoveEvent(r);
				SW.get().getWorkspace().broadcastEvent(evt);			

				selectFirst();

				// The removed scene was the default one, so the first remaining scene takes its place
				if(this instanceof ScenePage && r.getID() == Game.getGame().getDefaultScene())
				{
					// The loop takes the first scene in Util.sortBackward order and returns at
					// once, so only one scene becomes the default.
					for(AbstractResource scene : Util.sortBackward(Game.getGame().getScenes()))
					{
						Game.getGame().setDefaultScene(scene.getID());
						repaint();
						return;
					}
				}
			}
			else
			{
				TaskManager.postShowDialog();
			}
		}
	}		

	/**
	 * Duplicates the selection with no attachment, going through the save check in
	 * tryDuplicateResource.
	 */
	public void duplicate()
	{
		tryDuplicateResource(getSelectedValue(), -1);
	}	

	/**
	 * Copies r into the game under fresh IDs. Snippets get a new snippet ID, a unique name and
	 * class name, remapped custom blocks and a copied source file; other resources get a new
	 * resource ID and copies of their image or sound data per type. attachID is the actor or scene
	 * that an attached event copy belongs to.
	 */
	public void duplicate(AbstractResource r, int attachID)
	{
		if(r instanceof ISnippet)
		{
			ISnippet original = (ISnippet) r;			
			ISnippet copy = original.copy();

			int ID = Game.getGame().getNextSnippetID();
			copy.setID(ID);

			// Picks the localized copy name, and while a snippet already has it, tries that name
			// followed by 2, 3 and so on; the first free name wins.
			String copyName = lang.get("library.menu.duplicate.name", original.getName());

			int i = 2;
			while(Game.getGame().getSnippetWithName(copyName) != null)
			{
				copyName = lang.get("library.menu.duplicate.name", original.getName()) + " " + i;
				i++;
			}

			copy.setName(copyName);

			// Attached event copies are renamed after their owner, so attachID 7 gives
			// ActorEvents_7 or SceneEvents_7, replacing the unique name chosen above.
			if (copy.isAttachedActorEvent())
			{
				copy.setClassname("scripts.ActorEvents_" + attachID);
				copy.setName("ActorEvents_" + attachID);
			}
			else if (copy.isAttachedSceneEvent())
			{
				copy.setClassname("scripts.SceneEvents_" + attachID);
				copy.setName("SceneEvents_" + attachID);
				copy.setSceneID(attachID);
			}
			else
			{
				// Arbitrary snippets keep their class name with the new ID appended, for example
				// Foo with ID 42 becomes Foo_42, while design snippets become
				// scripts.Design_42_42.
				if (copy.getType() == ISnippet.SnippetType.ARBITRARY)
				{
					copy.setClassname(original.getClassname() + "_" + ID);
				}
				else
				{
					copy.setClassname("scripts.Design_" + ID + "_" + ID);
				}
			}

			Map<Integer, Integer> snippetIDMap = new HashMap<Integer, Integer>();
			Map<Integer, Integer> customBlockIDMap = new HashMap<Integer, Integer>();

			// Design-mode copies get their own custom blocks: each original block is copied under
			// a new resource ID, registered, retagged and parented to the copy. customBlockIDMap
			// records old to new IDs for the receivers and the XML remap below.
			if (copy.isDesignMode())
			{
				snippetIDMap.put(original.getID(), ID);

				copy.getCustomBlocks().clear();
				copy.getCustomReceivers().clear();

				for (Map.Entry<Integer, CustomBlock> entry : original.getCustomBlocks().entrySet())
				{
					CustomBlock originalCB = entry.getValue();
					CustomBlock copyCB = originalCB.copy();

					int nextID = Game.getGame().getResources().nextID();
					copyCB.setID(nextID);

					Game.getGame().addResource(copyCB);

					copyCB.getSpec().tag = "custom-" + nextID;
					copyCB.setParentSnippet(copy);

					customBlockIDMap.put(originalCB.getID(), nextID);
					copy.getCustomBlocks().put(copyCB.getID(), copyCB);
				}

				// Receivers are rebuilt against the new block IDs, and those whose block is not in
				// the map are dropped. Tags keep their prefix kind, for example receiver ID 3 on
				// new block 120 becomes receiver-3-120.
				for (Map.Entry<Integer, Definition> entry : original.getCustomReceivers().entrySet())
				{
					Definition originalReceiver = entry.getValue();
					Definition copyReceiver = originalReceiver.copy(true);
					Integer newCustomBlockID = customBlockIDMap.get(originalReceiver.customBlockID);

					if (newCustomBlockID == null)
					{
						continue;
					}

					copyReceiver.ID = originalReceiver.ID;
					copyReceiver.customBlockID = newCustomBlockID;
					copyReceiver.codeGenerator = null;

					if (originalReceiver.tag.startsWith("receiver"))
					{
						copyReceiver.tag = "receiver-" + originalReceiver.ID + "-" + newCustomBlockID;
					}
					else
					{
						copyReceiver.tag = "ureceiver-" + originalReceiver.ID + "-" + newCustomBlockID;
					}

					copy.getCustomReceivers().put(entry.getKey(), copyReceiver);
				}
			}

			// Copies the original's source file to the copy's location, and for design mode
			// rewrites block and snippet IDs in the copied XML. An IOException is only logged, so
			// the copy is still registered without a complete source file.
			try
			{
				File newLoc = new File(SnippetsWriter.getSourceLocation(Game.getGame(), copy));

				FileUtils.copyFile(new File(SnippetsWriter.getSourceLocation(Game.getGame(), original)), newLoc);

				if (copy.isDesignMode())
				{
					Document doc = FileHelper.readXMLFromFile(newLoc);
					Element root = doc.getDocumentElement();

					ForgeDownloader.remapSnippetElement(customBlockIDMap, snippetIDMap, doc, root, false);

					FileHelper.writeXMLToFile(doc, newLoc);
				}
			}
			catch (IOException ex)
			{
				log.error(ex.getMessage(), ex);
			}			

			// Registers the copy, then moves non-attached copies into the browsed folder; attached
			// event copies stay out of folders and raise no page refresh or CreateEvent.
			Game.getGame().getSnippetList().put(copy.getID(), copy);

			if (!copy.isAttachedEvent() && getCurrentFolder() != null)
			{
				moveResource(copy, getCurrentFolder());
			}

			if (!copy.isAttachedEvent())
			{				
				SW.get().getApp().getGameCenter().refreshPage(copy);
				SW.get().getApp().getGameCenter().refreshSnippetCounts();

				CreateEvent evt = new CreateEvent(copy);
				SW.get().getWorkspace().broadcastEvent(evt);
			}
		}

		else
		{
			// Unloaded scene models are header-loaded first so the copy works from loaded data.
			if(r instanceof SceneModel)
			{
				if(!((SceneModel) r).hasLoaded())
				{
					r = ((SceneModel) r).headerLoad();
				}
			}

			Resource original = (Resource) r;
			Resource copy = original.copy();
			int mainID = Game.getGame().getNextResourceID();
			copy.setID(mainID);
			copy.markAsLoaded();

			String copyName = lang.get("library.menu.duplicate.name", original.getName());

			// Same naming rule as for snippets, checked against resource names: the localized copy
			// name, then that name with 2, 3 and so on appended.
			int i = 2;
			while(Game.getGame().getResources().hasResourceWithName(copyName))
			{
				copyName = lang.get("library.menu.duplicate.name", original.getName()) + " " + i;
				i++;
			}

			copy.setName(copyName);
			Game.getGame().addResource(copy);

			// Actor copies get their own sprite under a new resource ID, named after the actor.
			// Each animation's image per enabled scale is copied from old-sprite-ID-animation-ID
			// plus suffix to the new sprite ID, skipping missing files.
			if(copy instanceof IActorType)
			{
				IActorType oldActor = (IActorType) r;
				IActorType actor = (IActorType) copy;

				EditableSprite sprite = actor.getSprite().copy();
				sprite.setID(Game.getGame().getNextResourceID());
				sprite.setName(actor.getName());
				sprite.resetAnimID();
				sprite.markAsLoaded();
				actor.setSprite(sprite);

				Game.getGame().addResource(sprite);

				for(EditableAnimation anim : oldActor.getSprite().getAnimations())
				{
					for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
					{
						try
						{
							String folder = Locations.getCurrentGameLocation() + "resources";

							File oldFile = new File(folder + File.separator + oldActor.getSprite().getID() +"-" + anim.getID() + scale.getSuffix() + ".png");
							File newFile = new File(folder + File.separator + actor.getSprite().getID() + "-" + anim.getID() + scale.getSuffix() + ".png");

							if (oldFile.exists())
							{
								FileUtils.copyFile(oldFile, newFile);
							}
						}
						catch(IOException ex)
						{
							// A failed scale copy is logged and the loop moves on, so other scales
							// and animations are still copied.
							log.warn("Failed to copy scale " + scale + " for animation " + anim.getName() + ".", ex);
						}
					}
				}

				// An actor with an event snippet gets a new snippet ID, and its event snippet is
				// duplicated with the copy's ID as attachID, which names it ActorEvents_ plus that
				// ID.
				if (oldActor.getEventSnippetID() != -1)
				{
					actor.setEventSnippetID(Game.getGame().getNextSnippetID());
					ISnippet snippet = Game.getGame().getSnippetList().get(oldActor.getEventSnippetID());
					duplicate(snippet, copy.getID());
				}

				CreateEvent evt = new CreateEvent(actor);
				SW.get().getWorkspace().broadcastEvent(evt);
			}

			// Tileset copies duplicate the sheet image per scale, named tileset ID plus suffix,
			// and separate images for tiles that are animated or autotiles, named tileset ID,
			// dash, tile ID plus suffix.
			if(copy instanceof EditableTileset)
			{
				EditableTileset oldTileset = (EditableTileset) r;
				EditableTileset tileset = (EditableTileset) copy;

				for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
				{
					try
					{
						String folder = Locations.getCurrentGameLocation() + "resources";

						File oldFile = new File(folder + File.separator + oldTileset.getID() + scale.getSuffix() + ".png");
						File newFile = new File(folder + File.separator + tileset.getID() + scale.getSuffix() + ".png");

						if (oldFile.exists())
						{
							FileUtils.copyFile(oldFile, newFile);
						}

						for(EditableTile tile : oldTileset.getTiles())
						{
							if(tile.getAnimation().getNumFrames() > 1 || tile.isAutotile())
							{
								oldFile = new File(folder + File.separator + oldTileset.getID() + "-" + tile.getID() + scale.getSuffix() + ".png");
								newFile = new File(folder + File.separator + tileset.getID() + "-" + tile.getID() + scale.getSuffix() + ".png");

								if (oldFile.exists())
								{
									FileUtils.copyFile(oldFile, newFile);
								}
							}
						}
					}	
					catch(IOException ex)
					{
						log.warn("Failed to copy scale " + scale + " for tile.", ex);
					}
				}
			}

			// Background copies duplicate every frame per scale, for example frame 2 of background
			// 15 goes to new-ID-2 plus suffix, and are then marked clean so they are not rewritten
			// from memory.
			if(copy instanceof EditableBackground)
			{
				EditableBackground oldBackground = (EditableBackground) r;
				EditableBackground background = (EditableBackground) copy;
				EditableAnimation backAnim = oldBackground.getAnimation();

				for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
				{
					for(int frameIndex = 0; frameIndex < backAnim.getNumFrames(); frameIndex++)
					{
						try
						{
							String folder = Locations.getCurrentGameLocation() + "resources";

							File oldFile = new File(folder + File.separator + oldBackground.getID() + "-" + frameIndex + scale.getSuffix() + ".png");
							File newFile = new File(folder + File.separator + background.getID() + "-" + frameIndex + scale.getSuffix() + ".png");

							if (oldFile.exists())
							{
								FileUtils.copyFile(oldFile, newFile);
							}
						}	
						catch(IOException ex)
						{
							log.warn("Failed to copy scale " + scale + " for background.", ex);
						}
					}
				}

				((EditableBackground)copy).markDiskAsClean();
				((EditableBackground)copy).markCacheAsClean();
			}

			// Sound copies load the original's mp3 and ogg bytes when those files exist and are
			// marked to be written, so the copy gets its own files under its new ID.
			if(copy instanceof ISoundClip)
			{
				try
				{
					ISoundClip s = (ISoundClip) copy;
					File mp3File = new File(Locations.getCurrentGameLocation() + "resources" + File.separator + r.getID() + ".mp3");

					if(mp3File.exists())
					{
						byte bytes[] = FileUtils.readFileToByteArray(mp3File);
						s.setBytesMP3(bytes);
					}

					File oggFile = new File(Locations.getCurrentGameLocation() + "resources" + File.separator + r.getID() + ".ogg");

					if(oggFile.exists())
					{
						byte bytes[] = FileUtils.readFileToByteArray(oggFile);
						s.setBytesOGG(bytes);
					}

					s.markAsMustWrite();
				}
				catch(IOException e)
				{
					log.error(e.getMessage(), e);
				}	
			}

			// Prerendered fonts are marked to be written so their rendered data is saved under the
			// new ID.
			if(copy instanceof EditableFont)
			{
				EditableFont f = (EditableFont) copy;

				if(f.isPrerendered())
				{
					f.markAsMustWrite();
				}		
			}

			if(getCurrentFolder() != null)
			{
				moveResource(copy, getCurrentFolder());
			}

			SW.get().getApp().getGameCenter().refreshPage(copy);
			list.setSelectedValue(copy, true);
		}
	}

	/**
	 * Scenes are always duplicated after a save, through MyCallback; without autosave the user is
	 * asked, and declining does nothing. Other resources with no open document, or with a saved
	 * one, are copied at once; if their document is new or dirty the same save rule applies.
	 */
	public void tryDuplicateResource(final AbstractResource r, int attachID)
	{
		boolean save = Session.instance().fetchBool(Session.PREFS_AUTOSAVE);

		if(r instanceof SceneModel)
		{
			if(!save)
			{
				if(UI.showYesNoPrompt(
						lang.get("globals.asksavegame"),
						lang.get("globals.confirmduplicate.scene"),
						lang.get("globals.confirmduplicate.agree"), 
						lang.get("globals.confirmduplicate.disagree")
				) == UI.Choice.YES)
				{
					save = true;
				}
			}

			if(save)
			{
				SW.get().getApp().saveGame(new MyCallback(SW.get().getApp(), r, attachID));
			}
		}
		else
		{
			if(SW.get().getWorkspace().getDocumentForResource(r) == null)
			{
				duplicate(r, attachID);
				return;
			}

			if(SW.get().getWorkspace().getDocumentForResource(r).isNew() || SW.get().getWorkspace().getDocumentForResource(r).isDirty())
			{
				if(!save)
				{
					if(UI.showYesNoPrompt(
							lang.get("globals.asksavegame"),
							lang.get("globals.confirmduplicate.resource"),
							lang.get("globals.confirmduplicate.agree"), 
							lang.get("globals.confirmduplicate.disagree")
					) == UI.Choice.YES)
					{
						save = true;
					}
				}

				if(save)
				{
					SW.get().getApp().saveGame(new MyCallback(SW.get().getApp(), r, attachID));
				}
			}

			else
			{
				duplicate(r, attachID);
			}
		}
	}

	/**
	 * Runs after saveGame finishes and does the pending work for r: a scene or other duplicate, an
	 * export to a png, or a share chosen by resource kind. The duplicating and exporting flags
	 * pick the branch, in that order, and when both are false it shares.
	 */
	private final class MyCallback extends AppCallback
	{
		private AbstractResource r;
		private final boolean exporting;
		private final boolean duplicating;

		/**
		 * Target path for exporting; null makes callWhenDone ask the user with a save dialog.
		 */
		private String loc;

		public MyCallback(App app, AbstractResource r, boolean exporting, boolean duplicating, String loc)
		{
			super(app);
			this.r = r;
			this.exporting = exporting;
			this.duplicating = duplicating;
			this.loc=loc;
		}

		public MyCallback(App app, AbstractResource r, int attachID)
		{
			super(app);
			this.r = r;
			this.exporting = false;
			this.duplicating = true;
		}	

		@Override
		public void callWhenDone(boolean status)
		{
			// On pack pages the page's pack replaces r, so share and export act on the whole pack.
			if(AbstractPage.this instanceof PackPage)
			{
				r = ((PackPage) AbstractPage.this).getPack();
			}

			// Scene copies get the next scene ID and a unique name; an event snippet, if present,
			// is duplicated and attached to the new scene ID.
			if(duplicating && r instanceof SceneModel)
			{
				SceneModel original = (SceneModel) r;

				if(!original.hasLoaded())
				{
					original = original.headerLoad();
					r = original;
				}
				
				SceneModel copy = original.copy();
				copy.setID(ScenePropertiesPanel.nextSceneID(Game.getGame()));
				copy.setEventSnippetID(original.getEventSnippetID() == -1 ? -1 : Game.getGame().getNextSnippetID());				

				String copyName = lang.get("library.menu.duplicate.name", original.getName());

				int i = 2;
				while(Game.getGame().getSceneByName(copyName) != null)
				{
					copyName = lang.get("library.menu.duplicate.name", original.getName()) + " " + i;
					i++;
				}
				
				copy.setName(copyName);				
				
				if(original.getEventSnippetID() != -1)
				{
					duplicate((AbstractResource) Game.getGame().getSnippetList().get(original.getEventSnippetID()), copy.getID());
				}

				// Copies the scene's data and header files to the new ID's locations, then
				// rewrites the header's id, name and eventsnippetid attributes so the copy loads
				// as its own scene. I/O failures are only logged.
				try
				{
					String prefix = Locations.getCurrentGameLocation();
					File newLoc = new File(prefix + Locations.getSceneDataLocation(copy.getID()));
					FileUtils.copyFile(new File(prefix + Locations.getSceneDataLocation(original.getID())), newLoc);	
					newLoc = new File(prefix + Locations.getSceneHeaderLocation(copy.getID()));
					FileUtils.copyFile(new File(prefix + Locations.getSceneHeaderLocation(original.getID())), newLoc);	

					Document doc = FileHelper.readXMLFromFile(newLoc);
					Element el = doc.getDocumentElement();
					el.setAttribute("id", String.valueOf(copy.getID()));
					el.setAttribute("name", copy.getName());
					el.setAttribute("eventsnippetid", String.valueOf(copy.getEventSnippetID()));
					FileHelper.writeXMLToFile(doc, newLoc);
				}
				catch(IOException ex)
				{
					log.error(ex.getMessage(), ex);
				}

				Game.getGame().getSceneMap().put(copy.getID(), copy);

				if(getCurrentFolder() != null)
				{
					moveResource(copy, getCurrentFolder());
				}						

				SW.get().getApp().getGameCenter().refreshPage(copy);
				SW.get().getApp().getGameCenter().refreshCounts();

				CreateEvent evt = new CreateEvent(copy);
				SW.get().getWorkspace().broadcastEvent(evt);					
			}

			else if(duplicating)
			{
				duplicate(r, -1);
			}

			else if(exporting)
			{
				// Export writes r as a png to the chosen file or to loc, adding .png if needed and
				// deleting any existing file first. A cancelled file chooser ends the export.
				File file;

				if(loc == null)
				{
					file = UI.showSaveFileChooser(r.getName() + ".png");
				}
				else
				{
					file = new File(loc);
				}

				if(file != null)
				{
					file = FileHelper.ensureFileEndsWith(file, ".png");
					file.delete();
					ResourceImporter.exportResource(r, file);		
					
					if(loc == null)
					{
						MessageDialog.showGenericDialog(
								lang.get("share.finish.title"),
								lang.get("export.finish.msg", r.getName(), file.getName())
						);
					}
					else
					{
						MessageDialog.showGenericDialog(
								lang.get("export.library.finish.title"),
								lang.get("export.library.finish.msg", r.getName())
						);
					}
					
					// When the export-popup preference is on, the exported file is shown selected
					// in the system file browser.
					if(Session.instance().fetchBool(Session.PREFS_EXPORT_POPUP))
					{
						FileHelper.revealInExplorer(file.getAbsolutePath(), FileHelper.RevealAction.SELECT);
					}	
				}
			}

			else if(r instanceof IActorType)
			{
				shareActor((IActorType) r, false);
			}

			else if(r instanceof Pack)
			{
				sharePack((Pack) r, false);
			}

			else if(r instanceof ISnippet)
			{
				shareSnippet((ISnippet) r, false);
			}

			else
			{
				shareGeneric(r, false);
			}	
		}
	}	

	public void export()
	{
		export(getSelectedValue());
	}

	/**
	 * Adds the selected snippet to the pre-shipped library as a png under the chosen category's
	 * Actor or Scene folder, after a save. Folder names starting with a dot or ending in .txt are
	 * not offered as categories.
	 */
	public void addToLibrary()
	{
		if(UI.showYesNoPrompt(
				lang.get("globals.asksavegame"),
				lang.get("globals.confirmaddtolib"),
				lang.get("globals.confirmaddtolib.agree"), 
				lang.get("globals.confirmaddtolib.disagree")
		) == UI.Choice.YES)
		{
			ISnippet s = (ISnippet) getSelectedValue();

			String type = "Actor";

			if(s.isScene())
			{
				type = "Scene";
			}

			List<String> categories = new ArrayList<String>();
			for(File f : FileHelper.listDirs(new File(Locations.getPreShippedLibraryLocation())))
			{
				if(!f.getName().startsWith(".") && !f.getName().endsWith(".txt"))
				{
					categories.add(f.getName());
				}
			}

			String[] categoriesArr = categories.toArray(new String[categories.size()]);

			String category = (String) JOptionPane.showInputDialog(
					SW.get(), 
					lang.get("library.global.addsnippet.category"), 
					lang.get("library.global.addsnippet.category"),
					JOptionPane.QUESTION_MESSAGE, 
					null, 
					categoriesArr, 
					categoriesArr.length > 0 ? categoriesArr[0] : null
			);

			// A null category means the dialog was cancelled, so nothing is saved.
			if(category == null)
			{
				return;
			}

			// For example category Motion and an actor snippet Jump give
			// library/Motion/Actor/Jump.png; an existing file is only replaced after the user
			// agrees.
			String loc = Locations.getPreShippedLibraryLocation() + "/" + category + "/" + type + "/" + s.getName() + ".png";

			if(new File(loc).exists())
			{
				if(UI.showYesNoPrompt(
						lang.get("library.global.addsnippet.warn"),
						lang.get("library.global.addsnippet.warn.i", s.getName()),
						lang.get("library.global.addsnippet.replace"), 
						lang.get("library.global.addsnippet.noreplace")
				) != UI.Choice.YES)
				{
					return;
				}
			}
			
			// Reuses the export path with a fixed loc, so callWhenDone writes there and shows the
			// library-finished message.
			SW.get().getApp().saveGame(new MyCallback(SW.get().getApp(), getSelectedValue(), true, false, loc));
		}
	}

	/**
	 * With autosave the game is saved and exported at once; otherwise the user must agree to save,
	 * and declining cancels the export.
	 */
	public void export(AbstractResource r)
	{
		if(Session.instance().fetchBool(Session.PREFS_AUTOSAVE))
		{
			SW.get().getApp().saveGame(new MyCallback(SW.get().getApp(), r, true, false, null));
			return;
		}

		if(UI.showYesNoPrompt(
				lang.get("globals.asksavegame"),
				lang.get("globals.confirmexport.resource"),
				lang.get("globals.confirmexport.save"), 
				lang.get("globals.confirmexport.nosave")
		) == UI.Choice.YES)
		{
			SW.get().getApp().saveGame(new MyCallback(SW.get().getApp(), r, true, false, null));
		}	
	}

	public void share()
	{
		share(getSelectedValue());
	}

	/**
	 * Same save rule as export, but both flags false makes callWhenDone share r by kind.
	 */
	public void share(final AbstractResource r)
	{
		if(Session.instance().fetchBool(Session.PREFS_AUTOSAVE))
		{
			SW.get().getApp().saveGame(new MyCallback(SW.get().getApp(), r, false, false, null));
			return;
		}

		if(UI.showYesNoPrompt(
				lang.get("globals.asksavegame"),
				lang.get("globals.confirmshare.resource"),
				lang.get("globals.confirmshare.agree"), 
				lang.get("globals.confirmshare.disagree")
		) == UI.Choice.YES)
		{
			SW.get().getApp().saveGame(new MyCallback(SW.get().getApp(), r, false, false, null));
		}		
	}

	/**
	 * With transferringFile the share task runs on the calling thread and its files are returned;
	 * otherwise it is queued on the task manager and null is returned. A snippet is shared with no
	 * dependencies.
	 */
	public static List<File> shareSnippet(ISnippet snippet, boolean transferringFile)
	{
		AbstractResource[] depends = new AbstractResource[0];

		if(transferringFile)
		{
			CompositeShareTask t = new CompositeShareTask(snippet, depends, new AbstractResource[0], transferringFile);
			t.doInBackground();
			return t.getFilesToTransfer();
		}
		else
		{
			SW.get().getApp().getTaskManager().run(new CompositeShareTask(snippet, depends, new AbstractResource[0], transferringFile));
		}

		return null;
	}

	/**
	 * Resources are collected in two passes so non-actor resources come before actors in the
	 * dependency array. Snippets used by the pack's actors and the pack's own snippets are merged
	 * with duplicates removed.
	 */
	public static List<File> sharePack(Pack pack, boolean transferringFile)
	{		
		ArrayList<AbstractResource> depends = new ArrayList<AbstractResource>();
		ArrayList<AbstractResource> snippetDepends = new ArrayList<AbstractResource>();

		for(int ID : pack.getResourceList())
		{			
			AbstractResource resource = Game.getGame().getResource(ID);

			if(resource instanceof IActorType)
			{
				continue;
			}

			depends.add(resource);
		}

		for(int ID : pack.getResourceList())
		{			
			AbstractResource resource = Game.getGame().getResource(ID);

			if(!(resource instanceof IActorType))
			{
				continue;
			}

			depends.add(resource);
			IActorType actor = (IActorType) resource;

			for(SnippetInstance inst : actor.getSnippets().values())
			{
				ISnippet theSnippet = inst.getSnippet();

				if(!snippetDepends.contains(theSnippet))
				{
					snippetDepends.add(theSnippet);
				}
			}
		}

		for(int ID : pack.getSnippetList())
		{
			ISnippet theSnippet = Game.getGame().getSnippetList().get(ID);

			if(!snippetDepends.contains(theSnippet))
			{
				snippetDepends.add(theSnippet);
			}
		}

		if(transferringFile)
		{
			CompositeShareTask t = new CompositeShareTask(pack, depends.toArray(new AbstractResource[depends.size()]), snippetDepends.toArray(new AbstractResource[snippetDepends.size()]), transferringFile);
			t.doInBackground();
			return t.getFilesToTransfer();
		}
		else
		{
			SW.get().getApp().getTaskManager().run(new CompositeShareTask(pack, depends.toArray(new AbstractResource[depends.size()]), snippetDepends.toArray(new AbstractResource[snippetDepends.size()]), transferringFile));
		}

		return null;
	}

	/**
	 * The dependency array holds one snippet per instance attached to the actor, so a snippet
	 * attached twice appears twice.
	 */
	public static List<File> shareActor(IActorType actor, boolean transferringFile)
	{
		AbstractResource[] depends = new AbstractResource[actor.getSnippets().size()];

		int counter = 0;

		for(SnippetInstance inst : actor.getSnippets().values())
		{
			depends[counter] = inst.getSnippet();
			counter++;
		}

		if(transferringFile)
		{
			CompositeShareTask t = new CompositeShareTask(actor, depends, new AbstractResource[0], transferringFile);
			t.doInBackground();
			return t.getFilesToTransfer();
		}
		else
		{
			SW.get().getApp().getTaskManager().run(new CompositeShareTask(actor, depends, new AbstractResource[0], transferringFile));
		}

		return null;
	}

	/**
	 * Shares a single resource with a plain ShareTask; like the others, it returns the file only
	 * when run synchronously for transfer.
	 */
	public static File shareGeneric(final AbstractResource r, boolean transferringFile)
	{
		if(transferringFile)
		{
			ShareTask t = new ShareTask(r, false, null, null, null, -1, false, transferringFile);
			t.doInBackground();
			return t.getFileToTransfer();
		}		
		else
		{
			SW.get().getApp().getTaskManager().run(new ShareTask(r, false, null, null, null, -1, false, transferringFile));
		}

		return null;
	}

	/**
	 * Empty on this class; actionPerformed calls it for the mark-default command.
	 */
	public void markDefault()
	{
	}

	/**
	 * Enables the selection actions; folder creation stays root-only, and export is enabled except
	 * on scene pages or when a folder is selected.
	 */
	public void somethingSelected()
	{
		edit.setEnabled(true);			
		rename.setEnabled(true);
		create.setEnabled(true);		
		delete.setEnabled(true);	
		createFolder.setEnabled(getCurrentFolder() == null);

		if(markDefault != null)
		{
			markDefault.setEnabled(true);
		}

		if(export != null && !(this instanceof ScenePage))
		{
			export.setEnabled(true);

			AbstractResource r = getSelectedValue();			

			if(r instanceof Folder)
			{
				export.setEnabled(false);
			}
		}
	}

	/**
	 * Leaves create and create-folder as they were, since they do not need a selection.
	 */
	public void nothingSelected()
	{
		edit.setEnabled(false);			
		rename.setEnabled(false);
		delete.setEnabled(false);
		
		if(markDefault != null)
		{
			markDefault.setEnabled(false);
		}

		if(export != null)
		{
			export.setEnabled(false);
		}
	}

	/**
	 * Selecting row 0 fires valueChanged, which updates the buttons; an empty or unbuilt list
	 * disables the selection actions directly.
	 */
	public void selectFirst()
	{
		if(list != null && list.getModel().getSize() > 0)
		{
			list.setSelectedIndex(0);  
		}

		else
		{
			nothingSelected();
		}
	}

	/**
	 * A null name returns to the root. Otherwise the first folder of this type with that exact
	 * name is opened, unless it is already the current one; an unknown name changes nothing.
	 */
	public void selectFolderByName(String name)
	{
		if(name == null)
		{
			refreshFolder(null);
			return;
		}

		for(Folder f : getFolders().values())
		{
			if(f.getName().equals(name))
			{
				if(currentFolder != f)
				{
					pickedItem(f);	
					return;
				}
			}				
		}
	}

	public void refreshCounts()
	{
	}

	/**
	 * Subclass hook for an image dropped onto the page, with its XML description and animation
	 * flag.
	 */
	public abstract void dropImage(BufferedImage image, Element root, boolean isAnimated);

	/**
	 * Subclass hook for a plain dropped image to be stored under name, replacing an existing one
	 * if overwrite is set.
	 */
	public abstract void dropPlainImage(BufferedImage image,String name,boolean overwrite);

	public AbstractList<T> getList()
	{
		return list;
	}

	/**
	 * Library choosers list png files; such an entry maps to the game snippet named by the file's
	 * base name, so Jump.png gives the snippet Jump or null if none exists. Other values are cast
	 * to AbstractResource.
	 */
	public AbstractResource getSelectedValue()
	{
		if (list.getSelectedValue() instanceof File)
		{
			return Game.getGame().getSnippetWithName(FilenameUtils.getBaseName(((File) list.getSelectedValue()).getName()));
		}
		return (AbstractResource) list.getSelectedValue();
	}

	@SuppressWarnings("unchecked")
	public AbstractListModel<T> getListModel()
	{
		return (AbstractListModel<T>) listModel;
	}

	/**
	 * The All item returns to the root; any other item is matched to a folder of this type by its
	 * display text.
	 */
	public void sourceListItemSelected(SourceListItem item)
	{
		if (item == allItem)
		{
			refreshFolder(null);
		}
		else if (item != null)
		{
			selectFolderByName(item.getText());
		}
	}

	public void sourceListItemClicked(SourceListItem item, SourceListClickListener.Button button, int clickCount) { }

	public void sourceListCategoryClicked(SourceListCategory category, SourceListClickListener.Button button, int clickCount) { }

	/**
	 * True only in chooser mode while the All item, the first item of the top category, is
	 * selected.
	 */
	public boolean selectedAll()
	{
		return sourceList != null && sourceList.getSelectedItem() == topCategory.getItems().get(0);
	}
}
