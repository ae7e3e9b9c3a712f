/*
 * Shows a dialog listing the extensions each configured repository offers, and lets the user
 * install or update them together with their dependencies. Rows are kept in a container sorted by
 * string keys, with one header per repository and extension type. The dialog listens to the
 * repository manager and patches or rebuilds the list as those lists change. Each row compares the
 * repository's latest version for this build with the installed one to choose its button state. An
 * install or update first resolves the full dependency set and asks for confirmation. It then
 * downloads and unzips each item, and reloads the extension managers once the last one finishes.
 */
package callera.sw.ext.net;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import misc.Version;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.App;
import callera.sw.app.ExtensionManager;
import callera.sw.editors.game.advanced.EngineExtension;
import callera.sw.editors.game.advanced.EngineExtensionManager;
import callera.sw.ext.ExtensionDependency;
import callera.sw.ext.ExtensionDependencyManager;
import callera.sw.ext.ExtensionManifest;
import callera.sw.ext.ExtensionWrapper;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.NotifierHashMap;
import callera.sw.util.ProgressBar;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.dg.CalleraDialog;

@SuppressWarnings(value = { "serial", "unchecked"})
public final class ExtensionRepositoryBrowser extends CalleraDialog implements ExtensionRepositoryManager.ExtensionListListener
{
	private static final LanguagePack lang = LanguagePack.get();
	private static final Logger log = Logger.getLogger(ExtensionRepositoryBrowser.class);

	private final ExtensionRepositoryManager repoManager;
	private final ExtensionDependencyManager depManager;
	
	private static final int WIDTH = 800;
	private static final int HEIGHT = 440;
	
	// Holds headers, rows and trailing keyless components, keyed by strings of the form url::type
	// for headers and url::type::id for rows.
	private SortedBoxContainer<String> list;
	private JScrollPane scroller;

	// Maps each listed extension to its row, so list events and update-all can find rows; initData
	// clears it together with the list.
	private Map<NetExtension, Row> rows;
	
	// When set, only rows in UPDATE state are shown and the add-repository row is left out; hidden
	// rows are still built and kept in rows.
	private boolean updatesOnly;
	
	public ExtensionRepositoryBrowser(boolean updatesOnly)
	{
		super(SW.get(), lang.get("extensions.repo"), WIDTH, Util.isLinux() ? (HEIGHT+20) : HEIGHT, false);
		repoManager = SW.get().getExtensionRepositoryManager();
		depManager = SW.get().getExtensionDependencyManager();
		setBackground(Theme.EDITOR_BG_COLOR);
		this.updatesOnly = updatesOnly;
		
		// Registers this dialog as a list listener and asks every repository to refresh its info;
		// the listener callbacks are queued with invokeLater, so they touch list and rows only
		// once the event thread reaches them.
		reloadRepositories();
		
		add(createContentPanel(), BorderLayout.CENTER);
		// initData needs the list and rows map that createContentPanel creates, so it must run
		// after it.
		initData();
		
		makeResizable();
		
		setVisible(true);
	}
	
	private void initData()
	{
		//ensure fresh state.
		list.removeAll();
		// The key set is cleared directly because removeAll drops components but not the keys
		// has() checks; stale keys would stop headers from being added again.
		list.set.clear();
		rows.clear();
		
		// With repositories disabled, only the warning panel is shown and no rows are built.
		if(!Session.instance().extensionRepositoriesEnabled())
		{
			list.add(new ExtensionRepositoryWarning());
			return;
		}
		
		Map<String, ExtensionRepository> repos = repoManager.getRepositories();
		for(Map.Entry<String, ExtensionRepository> entry : repos.entrySet())
		{
			ExtensionRepository repo = entry.getValue();
			
			NetExtension[] exts = new NetExtension[0];
			// toArray with a zero-length array yields a right-sized copy, so adding rows does not
			// iterate the repository's live map.
			for(NetExtension ext : repo.getExtensions(ExtensionType.TOOLSET).values().toArray(exts))
			{
				addExtension(ext);
			}
			
			for(NetExtension ext : repo.getExtensions(ExtensionType.ENGINE).values().toArray(exts))
			{
				addExtension(ext);
			}
		}
		
		// Both trailing components carry no key, and insert stops at the first keyless component,
		// so they stay below every keyed entry.
		if(!updatesOnly)
		{
			list.add(new AddRepositoryRow());
		}
		list.add(Box.createVerticalGlue());
		list.revalidate();
		list.repaint();
	}
	
