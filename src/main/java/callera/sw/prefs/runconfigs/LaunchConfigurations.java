/*
 * Builds and keeps the tree of launch configurations: fixed "Test" and "Debug" folders, a
 * user-editable "Quick List" under the root, and a separate "Publish" folder whose export configs
 * are also exposed as public fields. While the tree grows, PathKeyRecorder gives each LaunchConfig
 * a dotted path key and indexes it in pathMap, skipping anything under the quick list. The quick
 * list is saved to and loaded from an XML file by path key, so loadDefault must run before
 * devicesAreReady or loadQuicklist, which look keys up in pathMap. QuickListTransfer limits tree
 * editing to copying items into the quick list and removing them from it.
 */
package callera.sw.prefs.runconfigs;

import com.polydes.common.io.XML;
import com.polydes.common.nodes.DefaultBranch;
import com.polydes.common.nodes.DefaultLeaf;
import com.polydes.common.nodes.HierarchyModel;
import com.polydes.common.nodes.HierarchyRepresentation;
import com.polydes.common.nodes.NodeCreator;
import com.polydes.common.nodes.NodeUtils;

import java.awt.MenuContainer;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.sw.SW;
import callera.sw.app.Platform;
import callera.sw.app.tasks.buildgame.GameBuilder;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.platform.XCode;

public class LaunchConfigurations extends HierarchyModel<DefaultLeaf, DefaultBranch>
{	
	private static final LanguagePack lang = LanguagePack.get();
	private static final Logger log = Logger.getLogger(LaunchConfigurations.class);
	
	/**
	 * Path key to config, filled only by PathKeyRecorder; it is null until loadDefault runs.
	 */
	private HashMap<String, LaunchConfig> pathMap;
	private DefaultBranch releaseConfigurations;
	private DefaultBranch debugConfigurations;
	private DefaultBranch quickList;
	/**
	 * First LaunchConfig found in the quick list by devicesAreReady; once set it is never
	 * replaced.
	 */
	private LaunchConfig defaultLaunchConfig;
	
	/**
	 * Built as a standalone branch, never added to the root, so the model's root holds only Test,
	 * Debug and Quick List.
	 */
	private DefaultBranch publishConfigurations;
	public LaunchConfig flashExport;
	
	public LaunchConfig html5Export;
	public LaunchConfig arcadeExport;
	public LaunchConfig chromeExport;
	public LaunchConfig windowsExport;
	public LaunchConfig linuxExport;
	public LaunchConfig macExport;
	public LaunchConfig macStoreExport;
	public LaunchConfig iosExport;
	public LaunchConfig androidExport;
	public LaunchConfig xcodeExport;
	
	public LaunchConfigurations()
	{
		// The root refuses drops, creation, removal and editing, so its top-level folders stay
		// fixed.
		super(new UnmodifiableBranch(""), DefaultLeaf.class, DefaultBranch.class);
		setNodeCreator(new QuickListTransfer());
	}
	
	public void loadDefault()
	{
		// Does nothing if folders already exist, so a second call cannot duplicate the tree or
		// rebuild pathMap.
		if(!getRootBranch().getItems().isEmpty())
			return;
		
		pathMap = new HashMap<>();
		// Registered before any folder is added so every default config gets its path key as it is
		// inserted.
		addRepresentation(new PathKeyRecorder());
		DefaultBranch root;
		
		// Building Configurations
		//----------------------------
		
		root = getRootBranch();
		
		releaseConfigurations = addFolder(root, "Test", false);
		debugConfigurations = addFolder(root, "Debug", false);
		publishConfigurations = new DefaultBranch("Publish");
		// Only this folder is modifiable; Test and Debug are UnmodifiableBranch instances.
		quickList = addFolder(root, "Quick List", true);
		
		root = releaseConfigurations;
		
		//flash
		
		DefaultBranch flash = addFolder(root, "Flash", false);
		loadDefault(flash, Platform.FLASH, true, rc_ -> new LaunchConfig.FlashLaunchConfig("Flash (Player)", rc_, false));
		loadDefault(flash, Platform.FLASH, true, rc_ -> new LaunchConfig.FlashLaunchConfig("Flash (Browser)", rc_, true));

		//HTML5
		loadDefault(root, Platform.HTML5, true, rc_ -> new LaunchConfig.HTML5LaunchConfig("HTML5", rc_));
		
		//iOS
		if(SW.get().getAppCapabilities().deviceManagerEnabled())
			loadDefault(root, Platform.IOS, false, rc_ -> new LaunchConfig.IOSDeviceLaunchConfig("iOS Device", rc_));
		else
			loadDefault(root, "iOS Device", Platform.IOS, false);
		
		if(SW.get().getAppCapabilities().deviceManagerEnabled())
		{
			// These two folders are added empty here and receive no configs from this method.
			addFolder(root, "Android Device", false);
			addFolder(root, "Android Emulator", false);
		}
		addFolder(root, "iOS Simulator", false);

		//Android
		loadDefault(root, "Android", Platform.ANDROID, false);

		//Windows
		loadDefault(root, "Windows", Platform.WINDOWS, false);

		//Linux
		loadDefault(root, "Linux", Platform.LINUX, false);

		//Mac
		loadDefault(root, "Mac", Platform.MAC, false);
		
		//Cppia
		loadDefault(root, "Cppia", Platform.CPPIA, false);
		

		/*
		 * DEBUG CONFIGURATIONS
		 */
		
		root = debugConfigurations;
		
		// iOS DEVICE
		if(SW.get().getAppCapabilities().deviceManagerEnabled()) //if device manager exists, use it
			loadDefault(root, Platform.IOS, true, rc_ -> new LaunchConfig.IOSDeviceLaunchConfig(lang.get("menu.file.debug.ios"), rc_));
		else
			loadDefault(root, lang.get("menu.file.debug.ios"), Platform.IOS, true);

		// ANDROID DEVICE
		loadDefault(root, lang.get("menu.file.debug.android"), Platform.ANDROID, true);

		// Windows
		loadDefault(root, lang.get("menu.file.debug.windows"), Platform.WINDOWS, true);

		// LINUX
		loadDefault(root, lang.get("menu.file.debug.linux"), Platform.LINUX, true);

		// MAC
		loadDefault(root, lang.get("menu.file.debug.mac"), Platform.MAC, true);
		
		// CPPIA
		loadDefault(root, lang.get("menu.file.debug.cppia"), Platform.CPPIA, true);
		
		/*
		 * PUBLISH CONFIGURATIONS
		 */
		
		root = publishConfigurations;

		// Publish configs are also kept in fields so export actions can reach them without
		// searching the tree.
		flashExport = loadDefaultPublish(root, Platform.FLASH, GameBuilder.BuildType.PUBLISHING, rc_ -> new LaunchConfig(lang.get("menu.file.export.flash"), rc_));			
		chromeExport = loadDefaultPublish(root, Platform.FLASH, GameBuilder.BuildType.STORE, rc_ -> new LaunchConfig(lang.get("menu.file.export.chrome"), rc_));
		arcadeExport = loadDefaultPublish(root, Platform.FLASH, GameBuilder.BuildType.ARCADE, rc_ -> new LaunchConfig(lang.get("menu.file.export.arcade"), rc_));

		html5Export = loadDefaultPublish(root, Platform.HTML5, GameBuilder.BuildType.PUBLISHING, rc_ -> new LaunchConfig.HTML5LaunchConfig(lang.get("menu.file.export.html5"), rc_));
		windowsExport = loadDefaultPublish(root, Platform.WINDOWS, GameBuilder.BuildType.PUBLISHING, rc_ -> new LaunchConfig(lang.get("menu.file.export.windows"), rc_));
		linuxExport = loadDefaultPublish(root, Platform.LINUX, GameBuilder.BuildType.PUBLISHING, rc_ -> new LaunchConfig(lang.get("menu.file.export.linux"), rc_));
		macExport = loadDefaultPublish(root, Platform.MAC, GameBuilder.BuildType.PUBLISHING, rc_ -> new LaunchConfig(lang.get("menu.file.export.mac"), rc_));
		macStoreExport = loadDefaultPublish(root, Platform.MAC, GameBuilder.BuildType.STORE, rc_ -> new LaunchConfig(lang.get("menu.file.export.mac.store"), rc_));
		androidExport = loadDefaultPublish(root, Platform.ANDROID, GameBuilder.BuildType.PUBLISHING, rc_ -> new LaunchConfig(lang.get("menu.file.export.droid"), rc_));
		
		iosExport = loadDefaultPublish(root, Platform.IOS, GameBuilder.BuildType.PUBLISHING, rc_ -> new LaunchConfig(lang.get("menu.file.export.ios"), rc_));
		xcodeExport = loadDefaultPublish(root, Platform.IOS, GameBuilder.BuildType.PUBLISHING, rc_ -> new LaunchConfig.XCodeLaunchConfig(lang.get("menu.file.export.xcode"), rc_));

		// Runs last so XCode can add its configs to the already built folders through this model.
		XCode.loadDefaultRunConfigurations(this);
	}
	