	// Used by initData and by VALUE_ADDED events; JAVA_LIBRARY extensions are never listed.
	public void addExtension(NetExtension ext) 
	{
		if(ext.cat == ExtensionManifest.ExtensionCategory.JAVA_LIBRARY)
		{
			return;
		}
		
		ExtensionRepository repo = repoManager.getRepositories().get(ext.repository);
		
		Row r = new Row(ext, repo);
		
		// A row that is not an update is still created and stored, so its state stays available to
		// updateAllInstalledExtensions.
		if(updatesOnly && r.state != DownloadState.UPDATE)
		{
			r.setVisible(false);
		}

		// A header key sorts just before its own rows, because a string precedes any longer string
		// it is a prefix of, e.g. "u::A" before "u::A::x".
		String headerOrder = repo.url + "::" + ext.type.toString();
		if(!list.has(headerOrder))
		{
			Header h = new Header(repo.url + " - " + ext.type.toString() + " extensions");
			list.insert(h, headerOrder);
		}
		
		rows.put(ext, r);
		list.insert(r, repo.url + "::" + ext.type.toString() + "::" + ext.id);
		list.revalidate();
		list.repaint();
	}

	// Undoes addExtension for VALUE_REMOVED events, dropping the header as well once its group is
	// empty.
	public void removeExtension(NetExtension ext) 
	{
		if(ext.cat == ExtensionManifest.ExtensionCategory.JAVA_LIBRARY)
		{
			return;
		}
		
		Row r = rows.remove(ext);
		list.removeInserted(r);
		
		ExtensionRepository repo = repoManager.getRepositories().get(ext.repository);
		
		// The header for this repository and type is removed only when the repository has no
		// extensions of that type left.
		if(repo.getExtensions(ext.type).isEmpty())
		{
			list.removeInserted(repo.url + "::" + ext.type.toString());
		}
		
		list.revalidate();
		list.repaint();
	}
	
	private final Icon installIcon = Loader.loadIcon("res/ext/install.png");
	private final Icon updateIcon = Loader.loadIcon("res/ext/update.png");
	private final Icon defaultIcon = Loader.loadIcon("res/ext/default.png");
	private final Icon websiteIcon = Loader.loadIcon("res/ext/website.png");
	
	// Clicking anywhere on it enables repositories, saves the preference, reloads the repositories
	// and rebuilds the list.
	private final class ExtensionRepositoryWarning extends JPanel
	{
		public ExtensionRepositoryWarning()
		{
			super(new BorderLayout());
			String line1 = "Extensions installed from third-party sources are not maintained or overseen by Examplesoft.";
			String line2 = "Install extensions only from sources you trust. Click here to enable this feature.";
			JLabel label = new JLabel(
							new HTML(
								new HTML("Warning").hugeFont().bold().divStyle("") + "<br>" + 
								new HTML(
										new HTML(line1).biggerFont().bold().divStyle("") + "<br>" +
										new HTML(line2).biggerFont().bold()
									 ).toString()
								).center().wrap()
							);
			label.setForeground(Theme.TEXT_COLOR);
			label.setBorder(new EmptyBorder(5, 0,5,0));
			label.setHorizontalAlignment(SwingConstants.CENTER);
			add(label, BorderLayout.CENTER);
			
			setBackground(Theme.EDITOR_BG_COLOR.darker());
			
			addMouseListener(new MouseAdapter()
					{
						public void mousePressed(MouseEvent e)
						{
							Session.instance().put(Session.PREFS_REPOSITORIES_ENABLED, true);
							Session.instance().save();
							repoManager.loadRepositories();
							initData();
						}
					});
		}
	}
	