	/**
	 * Needs loadDefault to have run first, because loading resolves saved path keys through
	 * pathMap and writes into quickList.
	 */
	public void devicesAreReady()
	{
		loadQuicklist();
		
		// If there is no saved file, or it names nothing known, the quick list starts as a copy of
		// the Test folder.
		if(quickList.getItems().isEmpty())
			copyBranch(releaseConfigurations, quickList);
		
		// The recursion visits leaves in tree order, and the null check keeps only the first
		// LaunchConfig found.
		NodeUtils.recursiveRun(quickList, leaf ->
		{
			if(defaultLaunchConfig == null && leaf.getUserData() instanceof LaunchConfig)
				defaultLaunchConfig = (LaunchConfig) leaf.getUserData();
		});
	}
	
	private DefaultBranch addFolder(DefaultBranch branch, String name, boolean modifiable)
	{
		// The modifiable flag picks DefaultBranch or the locked UnmodifiableBranch.
		DefaultBranch newBranch = modifiable ? new DefaultBranch(name) : new UnmodifiableBranch(name);
		branch.addItem(newBranch);
		return newBranch;
	}
	
	private LaunchConfig loadDefault(DefaultBranch branch, String name, Platform platform, boolean debug)
	{
		// Test and debug entries always use the TESTING build type; only the debug flag tells them
		// apart.
		BuildConfig rc = new BuildConfig(platform, GameBuilder.BuildType.TESTING, debug);
		
		LaunchConfig lc = new LaunchConfig(name, rc);
		// The leaf is named after the passed name, which is also the config's name.
		lc.registerAction();
		branch.addItem(new DefaultLeaf(name, lc));
		return lc;
	}
	
	/**
	 * Lets the caller pick a LaunchConfig subclass; the leaf takes its name from the created
	 * config.
	 */
	private LaunchConfig loadDefault(DefaultBranch branch, Platform platform, boolean debug, Function<BuildConfig, LaunchConfig> launchConfigFunc)
	{
		BuildConfig rc = new BuildConfig(platform, GameBuilder.BuildType.TESTING, debug);
		
		LaunchConfig launchConfig = launchConfigFunc.apply(rc);
		launchConfig.registerAction();
		branch.addItem(new DefaultLeaf(launchConfig.getName(), launchConfig));
		
		return launchConfig;
	}
	
	private LaunchConfig loadDefaultPublish(DefaultBranch branch, Platform platform, GameBuilder.BuildType type, Function<BuildConfig, LaunchConfig> launchConfigFunc)
	{
		// The third BuildConfig argument, which the test overloads fill with their debug flag, is
		// here true only for web platforms.
		BuildConfig rc = new BuildConfig(platform, type, (platform.isWeb()));
		
		LaunchConfig launchConfig = launchConfigFunc.apply(rc);
		launchConfig.registerAction();
		branch.addItem(new DefaultLeaf(launchConfig.getName(), launchConfig));
		
		return launchConfig;
	}
	
	/**
	 * Deep-copies the folder structure, but each copied leaf shares its LaunchConfig object with
	 * the source, so both trees point at the same config.
	 */
	private void copyBranch(DefaultBranch from, DefaultBranch to)
	{
		for(DefaultLeaf item : from.getItems())
		{
			DefaultLeaf newItem = null;
			if(item instanceof DefaultBranch)
			{
				newItem = new DefaultBranch(item.getName());
				copyBranch((DefaultBranch) item, (DefaultBranch) newItem);
			}
			else
			{
				newItem = new DefaultLeaf(item.getName(), item.getUserData());
			}
			to.addItem(newItem);
		}
	}
	
	class PathKeyRecorder implements HierarchyRepresentation<DefaultLeaf, DefaultBranch>
	{
		@Override
		public void itemAdded(DefaultBranch folder, DefaultLeaf item, int position)
		{
			// path[0] is the root and path[1] the top-level folder, so this tells whether the item
			// sits in the quick list.
			Object[] path = NodeUtils.getPath(getRootBranch(), item);
			// Quick list entries share LaunchConfig objects with Test and Debug, so recording them
			// would overwrite each config's key with a quick-list path.
			if(path[1] == quickList)
				return;
			
			LaunchConfig lc = (LaunchConfig) item.getUserData();
			if(lc != null)
			{
				// Example: root > Test > Flash > "Flash (Player)" gives the key
				// "test.flash.flashplayer". If two leaves give the same key, the later one
				// replaces the earlier in pathMap.
				lc.setPathkey(createPathKey(path));
				pathMap.put(lc.getPathkey(), lc);
			}
			
			// A branch added with children already in it gets its children recorded here, since
			// the model reports only the branch itself.
			if(item instanceof DefaultBranch)
			{
				DefaultBranch childBranch = (DefaultBranch) item;
				int i = 0;
				for(DefaultLeaf child : childBranch.getItems())
					itemAdded(childBranch, child, i++);
			}
		}
		