	private final class Header extends JPanel
	{
		public Header(String labelText)
		{
			super(new BorderLayout());
			
			JLabel label = new JLabel(HTML.wrap(""+ new HTML(labelText).biggerFont().bold()));
			label.setForeground(Theme.TEXT_COLOR);
			label.setBorder(new EmptyBorder(5, 0,5,0));
			label.setHorizontalAlignment(SwingConstants.CENTER);
			add(label, BorderLayout.CENTER);
			
			setBackground(Theme.EDITOR_BG_COLOR.darker());
			
			// Caps the height at the preferred height so the vertical BoxLayout does not stretch
			// the header into spare space; width stays unbounded.
			setMaximumSize(new Dimension(Integer.MAX_VALUE, getPreferredSize().height));
		}
	}
	
	private final class AddRepositoryRow extends JPanel
	{
		public AddRepositoryRow()
		{
			super(new BorderLayout());
			
			JLabel label = new JLabel(HTML.wrap(""+ new HTML("[ Click to add repository ]").biggerFont().bold()));
			label.setForeground(Theme.TEXT_COLOR);
			label.setBorder(new EmptyBorder(5, 0,5,0));
			label.setHorizontalAlignment(SwingConstants.CENTER);
			add(label, BorderLayout.CENTER);
			
			setBackground(Theme.EDITOR_BG_COLOR.darker());
			
			setMaximumSize(new Dimension(Integer.MAX_VALUE, getPreferredSize().height));

			
			addMouseListener(new MouseAdapter()
			{
				public void mousePressed(MouseEvent e)
				{
					// Opens the add-repository dialog, then re-registers and refreshes all
					// repositories.
					new AddRepositoryDialog();
					reloadRepositories();
				}
			});
		}
	}
	
	// DOWNLOAD when not installed, UPDATE when the repository has a newer version for this build,
	// DISABLED when the installed one is current or newer.
	enum DownloadState
	{
		DOWNLOAD, UPDATE, DISABLED
	}
	
	private final class Row extends JPanel
	{
		private JLabel icon;
		private JLabel desc;
		private Button download;
		
		/**
		 * Public so downloadExtensions can show and advance progress for this row's extension.
		 */
		public ProgressBar bar;
	
		/**
		 * Set by refresh and read by addExtension and updateAllInstalledExtensions.
		 */
		public DownloadState state;
		public NetExtension ext;
		public ExtensionRepository repo;
		