		@Override
		public void itemRemoved(DefaultBranch folder, DefaultLeaf item, int oldPosition)
		{
			// The item is already detached, so its path is rebuilt from the folder's path plus the
			// item.
			Object[] path = ArrayUtils.add(NodeUtils.getPath(getRootBranch(), folder), item);
			if(path[1] == quickList)
				return;
			
			// Children are unregistered before the branch itself, the reverse of itemAdded.
			if(item instanceof DefaultBranch)
			{
				DefaultBranch childBranch = (DefaultBranch) item;
				int i = 0;
				for(DefaultLeaf child : childBranch.getItems())
					itemRemoved(childBranch, child, i++);
			}
			
			LaunchConfig lc = (LaunchConfig) item.getUserData();
			if(lc != null)
				pathMap.remove(lc.getPathkey());
		}
		
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
		}
	}
	
	static class UnmodifiableBranch extends DefaultBranch
	{
		public UnmodifiableBranch(String name)
		{
			super(name);
		}
		
		@Override
		public boolean canAcceptItem(DefaultLeaf item)
		{
			return false;
		}
		
		@Override
		public boolean isItemCreationEnabled()
		{
			return false;
		}
		
		@Override
		public boolean isFolderCreationEnabled()
		{
			return false;
		}
		
		@Override
		public boolean isItemRemovalEnabled()
		{
			return false;
		}
		
		@Override
		public boolean isItemEditingEnabled()
		{
			return false;
		}
	}
	
	/**
	 * Lets the tree view move items only into or out of the quick list; it offers no way to create
	 * plain items.
	 */
	class QuickListTransfer implements NodeCreator<DefaultLeaf, DefaultBranch>
	{
		boolean isInQuicklist(DefaultLeaf leaf)
		{
			return NodeUtils.isDescendantOf(leaf, quickList);
		}
		
		@Override
		public void nodeRemoved(DefaultLeaf toRemove)
		{
		}
		
		@Override
		public ArrayList<NodeAction<DefaultLeaf>> getNodeActions(DefaultLeaf[] targets)
		{
			ArrayList<NodeAction<DefaultLeaf>> actions = new ArrayList<NodeAction<DefaultLeaf>>();
			// One action applies to the whole selection: all in the quick list gives Remove, none
			// gives Add, and a mixed selection gives no actions.
			if(Arrays.asList(targets).stream().allMatch(leaf -> isInQuicklist(leaf)))
			{
				actions.add(new NodeAction<>("Remove from Quicklist", null, leaf ->
				{
					// Removed from the selection before it leaves the tree, so the selection never
					// holds a detached node.
					getSelection().remove(leaf);
					leaf.getParent().removeItem(leaf);
				}));
			}
			else if(Arrays.asList(targets).stream().allMatch(leaf -> !isInQuicklist(leaf)))
			{
				actions.add(new NodeAction<>("Add to Quicklist", null, leaf ->
				{
					// Adds a copy, not the node, so the Test or Debug original stays where it is;
					// the copy shares its LaunchConfig.
					DefaultLeaf newItem = null;
					if(leaf instanceof DefaultBranch)
					{
						newItem = new DefaultBranch(leaf.getName());
						copyBranch((DefaultBranch) leaf, (DefaultBranch) newItem);
					}
					else
					{
						newItem = new DefaultLeaf(leaf.getName(), leaf.getUserData());
					}
					quickList.addItem(newItem);
				}));
			}
			
			return actions;
		}
		
		@Override
		public ArrayList<CreatableNodeInfo> getCreatableNodeList(DefaultBranch creationBranch)
		{
			ArrayList<NodeCreator.CreatableNodeInfo> items = new ArrayList<NodeCreator.CreatableNodeInfo>();
			return items;
		}
		
		@Override
		public void editNode(DefaultLeaf node)
		{
		}
		
		@Override
		public DefaultLeaf createNode(CreatableNodeInfo selected, String name)
		{
			// Only a "Folder" choice makes a node; any other choice returns null.
			if(selected.name.equals("Folder"))
				return new DefaultBranch(name);

			return null;
		}

		@Override
		public boolean attemptRemove(List<DefaultLeaf> toRemove)
		{
			// Removal is allowed only when every node lies inside the quick list, so default
			// configs cannot be deleted.
			return toRemove.stream().allMatch(leaf -> isInQuicklist(leaf));
		}
	}
	
	private String createPathKey(Object[] path)
	{
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for(Object o : path)
		{
			// Skips the root, whose name is empty, so keys start at the top-level folder name.
			if(i++ == 0)
				continue;
			
			String name = ((DefaultLeaf) o).getName();
			// The fixed English locale keeps the same key whatever the default locale is, so saved
			// keys still match.
			name = name.toLowerCase(Locale.ENGLISH);
			name = name.replaceAll("[ \\(\\)]", "");
			sb.append(name).append(".");
		}
		
		// Removes the trailing dot left after the last name.
		sb.setLength(sb.length() - 1);
		return sb.toString();
	}
	
	public void saveQuicklist()
	{
		File launchConfigsFile = new File(Locations.getLaunchConfigsLocation());
		
		Document doc = FileHelper.newDocument();
		// Gives the layout <launchconfigs><folder name="Quick List">...</folder></launchconfigs>,
		// with each config written as a pathkey attribute, not its settings.
		Element launchConfigs = doc.createElement("launchconfigs");
		doc.appendChild(launchConfigs);
		
		launchConfigs.appendChild(branchToElement(quickList, doc));
		
		try
		{
			FileHelper.writeXMLToFile(doc, launchConfigsFile);
		}
		catch(IOException e)
		{
			// A failed write is only logged, and the quick list in memory is left as it was.
			log.error(e.getMessage(), e);
		}
	}
	
	public void loadQuicklist()
	{
		File launchConfigsFile = new File(Locations.getLaunchConfigsLocation());
		if(launchConfigsFile.exists())
		{
			try
			{
				Document doc = FileHelper.readXMLFromFile(launchConfigsFile);
				// Takes the first child folder named "Quick List"; if there is none,
				// elementToBranch gets null and the NullPointerException caught below ends the
				// load.
				Element quicklistElement = XML.children(doc.getDocumentElement()).stream().filter(e1 -> e1.getAttribute("name").equals("Quick List")).findFirst().orElse(null);
				// Appends into the existing quickList, so calling this twice would add the saved
				// entries twice.
				copyBranch(elementToBranch(quicklistElement), quickList);
			}
			catch(IOException | NullPointerException e)
			{
				log.error("Failed to load test game quiklist.", e);
			}
		}
	}
	
	private Element branchToElement(DefaultBranch branch, Document doc)
	{
		Element e = doc.createElement("folder");
		e.setAttribute("name", branch.getName());
		
		for(DefaultLeaf item : branch.getItems())
		{
			if(item instanceof DefaultBranch)
			{
				e.appendChild(branchToElement((DefaultBranch) item, doc));
			}
			else
			{
				Element lc = doc.createElement("config");
				lc.setAttribute("pathkey", ((LaunchConfig) item.getUserData()).getPathkey());
				e.appendChild(lc);
			}
		}
		
		return e;
	}
	
	private DefaultBranch elementToBranch(Element e)
	{
		DefaultBranch br = new DefaultBranch(e.getAttribute("name"));
		
		// Any child that is not a folder is read as a config reference.
		for(Element e2 : XML.children(e))
		{
			if(e2.getTagName().equals("folder"))
				br.addItem(elementToBranch(e2));
			else
			{
				String pathkey = e2.getAttribute("pathkey");
				// A saved key that no longer matches a default config, for example after a rename
				// changes its key, resolves to null and is skipped.
				LaunchConfig config = pathMap.get(pathkey);
				if(config != null)
				{
					DefaultLeaf leaf = new DefaultLeaf(config.getName(), config);
					br.addItem(leaf);
				}
				else
				{
					log.warn("Couldn't find launch configuration: " + pathkey + ". Skipping.");
					continue;
				}
			}
		}
		
		return br;
	}
	
	/**
	 * Mirrors a branch as menu entries: folders become submenus, leaves become items whose action
	 * comes from the given function.
	 */
	public static <T extends JComponent & MenuContainer> void addPlatformsToMenu(T menu, DefaultBranch branch, Function<LaunchConfig, ? extends AbstractAction> actions)
	{
		for(DefaultLeaf item : branch.getItems())
		{
			if(item instanceof DefaultBranch)
			{
				JMenu sub = new JMenu(item.getName());
				addPlatformsToMenu(sub, (DefaultBranch) item, actions);
				// Submenus that ended up empty, because all their configs are hidden, are left
				// out.
				if(sub.getItemCount() > 0)
					menu.add(sub);
			}
			else
			{
				LaunchConfig lc = (LaunchConfig) item.getUserData();
				if(lc.isVisible())
				{
					JMenuItem menuItem = new JMenuItem(actions.apply(lc));
					// Set after the action is attached so the menu shows the tree name instead of
					// any name the action gives.
					menuItem.setText(item.getName());
					menu.add(menuItem);
				}
			}
		}
	}
	
	// Getters
	//--------------------------------------
	
	public DefaultBranch getDebugConfigurations() 
	{
		return debugConfigurations;
	}

	public DefaultBranch getReleaseConfigurations() 
	{
		return releaseConfigurations;
	}

	public DefaultBranch getPublishConfigurations() 
	{
		return publishConfigurations;
	}
	
	public DefaultBranch getQuickList()
	{
		return quickList;
	}
	
	public LaunchConfig getDefaultLaunchConfig()
	{
		return defaultLaunchConfig;
	}
	
	public static void refreshMenus()
	{
    	// Either UI part may be null, and each is refreshed only if it exists.
    	if(SW.get().getToolbar() != null)
    		SW.get().getToolbar().refreshTestGame();
		if(SW.get().getMenu() != null)
	    	SW.get().getMenu().refreshRunPublishMenus();
	}
}