		public Row(NetExtension ext, ExtensionRepository repo)
		{
			super(new BorderLayout());
			
			this.ext = ext;
			this.repo = repo;
			
			icon = new JLabel();
			icon.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
			
			desc = new JLabel();
			desc.setForeground(Theme.TEXT_COLOR);
			
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.EDITOR_BG_COLOR.brighter()), BorderFactory.createEmptyBorder(8, 8, 8, 8)));
			
			JPanel wrapper = new JPanel(new GridBagLayout());
			wrapper.setOpaque(false);
			
			JPanel progress = new JPanel();
			progress.setOpaque(false);
			bar = new ProgressBar();
			progress.add(bar);			
			
			wrapper.add(progress, new GridBagConstraints());

			JPanel buttons = new JPanel();
			buttons.setOpaque(false);
			wrapper.add(buttons, new GridBagConstraints());
			
			// Starts with an empty label; refresh sets the real icon, text and enabled flag
			// through setDownloadState.
			download = new Button(installIcon, "");
			download.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					downloadExtension(repo, ext);
				}
			});
			
			Button website = new Button(websiteIcon, lang.get("globals.website"));
			website.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt)
				{
					App.showWebpage(ext.website);
				}
			});
			
			buttons.add(website.getWrapper());
			buttons.add(Box.createHorizontalStrut(4));
			buttons.add(download.getWrapper());
			
			setBackground(Theme.EDITOR_BG_COLOR);
			
			// Caps row height at 60 so rows keep a fixed height in the vertical box.
			setMaximumSize(new Dimension(getMaximumSize().width, 60));

			add(icon, BorderLayout.WEST);
			add(desc, BorderLayout.CENTER);
			add(wrapper, BorderLayout.EAST);
			
			refresh();
		}
		
		/**
		 * Recomputes the state from the installed version: engine extensions are looked up by id
		 * in the engine manager, all others in the extension manager. Example: repository latest
		 * 2.0 and installed 1.5 gives UPDATE; installed 2.0 gives DISABLED; nothing installed
		 * gives DOWNLOAD.
		 */
		public void refresh()
		{
			icon.setIcon(ext.icon);
			desc.setText(HTML.wrap(new HTML(ext.name).hugeFont().bold().toString() + new HTML(" (" + ext.author + ")").bigFont().italic().toString() + "<br>" + ext.description));
			bar.setVisible(false);
			
			Version latest = repo.getLatestVersionForThisBuild(ext);
			Version current = null;
			if (ext.type == ExtensionType.ENGINE)
			{
				EngineExtension installed = SW.get().getEngineExtensionManager().getExtensions().get(ext.id);
				if (installed != null)
				{
					current = installed.getVersion();
				}
			}
			else
			{
				ExtensionWrapper installed = SW.get().getExtensionManager().getExtensions().get(ext.id);
				if (installed != null)
				{
					current = installed.getManifest().version;
				}
			}

			
			if(current == null)
			{
				state = DownloadState.DOWNLOAD;
			}
			else if(latest.compareTo(current) > 0)
			{
				state = DownloadState.UPDATE;
			}
			else
			{
				state = DownloadState.DISABLED;
			}
			
			setDownloadState(download, state);
			
			// This only hides; refresh never makes a hidden row visible again.
			if(updatesOnly && state != DownloadState.UPDATE)
			{
				setVisible(false);
			}
			
			revalidate();
			repaint();
		}
	}
	
	private final class Button extends JButton
	{
		public Button(Icon icon, String text)
		{			
			setForeground(Theme.TEXT_COLOR);
			setBackground(Theme.EDITOR_BG_COLOR.darker());
			setBorder(new EmptyBorder(4,4,4,4));
			setOpaque(false);
			setContentAreaFilled(false);
			setBorderPainted(false);
			setFocusPainted(false);
            setIcon(icon);
            setText(text);
            setVerticalTextPosition(SwingConstants.BOTTOM);
            setHorizontalTextPosition(SwingConstants.CENTER);   
		}
		
		/**
		 * Builds a new bordered panel around the button on each call; the hover listener goes on
		 * both, so the highlight follows the pointer over either one.
		 */
		public JPanel getWrapper()
		{
			JPanel p = new JPanel(new BorderLayout());
			p.setBackground(Theme.EDITOR_BG_COLOR.darker());
			p.setBorder(new LineBorder(Theme.LIGHT_BG_COLOR, 1));
			p.add(this);
			
			MouseAdapter hoverAdapter = new MouseAdapter()
			{
				public void mouseEntered(MouseEvent e)
				{
					// A disabled button keeps the idle look when hovered.
					if(!isEnabled())
					{
						return;
					}
					
					p.setBackground(Theme.LIGHT_BG_COLOR);
					p.setBorder(new LineBorder(Color.LIGHT_GRAY, 1));
					p.repaint();
				}
				
				public void mouseExited(MouseEvent e)
				{
					if(!isEnabled())
					{
						return;
					}
					
					p.setBackground(Theme.EDITOR_BG_COLOR.darker());
					p.setBorder(new LineBorder(Theme.LIGHT_BG_COLOR, 1));
					p.repaint();
				}
			};
			
			addMouseListener(hoverAdapter);
			p.addMouseListener(hoverAdapter);
			
			// Fixes the tile at 55 by 55 pixels whatever the label length.
			p.setPreferredSize(new Dimension(55, 55));
			
			return p;
		}
	}
	
	// Orders its components by a key stored as a client property, and mirrors the keys in a set so
	// has() need not scan. Its methods reach the components through the dialog's list field, which
	// createContentPanel sets to this container.
	private final class SortedBoxContainer<T> extends JPanel
	{
		private final String COMPARED_PROP = "SortedBoxContainer.comparedProperty";
		
		private Comparator<T> comparator;
		private Set<T> set;
		
		public SortedBoxContainer(int axis)
		{
			super();
			setLayout(new BoxLayout(this, axis));
			set = new HashSet<T>();
		}
		
		public void removeInserted(JComponent comp)
		{
			list.remove(comp);
			// Drops the component's key so has() reports it gone.
			set.remove(comp.getClientProperty(COMPARED_PROP));
		}
		
		/**
		 * Removes the component carrying the given key, found by a linear scan; keys not in the
		 * set are ignored.
		 */
		public void removeInserted(T prop)
		{
			if(set.contains(prop))
			{
				int i = 0;
				for(Component c : list.getComponents())
				{
					JComponent jc = (JComponent)c;
					if(prop.equals(jc.getClientProperty(COMPARED_PROP)))
					{
						break;
					}
					i++;
				}
				
				list.remove(i);
				set.remove(prop);
			}
		}
		
		public void setComparator(Comparator<T> comparator)
		{
			this.comparator = comparator;
		}
		
		/**
		 * Inserts before the first component whose key is greater than the new key, or before the
		 * first keyless one. Example: with keys "u::A" and "u::B", the reversed comparator gives
		 * compare("u::A::x","u::A") < 0, so the scan continues, then compare("u::A::x","u::B") >
		 * 0, so it stops and the new entry lands between them.
		 */
		public void insert(JComponent newComp, T newProp)
		{
			newComp.putClientProperty(COMPARED_PROP, newProp);
			
			int i = 0;
			for(Component c : list.getComponents())
			{
				JComponent jc = (JComponent)c;
				T prop = (T)jc.getClientProperty(COMPARED_PROP);
				if(prop == null || comparator.compare(newProp, prop) > 0)
				{
					break;
				}
				
				i++;
			}
			
			list.add(newComp, i);
			set.add(newProp);
		}
		
		public boolean has(T prop)
		{
			return set.contains(prop);
		}
	}

	// Maps a state to the button's icon, label and enabled flag; only DISABLED turns the button
	// off.
	private void setDownloadState(Button button, DownloadState state)
	{
		switch(state)
		{
			case DOWNLOAD:
				button.setIcon(installIcon);
	            button.setText(lang.get("globals.install"));
	            button.setEnabled(true);
				break;
			case UPDATE:
				button.setIcon(updateIcon);
	            button.setText(lang.get("globals.forge.update"));
	            button.setEnabled(true);
				break;
			case DISABLED:
				button.setIcon(defaultIcon);
	            button.setText(lang.get("globals.installed"));
	            button.setEnabled(false);
	            break;
		}
	}

	// Collects the dependency sets of every row in UPDATE state, merged per repository, then asks
	// for confirmation once and downloads everything.
	public void updateAllInstalledExtensions()
	{
		Map<ExtensionRepository, ExtensionDependencyManager.DependencySet> setMap = new HashMap<>();
		List<Pair<ExtensionRepository, ExtensionDependencyManager.DependencySet>> downloadSets = new ArrayList<>();
		
		for(Row r : rows.values())
		{
			if(r.state == DownloadState.UPDATE)
			{
				// Sets are grouped by repository because each download set is fetched from a
				// single repository.
				if (!setMap.containsKey(r.repo))
				{
					setMap.put(r.repo, new ExtensionDependencyManager.DependencySet());
				}
				
				ExtensionDependencyManager.DependencySet deps = setMap.get(r.repo);
				
				ExtensionDependencyManager.DependencySet toAdd = getDepsForDownload(r.repo, r.ext);

				if (toAdd != null)
				{
					deps.addAll(toAdd);
				}
				else
				{
					// The first row that cannot be resolved aborts the whole run before anything
					// is downloaded.
					MessageDialog.showErrorDialog("Couldn't update all extensions automatically.", "Try updating each extension individually.");
					return;
				}
			}
		}
		
		for (Map.Entry<ExtensionRepository, ExtensionDependencyManager.DependencySet> entry : setMap.entrySet())
		{
			downloadSets.add(new ImmutablePair<>(entry.getKey(), entry.getValue()));
		}

		ExtensionUpdateDialog dg = new ExtensionUpdateDialog(downloadSets);

		if(dg.getResult() == UI.Choice.YES)
		{
			downloadExtensions(downloadSets);
		}
	}
	
	@Override
	public JComponent createContentPanel()
	{
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBackground(Theme.LIGHT_BG_COLOR);
        
        // Replaces any previous container, so initData and the list callbacks always work on this
        // instance.
        list = new SortedBoxContainer<>(BoxLayout.Y_AXIS);
        list.setBackground(Theme.EDITOR_BG_COLOR);
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        // entries are kept in descending order
        list.setComparator(Comparator.reverseOrder());
        
        scroller = UI.createScrollPane(list);
        panel.add(scroller, BorderLayout.CENTER);

        // Created here rather than in the constructor so it exists before initData runs.
        rows = new HashMap<>();

        return(panel);
	}
	
	@Override
	public JPanel createButtonPanel()
	{
		JButton doneButton = new GroupButton(0);
		doneButton.setAction(new AbstractAction(lang.get("globals.done"))
		{
			public void actionPerformed(ActionEvent e)
			{
				close();
			}
		});
		
		JButton moreButton = new GroupButton(0);
		moreButton.setAction(new AbstractAction(lang.get("extensions.more"))
		{
			public void actionPerformed(ActionEvent e)
			{
				App.showWebpage("http://www.extension-market.example/developers/market/");
			}
		});

		JButton updateAllButton = new GroupButton(0);
		updateAllButton.setAction(new AbstractAction(lang.get("extensions.update.all"))
		{
			public void actionPerformed(ActionEvent e)
			{
				updateAllInstalledExtensions();
			}
		});
		
		// Order of the buttons in the bar: update all, more, done.
		JButton[] buttons = new JButton[] {updateAllButton, moreButton, doneButton};

		return(ButtonBarFactory.createButtonBar(this, buttons, 1));
	}
	
	@Override
	public void cancel()
	{
		close();
	}
	
	// Unregisters the listener so a hidden dialog stops receiving repository events; the dialog is
	// hidden, not disposed.
	private void close()
	{
		repoManager.removeExtensionListListener(this);
		setVisible(false);
	}
	
	private void reloadRepositories()
	{
		// Registers this dialog as listener again before refreshing each repository's info.
		repoManager.refreshExtensionListListener(this);
		for (ExtensionRepository repo : repoManager.getRepositories().values())
		{
			repo.updateRepositoryInfo();
		}
	}

    @Override
    public void mapChanged(NotifierHashMap.HashMapEvent<NetExtension> event)
    {
        SwingUtilities.invokeLater(() ->
        {
            switch (event.type)
            {
                case VALUE_ADDED:
                    addExtension(event.value);
                    break;
                case VALUE_REMOVED:
                    removeExtension(event.value);
                    break;
                // A whole-map change rebuilds the list from scratch instead of patching rows.
                case MAP_CHANGED:
                    initData();
                    break;
            }
        });
    }
    
    @Override
    public void extensionChanged(NetExtension ext)
    {
    	SwingUtilities.invokeLater(() ->
    	{
    		// Extensions without a row, such as JAVA_LIBRARY ones skipped by addExtension, are
    		// ignored.
    		Row r = rows.get(ext);
			if (r != null)
			{
				r.refresh();
			}
		});
	}

	// returns null if it can't be installed
	private ExtensionDependencyManager.DependencySet getDepsForDownload(ExtensionRepository repo, NetExtension ext)
	{
		Version latest = repo.getLatestVersionForThisBuild(ext);

		// Resolves the transitive dependencies of the latest version for this build against the
		// same repository.
		ExtensionDependencyManager.DependencySet dependencies = depManager.getDependenciesRecursive(ext.getVersion(latest).dependencies, repo);
		ExtensionDependencyManager.DependencySet toDownload = new ExtensionDependencyManager.DependencySet();
		
		boolean canInstall = true;
		
		// The extension itself is added as a dependency at its latest version, so it passes
		// through the same installed-version check as the rest.
		dependencies.add(new ExtensionDependency(ext.type.toExtensionDependencyType(), ext.id, latest));

		log.info("All dependencies: " + dependencies.getAllDependencies());
		
		for(ExtensionDependency dep : dependencies.getAllDependencies())
		{
			Version installed = null;
			switch(dep.type.toExtensionType())
			{
				case ENGINE:
					{
						EngineExtension ee = SW.get().getEngineExtensionManager().getExtensions().get(dep.id);
						if(ee != null)
						{
							installed = ee.getVersion();
						}
					}
					break;
				case TOOLSET:
					{
						ExtensionWrapper te = SW.get().getExtensionManager().getExtensions().get(dep.id);
						if(te != null)
						{
							installed = te.getManifest().version;
						}
					}
					break;
				default:
					break;
			}
			
			Version needed = dep.version;
			// Skips a dependency already installed at the needed version or newer. Example: needed
			// 1.2, installed 1.3 is skipped; installed 1.1 is resolved from the repository.
			if(installed != null && installed.compareTo(needed) >= 0)
			{
				continue;
			}
			else
			{
				NetExtension dext = repo.getExtension(dep);
				// A dependency the repository does not offer counts as none available.
				Version highestAvailable = dext == null ? Version.emptyVersion : repo.getLatestVersionForThisBuild(dext);
				if (highestAvailable.compareTo(needed) < 0)
				{
					// The first dependency whose highest available version is below the needed one
					// shows a warning and ends the loop, and the method returns null.
					MessageDialog.showWarningDialog("Can't retrieve needed extension dependency: " + dep, "Highest available is v" + highestAvailable);
					canInstall = false;
					break;
				}
				else
				{
					// Queues the highest available version rather than the exact needed one.
					toDownload.add(new ExtensionDependency(dep.type, dep.id, highestAvailable));
				}
			}
		}
		
		log.info("Need to download extensions: " + toDownload.getAllDependencies());
		
		if(canInstall)
		{
			return toDownload;
		}
		
		return null;
	}
	
	private void downloadExtension(ExtensionRepository repo, NetExtension ext)
	{
		// A null result means a warning was already shown, so nothing is downloaded.
		ExtensionDependencyManager.DependencySet toDownload = getDepsForDownload(repo, ext);

		if (toDownload != null)
		{
			List<Pair<ExtensionRepository, ExtensionDependencyManager.DependencySet>> downloadSets = Arrays.asList(
				new ImmutablePair<>(repo, toDownload)
			);

			ExtensionUpdateDialog dg = new ExtensionUpdateDialog(downloadSets);

			if(dg.getResult() == UI.Choice.YES)
			{
				downloadExtensions(downloadSets);
			}
		}
	}

	public void downloadExtensions(List<Pair<ExtensionRepository, ExtensionDependencyManager.DependencySet>> downloadSets)
	{
		// Records whether any toolset or engine item is in any set, so only the affected managers
		// are unloaded and reloaded.
		boolean updateToolset = false;
		boolean updateEngine = false;
		for (var downloadSet : downloadSets)
		{
			if (downloadSet.getRight().getAllDependencies()
				.stream()
				.anyMatch(dep -> dep.type == ExtensionDependency.Type.TOOLSET))
			{
				updateToolset = true;
			}

			if (downloadSet.getRight().getAllDependencies()
				.stream()
				.anyMatch(dep -> dep.type == ExtensionDependency.Type.ENGINE))
			{
				updateEngine = true;
			}
		}

		final boolean updateToolsetF = updateToolset;
		final boolean updateEngineF = updateEngine;

		ExtensionManager manager = SW.get().getExtensionManager();
		EngineExtensionManager engineManager = SW.get().getEngineExtensionManager();
		
		if (updateToolset)
		{
			// Toolset extensions are unloaded before any new files are unzipped over them.
			manager.unloadExtensions();
		}

		HashMap<String, Row> rowMap = new HashMap<>();

		// index rows by versionless identifier for direct lookup per dependency
		for (Row row : rows.values())
		{
			// Rows are keyed by a versionless identifier built from a dependency, so they match
			// download items whatever their version.
			ExtensionDependency asDep = new ExtensionDependency(row.ext.type.toExtensionDependencyType(),
				row.ext.id, Version.emptyVersion);
			rowMap.put(asDep.getVersionlessIdentifier(), row);
		}

		// Identifiers of every item across all sets; each completion removes its own, and the one
		// that empties the set triggers the final reload.
		HashSet<String> remainingExtensions = new HashSet<>();

		for (var downloadSet : downloadSets)
		{
			downloadSet.getRight().getAllDependencies().forEach((dep) ->
				{
					remainingExtensions.add(dep.getVersionlessIdentifier());
				});
		}

		for (var downloadSet : downloadSets)
		{
			var repo = downloadSet.getLeft();
			var dependencies = downloadSet.getRight();

			for (ExtensionDependency dep : dependencies.getAllDependencies())
			{
				if(dep.type.toExtensionType() == null)
				{
					continue;
				}

				boolean isToolset = dep.type == ExtensionDependency.Type.TOOLSET;

				// Each item is downloaded to a temporary zip named after the dependency; toolset
				// items unzip into the shared extensions directory, engine items into a directory
				// for their id.
				File downloadLoc = new File(Locations.getTemporaryDirectory(),dep.toString() + ".zip");
				File unzipLoc = isToolset
					? new File(Locations.getExtensionsLocation())
					: new File(Locations.getGameExtensionLocation(dep.id, false));
				unzipLoc.mkdirs();

				ProgressBar bar = null;

				// Progress is shown only for items that have a row in the list.
				if (rowMap.containsKey(dep.getVersionlessIdentifier()))
				{
					bar = rowMap.get(dep.getVersionlessIdentifier()).bar;
					bar.setVisible(true);
					bar.setValue(0);
					bar.setStringPainted(false);
				}

				repo.downloadExtension(dep.type.toExtensionType(), dep.id, dep.version, downloadLoc, new Runnable()
				{
					@Override
					public void run()
					{
						// Unzips, deletes the temporary zip and records the dependency as
						// installed before marking this item done.
						FileHelper.unzip(downloadLoc, unzipLoc);
						FileHelper.delete(downloadLoc);
						SW.get().getExtensionDependencyManager().add(dep);

						remainingExtensions.remove(dep.getVersionlessIdentifier());

						ProgressBar bar = null;

						if (rowMap.containsKey(dep.getVersionlessIdentifier()))
						{
							bar = rowMap.get(dep.getVersionlessIdentifier()).bar;
							bar.update(100.0);
						}

						if (remainingExtensions.isEmpty())
						{
							if (updateToolsetF)
							{
								//Refresh toolset extensions; new toolset code is now loaded
								manager.updateExtensionClassLoader();
								manager.loadExtensions();
							}
							if (updateEngineF)
							{
								engineManager.reload();
							}
							
							//Refresh list of installed extensions in the GameCenter
							if (SW.get().getApp().getGameCenter() != null)
							{
								SW.get().getApp().getGameCenter().getLibrary().refreshEditorExtensions();
							}

							// Every row recomputes its state, so installed or updated extensions
							// show their new button state.
							for (Row r : rows.values())
							{
								r.refresh();
							}
						}
					}
				}, bar);
			}
		}
	}
}
