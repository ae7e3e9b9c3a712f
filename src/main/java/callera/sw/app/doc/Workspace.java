/*
 * Keeps the editor tabs for a game's resources, each backed by a CalleraDoc whose editor component
 * sits in a tab named by the resource name plus its ID. Opening goes through openResource, which
 * either activates an existing tab or hands the resource to the App. finishOpenResource then
 * builds the document, editor and tab, and snapshots the resource into workingCopies,
 * workingSnippets and workingSources so that discard can later revert unsaved edits.
 * broadcastEvent fans create, modify, remove and group events out to every open editor.
 * onDeleteResource cascades a deletion through folders, packs, the game, snippet variables and
 * open tabs, queueing file removal in toDelete until removeDeletedResources runs. Closing a tab
 * passes through documentComponentClosing, which may prompt, autosave, discard or veto unless the
 * forceClose flag is set, and then through documentComponentClosed, which tears the editor down.
 */
package callera.sw.app.doc;

import com.jidesoft.document.DocumentComponent;
import com.jidesoft.document.DocumentComponentEvent;
import com.jidesoft.document.DocumentComponentListener;
import com.jidesoft.document.DocumentPane;
import com.jidesoft.plaf.basic.BasicJideTabbedPaneUI;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenu;

import misc.ModifierTracker;

import org.apache.log4j.Logger;

import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.AbstractResource;
import callera.core.lib.Atlas;
import callera.core.lib.AtlasResource;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.core.lib.Pack;
import callera.core.lib.Resource;
import callera.core.lib.io.read.SceneReader;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.actions.Actions;
import callera.sw.app.App;
import callera.sw.app.TaskManager;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.app.center.GameCenter;
import callera.sw.app.filewatcher.ExternalAppLauncher;
import callera.sw.app.notice.CreateEvent;
import callera.sw.app.notice.Event;
import callera.sw.app.notice.GroupEvent;
import callera.sw.app.notice.ModifyEvent;
import callera.sw.app.notice.RemoveEvent;
import callera.sw.data.EditableBackground;
import callera.sw.data.EditableFont;
import callera.sw.data.EditableSprite;
import callera.sw.data.EditableTileset;
import callera.sw.editors.actor.ActorEditor;
import callera.sw.editors.actor.ActorTab;
import callera.sw.editors.background.BackgroundEditor;
import callera.sw.editors.background.BackgroundTab;
import callera.sw.editors.font.FontEditor;
import callera.sw.editors.font.FontTab;
import callera.sw.editors.scene.SceneEditor;
import callera.sw.editors.scene.SceneTab;
import callera.sw.editors.scene.Tools;
import callera.sw.editors.snippet.SnippetDesignEditor;
import callera.sw.editors.snippet.SnippetDesignTab;
import callera.sw.editors.snippet.code.SnippetCodeEditor;
import callera.sw.editors.snippet.code.SnippetCodeTab;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.dnd.BlockDragManager;
import callera.sw.editors.snippet.designer.dnd.BlockDragSource;
import callera.sw.editors.snippet.designer.dnd.BlockHoverListener;
import callera.sw.editors.sound.SoundEditor;
import callera.sw.editors.sound.SoundTab;
import callera.sw.editors.tileset.TilesetEditor;
import callera.sw.editors.tileset.TilesetTab;
import callera.sw.lnf.AluminumJideTabbedPaneUI;
import callera.sw.lnf.TabColorProvider;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.platform.haxe.sourcemap.HXSourceReference;

/**
 * The pane is also the listener of every tab added through addNormalTab and addUncloseableTab, so
 * one instance both hosts the tabs and reacts to their activation, closing and closed events,
 * sharing the document and working-copy maps between those paths.
 */
@SuppressWarnings("serial")
public final class Workspace extends DocumentPane implements DocumentComponentListener
{
    /**
     * The logger for this class.
     */
    private static final Logger log = Logger.getLogger(Workspace.class);
    
    /**
     * A handle to the language pack.
     */
    private static final LanguagePack lang = LanguagePack.get();
    
    /**
     * Colored tabs map classes to the color of their tabs.
     */
    private static final class WorkspaceTabColorProvider extends TabColorProvider
    {
        private final JideTabbedPane tabPane;
        /**
         * Keyed by the exact runtime class of a tab's component. GameCenter is mapped to null
         * explicitly, and a class with no entry also yields null from get, so neither gets a tab
         * color of its own.
         */
        private final HashMap<Class<?>, Color> tabColorMap;
        
        public WorkspaceTabColorProvider(final JideTabbedPane tabPane)
        {
            this.tabPane = tabPane;
            tabColorMap = new HashMap<Class<?>, Color>();
            tabColorMap.put(GameCenter.class, null);
            tabColorMap.put(ActorTab.class, new Color(0x59A2C0));
            tabColorMap.put(BackgroundTab.class, new Color(0x9C7FAC));
            tabColorMap.put(FontTab.class, new Color(0xBFBFBF));
            tabColorMap.put(SceneTab.class, new Color(0x779055));
            tabColorMap.put(SnippetCodeTab.class, new Color(0xCA9A61));
            tabColorMap.put(SnippetDesignTab.class, new Color(0xCA9A61));
            tabColorMap.put(SoundTab.class, new Color(0x576CA5));
            tabColorMap.put(TilesetTab.class, new Color(0xC77588));
        }
        
        @Override
        public float getGradient()
        {
            return .80f;
        }
        
        @Override
        public Color getColor(final int tabIndex, final boolean isSelected)
        {
            // A selected tab always takes the theme color whatever its class. An unselected tab is
            // looked up by exact class, so a subclass of a listed tab class finds no entry and
            // gets null.
            if (isSelected)
                return Theme.COMMAND_BAR_START;
            final Component c = tabPane.getComponentAt(tabIndex);
            return tabColorMap.get(c.getClass());
        }
    }
    
    private static final class WorkspaceTabTextColorProvider implements JideTabbedPane.ColorProvider
    {
        private final JideTabbedPane tabPane;
        
        public WorkspaceTabTextColorProvider(final JideTabbedPane tabPane)
        {
            this.tabPane = tabPane;
        }
        
        @Override
        public float getGradientRatio(int tabIndex)
        {
            return .00f;
        }
        
        @Override
        public Color getForegroundAt(int tabIndex)
        {
            // Only the selected tab uses the theme text color; every other tab index gets black
            // text.
            if (tabPane.getSelectedIndex() == tabIndex)
                return Theme.TEXT_COLOR;
            return Color.BLACK;
        }
        
        @Override
        public Color getBackgroundAt(int tabIndex)
        {
            // Returning null means this provider supplies no background, leaving tab backgrounds
            // to the color provider installed on the UI next to it.
            return null;
        }
    }
    
    /**
     * Lets a dragged snippet block switch tabs by hovering over them, and is registered with the
     * block drag manager for the tab pane's inner panel.
     */
    private static final class WorkspaceTabHoverListener implements BlockHoverListener
    {
        private final JideTabbedPane tabPane;
        /**
         * Holds -1 while no tab is hovered, the same value getTabAtLocation returns for a point
         * outside every tab, so the two can be compared directly.
         */
        private int hoveredTab = -1;
        
        public WorkspaceTabHoverListener(final JideTabbedPane tabPane)
        {
            this.tabPane = tabPane;
        }
        
        @Override
        public void blockHovered(final BlockDragSource source, final Block block, final int x, final int y, final long time)
        {
            // Moving onto a different tab, or off the tabs, restarts the drag timer. Staying over
            // the same tab selects it once the reported time reaches 300, unless the block is an
            // event. For example, a call over tab 2 while hoveredTab is -1 only resets the timer;
            // a later call over tab 2 with time 320 selects tab 2.
            int currentlyHovered = tabPane.getTabAtLocation(x, y);
            
            if (currentlyHovered != hoveredTab)
                BlockDragManager.get().resetDragTimer();
            else if (time >= 300 && currentlyHovered != -1 && !block.isEvent())
                tabPane.setSelectedIndex(currentlyHovered);
            
            hoveredTab = currentlyHovered;
        }

        @Override
        public void blockHoverEnded(BlockDragSource source, Block block)
        {
            // Forgetting the hovered tab makes the next hover count as a change, so the timer
            // restarts before any tab can be selected.
            hoveredTab = -1;
        }
    }
    
    /**
     * The list of opened documents.
     */
    private final HashSet<CalleraDoc> openedDocuments;
    
    /**
     * Hashmap Storage of *currently opened* working copies (resource id maps to its working copy)
     */
    private final HashMap<Integer, AbstractResource> workingCopies;

    /**
     * Hashmap Storage of *currently opened* working copies for SNIPPETS ONLY
     */
    private final HashMap<Integer, AbstractResource> workingSnippets;
    
    /** 
     * Hashmap Storage of *currently opened* source code if this were a Code Mode Snippet
     */
    private final HashMap<Integer, String> workingSources;
    
    /**
     * Deletion stubs queued at the end of onDeleteResource; their file removal only happens when
     * removeDeletedResources runs.
     */
    private final HashSet<ResourceStub> toDelete;
    
    private final App app;
    
    /**
     * Client property key under which each tabbed pane keeps the inner tab panel registered with
     * the block drag manager, so refreshTabPane can tell when that panel has been replaced.
     */
    public static final String BLOCK_HOVER_COMPONENT = "blockHoverComponent";
    
    public Workspace(final App app)
    {
        super();
        this.app = app;
        
        openedDocuments = new HashSet<CalleraDoc>();
        workingCopies = new HashMap<Integer, AbstractResource>();
        workingSnippets = new HashMap<Integer, AbstractResource>();
        workingSources = new HashMap<Integer, String>();
        // With groups allowed the pane can hold more than one tabbed pane, and the customizer
        // below is applied to each tabbed pane the document pane creates.
        setGroupsAllowed(true);
        
        setTabbedPaneCustomizer(new TabbedPaneCustomizer()
        {
            @Override
            public void customize(final JideTabbedPane tabbedPane)
            {   
                tabbedPane.setOpaque(false);
                tabbedPane.setBackground(Theme.EDITOR_BG_COLOR);
                tabbedPane.setBoldActiveTab(true);
                
                tabbedPane.setShowTabButtons(true);
                tabbedPane.setShowCloseButton(true);
                
                tabbedPane.setHideOneTab(false);
                tabbedPane.setUseDefaultShowCloseButtonOnTab(false);
                tabbedPane.setShowCloseButtonOnTab(true);
                tabbedPane.setBorder(BorderFactory.createEmptyBorder());
                
                // The session preference is read when a tabbed pane is customized. The tab color
                // provider is installed on the UI, which must be an AluminumJideTabbedPaneUI for
                // the cast to succeed, and it is also kept as a client property.
                if (Session.instance().coloredTabs())
                {
                    WorkspaceTabColorProvider tabColorProvider = new WorkspaceTabColorProvider(tabbedPane);
                    ((AluminumJideTabbedPaneUI) tabbedPane.getUI()).setTabColorProvider(tabColorProvider);
                    tabbedPane.putClientProperty("tabColorProvider", tabColorProvider);
                    tabbedPane.setTabColorProvider(new WorkspaceTabTextColorProvider(tabbedPane));
                }
                
                if (Session.instance().fixedWidthTabs())
                    tabbedPane.setTabResizeMode(3);
                
                // A middle click first selects the clicked tab and then closes it through
                // closeCurrentDocument, so it gets the same protection for the game center and
                // welcome tabs and the same save prompt as closing the active tab.
                tabbedPane.addMouseListener(new MouseAdapter()
                {
                    @Override
                    public void mousePressed(final MouseEvent e)
                    {
                        // Close the tab when the middle mouse button is clicked
                        if(e.getButton() == MouseEvent.BUTTON2)
                        {
                            final int tabIndex = tabbedPane.indexAtLocation(e.getX(), e.getY());
                            if(tabIndex != -1)
                            {
                                tabbedPane.setSelectedIndex(tabIndex);
                                closeCurrentDocument();
                            }
                        }
                    }
                });
                
                // The tab close button resolves the clicked component to its document name and
                // closes that one document; whether a tab offers the button at all is set per
                // document by setClosable in addTabImpl.
                tabbedPane.setCloseAction(new AbstractAction()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        closeSingleDocument(getNameOf((Component) e.getSource()));
                    }
                });
                
                // Register the internal tab panel so that hovering a dragged block over a tab selects it
                BasicJideTabbedPaneUI.ScrollableTabPanel actualTabPanel = ((AluminumJideTabbedPaneUI) tabbedPane.getUI())._tabScroller.tabPanel;
                tabbedPane.putClientProperty(BLOCK_HOVER_COMPONENT, actualTabPanel);
                SW.get().getBlockDragManager().registerHoverComponent(actualTabPanel, new WorkspaceTabHoverListener(tabbedPane));
            }
        });
        
        toDelete = new HashSet<ResourceStub>();
        setBorder(BorderFactory.createEmptyBorder());
        setOpaque(true);
        setBackground(Theme.APP_COLOR);
    }
    
    /**
     * After a UI change the inner tab panel may be a new object. In that case the old panel's
     * listener is cleared by registering null and the new panel gets a fresh hover listener; an
     * unchanged panel is left alone.
     */
    public void refreshTabPane(final JideTabbedPane tabbedPane)
    {
        Component oldPanel = (Component) tabbedPane.getClientProperty(BLOCK_HOVER_COMPONENT);
        BasicJideTabbedPaneUI.ScrollableTabPanel actualTabPanel = ((AluminumJideTabbedPaneUI) tabbedPane.getUI())._tabScroller.tabPanel;
        
        if (oldPanel != actualTabPanel)
        {
	        tabbedPane.putClientProperty(BLOCK_HOVER_COMPONENT, actualTabPanel);
	        SW.get().getBlockDragManager().registerHoverComponent(oldPanel, null);
	        SW.get().getBlockDragManager().registerHoverComponent(actualTabPanel, new WorkspaceTabHoverListener(tabbedPane));
        }
    }

    /**
     * Clears bookkeeping only: open tabs stay on screen, and queued deletions in toDelete are
     * dropped without being run.
     */
    public void reset()
    {
        log.debug("Resetting workspace.");
        openedDocuments.clear();
        workingCopies.clear();
        workingSnippets.clear();
        workingSources.clear();
        toDelete.clear();
    }
    
    //============================================================
    // TABS
    //============================================================
    
    public void setForceClose(boolean forceClose)
    {
        // While the flag is true, documentComponentClosing returns at once, so no prompt appears,
        // no atlas is marked dirty and the document is not removed from openedDocuments there.
        this.forceClose = forceClose;
    }
    
    /**
     * The document name is the display name followed by the ID, so two resources with the same
     * name get separate tabs. For example, "Hero" with ID 12 becomes the document "Hero12" while
     * the tab still shows "Hero".
     */
    public void addNormalTab(final JComponent c, final String name, final int ID)
    {
        addTabImpl(c, name, ID, true, true);
    }
    
    /**
     * Passing ID -1 makes the document name equal to the plain name. The tab still registers this
     * pane as its listener, so activating it runs documentComponentActivated.
     */
    public void addUncloseableTab(final JComponent c, final String name)
    {
        addTabImpl(c, name, -1, true, false);
    }

    private void addTabImpl(final JComponent c, final String name, final int ID, final boolean listen, final boolean closable)
    {
        try
        {
            final String docName = (ID == -1) ? name : (name + ID);
            final DocumentComponent doc = new DocumentComponent(c, docName, name);
            doc.setClosable(closable);
            if(listen)
                doc.addDocumentComponentListener(this);

            if(c instanceof SnippetCodeTab)
            {
                final SnippetCodeTab tab = (SnippetCodeTab) c;
                // Code snippet tabs hand keyboard focus straight to their code editor whenever the
                // document gains focus.
                doc.setDefaultFocusComponent(tab.getCodeEditor());
            }
            
            // Opening comes before activation because setActiveDocument looks the document up by
            // name. An IllegalArgumentException from either call is logged and not rethrown.
            openDocument(doc);
            setActiveDocument(docName);
        }
        catch(final IllegalArgumentException e)
        {
            log.error(e.getMessage(), e);
        }
    }

    //============================================================
    // BEGIN DOCUMENT LIST ACCESSORS
    //============================================================
    
    /**
     * Gets the current number of opened documents.
     */
    public int numberOfOpenedDocs()
    {
    	return openedDocuments.size();
    }

    /**
     * Gets all currently opened documents.
     */
    public Set<CalleraDoc> getAllOpenedDocuments()
    {
    	// Returns the live set rather than a copy, so a caller that adds or removes entries
    	// changes what the workspace broadcasts to and counts.
    	return openedDocuments;
    }

    /**
     * Only updates the bookkeeping set; the tab itself stays in the pane.
     */
    public void removeFromOpenedDocuments(CalleraDoc doc)
    {
        openedDocuments.remove(doc);
    }
    
    /**
     * Gets all currently opened resources of the given runtime type.
     * 
     * @param type The type to find.
     * @return A map from ID to resource. 
     */
    public HashMap<Integer, AbstractResource> getAllOpenedResourcesOfType(Class<? extends AbstractResource> type)
    {
    	// ISnippet is an interface, so the exact-class test below could never match it; snippets
    	// therefore get their own branch. That branch also collects the event snippets of open
    	// actors and scenes by their event snippet ID, so an open actor with event snippet 40
    	// contributes key 40. The value there is whatever the game's snippet list holds for that
    	// ID.
    	HashMap<Integer, AbstractResource> resources = new HashMap<Integer, AbstractResource>();
        if(type == ISnippet.class)
        {
        	AbstractResource r;
        	int ID;
        	for(CalleraDoc doc : openedDocuments)
        	{
				r = doc.getResource();
				if(r instanceof ISnippet)
				{
					resources.put(r.getID(), r);
				}
				else if(r instanceof IActorType)
				{
					ID = ((IActorType) r).getEventSnippetID();
					resources.put(ID, Game.getGame().getSnippetList().get(ID));
				}
				else if(r instanceof SceneModel)
				{
					ID = ((SceneModel) r).getEventSnippetID();
					resources.put(ID, Game.getGame().getSnippetList().get(ID));
				}
        	}
        }

        else
        {
        	AbstractResource r;
        	for(CalleraDoc doc : openedDocuments)
        	{
				r = doc.getResource();
				// Exact class equality, so an open resource whose class is a subclass of the
				// requested type is not included.
				if(r.getClass() == type)
				{
					resources.put(r.getID(), r);
				}
        	}
        }
        
        return resources;
    }
    
    //============================================================
    // END DOCUMENT LIST ACCESSORS
    //============================================================


    
    /**
     * Gets the editor component for the document currently in focus.
     */
    public AbstractEditorComponent getCurrentComponent()
    {
        // Yields null when no document is active, or when the active tab's component is not an
        // AbstractEditorComponent.
        DocumentComponent c = getActiveDocument();
        
        if(c != null)
        {
            JComponent comp = c.getComponent();
            
            if(comp instanceof AbstractEditorComponent)
                return (AbstractEditorComponent) comp;
        }
        
        return null;
    }

    public CalleraDoc getCurrentDocument()
    {
        AbstractEditorComponent c = getCurrentComponent();
        
        if(c != null)
        	return c.getDocument();
        	
        return null;
    }
    
    /**
     * Static and null-tolerant, so the tab listeners can pass any DocumentComponent and receive
     * null for tabs that have no resource editor.
     */
    private static AbstractEditor getEditorForDocument(final DocumentComponent c)
    {
        if(c != null)
        {
            JComponent comp = c.getComponent();
            
            if(comp instanceof AbstractEditorComponent)
                return ((AbstractEditorComponent) comp).getEditor();
        }
        
        return null;
    }
    
    /**
     * The order matters. The view state is exported first, the edits are saved to memory so that
     * they survive, and the tab is force-closed so that no save prompt appears. The resource is
     * then reopened and the saved state is restored onto whichever component is active when the
     * callback runs.
     */
    public void reloadCurrentDocument()
    {
        CalleraDoc doc = getCurrentDocument();
        if (doc != null)
        {
            final String state = getCurrentComponent().exportState();
            saveResourceToMemory(doc);
            
            forceClose(doc);
            
            AppCallback c = new AppCallback(SW.get().getApp())
            {
                @Override
                public void callWhenDone(boolean status)
                {
                    getCurrentComponent().importState(state);
                }
            };
            
            openResource(doc.getResource(), false, c);
        }
    }
    
    //============================================================
    // OPEN RESOURCE (LOAD RESOURCE, SETUP EDITOR)
    //============================================================
    
    public void openResource(final AbstractResource resource, boolean isNew)
    {
        openResource(resource, isNew, null);
    }
    
    /**
     * Handles three cases. A null resource is logged and reports false. An already open resource
     * has its tab activated and reports true. Any other resource is handed to the App to load,
     * unless the App is already opening it, in which case the callback is not called here.
     */
    public void openResource(final AbstractResource resource, final boolean isNew, final AppCallback callback)
    {
        if(resource == null)
        {
            log.warn("Trying to open 'null' resource.");
            if(callback != null)
                callback.callWhenDone(false);
        }
        
        else if(isResourceOpen(resource))
        {
            try
            {
                // An attached event snippet has no tab of its own; it is edited inside its scene
                // or actor, so that containing document's tab, named by name plus ID, is activated
                // instead.
                if(resource instanceof ISnippet && ((ISnippet) resource).isAttachedEvent())
                {
                	CalleraDoc containDoc = getDocumentForResource(resource); //the doc scene/actor is located in
                    setActiveDocument(containDoc.getName() + containDoc.getResource().getID());
                }
                else
                    setActiveDocument(resource.getName() + resource.getID());
                
                if(callback != null)
                    callback.callWhenDone(true);
            }
            catch(IllegalArgumentException e)
            {
                log.error(e.getMessage(), e);
            }
        }
        
        else
        {
            if(!SW.get().getApp().isOpeningResource(resource))
            {
                log.debug("Loading Closed Resource: " + resource);
                SW.get().getApp().tryOpenResource(resource, isNew, callback);
            }
        }
    }
    
    // Design mode snippets are opened with the referenced source highlighted; anything else goes to the external code editor
    public void openHaxeSource(final HXSourceReference ref)
    {
    	// A design-mode snippet is opened first, and its referenced sources are highlighted only
    	// after the open finishes, through the callback. Any other reference is opened at its
    	// starting line in the external code editor.
    	final ISnippet s = ref.getSnippet();
    	
    	if ((s != null) && (s.isDesignMode()))
    	{
    		AppCallback highlightCall = new AppCallback(SW.get().getApp())
    		{
				@Override
				public void callWhenDone(boolean status)
				{
					EditArea.highlightSourcesForTab(SW.get().getWorkspace().getDocumentForResource(s), Arrays.asList(ref));
				}
    		};
    		
	    	SW.get().getWorkspace().openResource(s, false, highlightCall);
    	}
    	else
    	{
    		ExternalAppLauncher.openInCodeEditor(new File(ref.getClassPath()), ref.getStartingLine());
    	}
    }
    
    /**
     * One shared continuation for openResources. A second openResources call made before the first
     * chain ends replaces it, and the finished chain sets it back to null.
     */
    private AppCallback openNext;
    
    /**
     * Opens the resources one at a time: each openResource finishes by calling openNext, which
     * opens the following item, so a later resource does not start loading until the earlier one
     * has called back.
     */
    public void openResources(final List<AbstractResource> resources, final AppCallback callback)
    {
        final Iterator<AbstractResource> toOpen = resources.iterator();
        
        openNext = new AppCallback(SW.get().getApp())
        {
            @Override
            public void callWhenDone(boolean status)
            {
                openNextResource(toOpen, callback);
            }
        };
        
        openNextResource(toOpen, callback);
    }
    
    private void openNextResource(final Iterator<AbstractResource> toOpen, final AppCallback callback)
    {
        // Heap use is the total heap minus the free heap, checked against 90% of the maximum heap.
        // For example, with a 1000 MB maximum and 950 MB in use the check fails; the chain stops
        // there and the callback receives false even if items remain. An empty list reports the
        // memory check result straight away.
        boolean memOk = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() < 0.90 * Runtime.getRuntime().maxMemory();
        
        if(toOpen.hasNext() && memOk)
            openResource(toOpen.next(), false, openNext);
        
        else
        {
            openNext = null;
            callback.callWhenDone(memOk);
        }
    }

    
    /**
     * An attached event snippet is swapped for the scene or actor that owns it, and that owner is
     * loaded before the document is built. An IOException while loading is logged and no tab is
     * opened.
     */
    public void finishOpenResource(AbstractResource resource, final boolean isNew)
    {
        try
        {
            if(resource instanceof ISnippet && ((ISnippet) resource).isAttachedEvent())
            {
                ISnippet snip = (ISnippet) resource;
                
                if(snip.isScene())
                {
                    resource = Game.getGame().getScene(snip.getSceneID());
                    resource.load();
                }
                else
                {
                    resource = Game.getGame().getResource(snip.getActorID());
                    resource.load();
                }
            }
        }
        catch(IOException e)
        {
            log.error(e.getMessage(), e);
            return;
        }
        
        CalleraDoc doc = CalleraDoc.createNormalDocument(resource);
        
        // The snippet snapshot is taken before the editor is built, so undoSnippetChanges can
        // later revert to the state the snippet had at open time.
        if(resource instanceof ISnippet)
            preloadSnippet(doc, (ISnippet) resource);
                
        AbstractEditor abstractEditor = fetchEditorForResource(doc, resource);
        
        doc.setEditor(abstractEditor);
        // The editor is attached to the document and the component is initialised before the
        // document joins openedDocuments, so editor broadcasts only reach documents whose editor
        // is ready.
        doc.opened();
        
        abstractEditor.component.init(abstractEditor);
        openedDocuments.add(doc);
        
        // A new tileset whose tab asks to close right after opening gets no tab:
        // finishClosingDocument removes the document from openedDocuments again and tears the
        // editor down.
        if(isNew && resource instanceof EditableTileset && ((TilesetTab) abstractEditor.component).closeAfterOpen())
        {
            finishClosingDocument(abstractEditor);
            return;
        }
        
        addNormalTab((JComponent) abstractEditor.component, resource.getName(), resource.getID());
        
        // Non-scene, non-snippet resources join the game at once, an actor type together with its
        // sprite, and other editors hear of them through a CreateEvent. Scenes and snippets wait
        // until saveResource adds them. Every new document is marked as just created and dirty, so
        // closing it without saving leads into the prompt or autosave path.
        if(isNew)
        {
            if(!(resource instanceof SceneModel) && !(resource instanceof ISnippet))
            {
                Game.getGame().addResource((Resource) resource);

                if(resource instanceof IActorType)
                    Game.getGame().addResource(((IActorType) resource).getSprite());
                
                CreateEvent evt = new CreateEvent(resource);
                SW.get().getWorkspace().broadcastEvent(evt);
            }

            doc.justCreated();
            doc.markAsDirty();
            
            if(resource instanceof SceneModel)
                ((SceneTab) abstractEditor.component).getCanvas().useTool(Tools.Tool.PENCIL);
            
            app.getGameCenter().refreshPage(resource);
        }
        
        else
        {
            // Existing resources get a snapshot for discard to revert to. Scenes are reverted by
            // reading them from disk again and snippets through workingSnippets, so neither needs
            // a working copy here.
            if(!(resource instanceof SceneModel) && !(resource instanceof ISnippet))
                resetWorkingCopy(resource);
        }

        Actions.docOpened();
    }
    
    /**
     * The map entry is overwritten on each call. For an actor type the sprite copy is taken from
     * the copied actor and stored under the sprite's ID, so discard can revert the actor and its
     * sprite separately.
     */
    public void resetWorkingCopy(final AbstractResource resource)
    {
        AbstractResource copy = resource.copy();
        workingCopies.put(resource.getID(), copy);
        
        if (copy instanceof IActorType)
        {
            IActorType actor = (IActorType) copy;
            EditableSprite sprite = actor.getSprite().copy();
            workingCopies.put(sprite.getID(), sprite);
        }
    }

    /**
     * Code text is stored only when the snippet has user data; otherwise any earlier entry for the
     * ID is left in place. The document is marked clean, so opening a snippet counts as no change.
     */
    public void preloadSnippet(CalleraDoc doc, final ISnippet resource)
    {
    	
    	if(resource.getUserData() != null)
    		workingSources.put(resource.getID(), resource.getUserData());
    	
        workingSnippets.put(resource.getID(), resource.copy());
                
        if(doc != null)
            doc.markAsClean();
    }
    
    /**
     * The checks run in a fixed order and the first matching type wins. A snippet gets the design
     * editor only when it is in design mode and not an attached event; every other snippet gets
     * the code editor. An unknown type is logged and yields null.
     */
    public static AbstractEditor fetchEditorForResource(final CalleraDoc doc, final AbstractResource resource)
    {
        if(resource instanceof ISoundClip)
        {
            SoundTab tab = new SoundTab(doc, (ISoundClip) resource);
            return new SoundEditor((ISoundClip) resource, tab);
        }
        
        if(resource instanceof EditableTileset)
        {
            TilesetTab tab = new TilesetTab(doc, (EditableTileset) resource);
            return new TilesetEditor((EditableTileset) resource, tab);
        }
        
        if(resource instanceof EditableBackground)
        {
            BackgroundTab tab = new BackgroundTab(doc, (EditableBackground) resource);
            return new BackgroundEditor((EditableBackground) resource, tab);
        }
        
        if(resource instanceof EditableFont)
        {
            FontTab tab = new FontTab(doc, (EditableFont) resource);
            return new FontEditor((EditableFont) resource, tab);
        }
        
        if(resource instanceof IActorType)
        {
            ActorTab tab = new ActorTab(doc, (IActorType) resource);
            return new ActorEditor((IActorType) resource, tab);
        }
        
        if(resource instanceof SceneModel)
        {
            SceneTab tab = new SceneTab(doc, SW.get(), (SceneModel) resource);
            return new SceneEditor((SceneModel) resource, tab);
        }
        
        if(resource instanceof ISnippet)
        {
            ISnippet snippet = (ISnippet) resource;

            if(snippet.isDesignMode() && !snippet.isAttachedEvent())
            {
                SnippetDesignTab tab = new SnippetDesignTab(doc, snippet);
                return new SnippetDesignEditor(snippet, tab);
            }
            
            else
            {
                SnippetCodeTab tab = new SnippetCodeTab(doc, snippet);
                return new SnippetCodeEditor(snippet, tab);
            }
        }
        
        else
            log.error("Unknown resource type: " + resource + ". Couldn't init editor.");

        return null;
    }
    
    //============================================================
    // OPEN RESOURCE (LOAD RESOURCE, SETUP EDITOR) - END
    //============================================================

    
    // ===========================================================
    // DOCUMENT GETTERS - START
    // ===========================================================
    
    public CalleraDoc getDocumentForResource(final AbstractResource r)
    {
        // Returns the first match in set iteration order. A snippet whose ID equals the event
        // snippet ID of an open scene or actor resolves to that scene or actor's document.
        // Otherwise the IDs must be equal and the open resource's class must be the same as, or a
        // subclass of, the class of r.
        CalleraDoc d;
        AbstractResource other;
        for (CalleraDoc openedDocument : openedDocuments)
		{
            d = openedDocument;
            other = d.getResource();

            if(r instanceof ISnippet
            && other instanceof SceneModel
            && ((SceneModel) other).getEventSnippetID() == r.getID())
                return d;
            
            if(r instanceof ISnippet
            && other instanceof IActorType
            && ((IActorType) other).getEventSnippetID() == r.getID())
                return d;

            if (r.getClass().isAssignableFrom(other.getClass()) && r.getID() == other.getID())
                return d;
        }
        
        return null;
    }
    
    /**
     * A sprite counts as open when an open actor type uses it, and a snippet counts as open when
     * it is the event snippet of an open scene or actor type. Anything else falls back to
     * getDocumentForResource.
     */
    public boolean isResourceOpen(final AbstractResource resource)
    {
        if(resource instanceof EditableSprite)
        {
            CalleraDoc d;
            AbstractResource r;
            IActorType type;
            for (CalleraDoc openedDocument : openedDocuments)
			{
                d = openedDocument;
                r = d.getResource();

                if (r instanceof IActorType)
                {
                    type = (IActorType) r;
                    if (type.getSprite().getID() == resource.getID())
                        return true;
                }
            }
        }

        if(resource instanceof ISnippet)
        {
            CalleraDoc d;
            AbstractResource r;
            SceneModel scene;
            for (CalleraDoc openedDocument : openedDocuments)
			{
                d = openedDocument;
                r = d.getResource();

                if (r instanceof SceneModel)
                {
                    scene = (SceneModel) r;
                    if (scene.getEventSnippetID() == resource.getID())
                        return true;
                }

                else if (r instanceof IActorType)
                {
                    IActorType type = (IActorType) r;
                    if (type.getEventSnippetID() == resource.getID())
                        return true;
                }
            }
        }

        return getDocumentForResource(resource) != null;
    }
    
    /**
     * Returns false only for the protected tabs. It still returns true when the close itself is
     * later vetoed by the save prompt's cancel choice or by autosave.
     */
    public boolean closeCurrentDocument()
    {
        if (isNotAllowedToClose())
            return false;
        
        closeSingleDocument(getActiveDocumentName());
        return true;
    }
    
    // The game center and welcome tabs can't be closed
    private boolean isNotAllowedToClose()
    {
        // Compares the active document's name, not its title, with the localized titles.
        // Uncloseable tabs are added with ID -1, so their name is the plain title.
        return getActiveDocumentName().equals(lang.get("gamecenter.title"))
            || getActiveDocumentName().equals(lang.get("welcome.tabtitle"));
    }
    
    //============================================================
    // SAVING RESOURCES
    //============================================================
    
    private void saveResource(final CalleraDoc doc, final boolean saveToMemory)
    {
        // A null document is ignored. The editor only writes its state back when the document is
        // open. A new resource is registered with the game by kind and announced with a
        // CreateEvent, and in every case the document ends up clean and its game center page is
        // refreshed.
        if(doc == null)
            return;
        
        AbstractResource resource = doc.getResource();

        //Otherwise, the resource is already in memory
        if (doc.isOpen())
            doc.getResourceEditor().component.save(saveToMemory);

        //Add a newly created resource to the Game
        if (doc.isNew())
        {            
            if (resource instanceof SceneModel)
            {
                //add scenes
                Game.getGame().addScene((SceneModel) resource);
            }

            else if (resource instanceof ISnippet)
                Game.getGame().getSnippetList().put(resource.getID(), (ISnippet) resource);

            else
            {
                //add all other resources
                Game.getGame().addResource((Resource) resource);

                if (resource instanceof IActorType)
                    Game.getGame().addResource(((IActorType) resource).getSprite());
            }
            
            // Only a disk save calls writtenToDisk; a memory save, as used by
            // reloadCurrentDocument, skips it.
            if (!saveToMemory)
                doc.writtenToDisk();

            CreateEvent evt = new CreateEvent(resource);
            SW.get().getWorkspace().broadcastEvent(evt);
        }
        
        doc.markAsClean();
        
        app.getGameCenter().refreshPage(resource);
    }
    
    public void saveResourceToMemory(final CalleraDoc doc)
    {
        saveResource(doc, true);
    }
    
    /**
     * Same path as saveResourceToMemory except that the new-resource branch also calls
     * writtenToDisk.
     */
    public void saveResourceToDisk(final CalleraDoc doc)
    {
        saveResource(doc, false);
    }
        
    //============================================================
    // SAVING RESOURCES END
    //============================================================

    
    //========================================================================================================
    // Event Notification System (Utilized for keeping opened resources in sync *between* opened documents)
    //========================================================================================================

    public void broadcastEvent(final Event e)
    {   
        // Dispatches on the event's class and takes the first match; an event of any other class
        // is ignored.
        if(e instanceof RemoveEvent)
            onDeleteResource(e.getResource());
        
        else if(e instanceof CreateEvent)
            onCreateResource(e.getResource());
        
        else if(e instanceof ModifyEvent)
            onModifyResource(e.getResource());
        
        else if(e instanceof GroupEvent)
            onModifyGroups();
    }
    
    public void onModifyGroups()
    {
        for(final CalleraDoc doc : openedDocuments)
        {
            doc.getResourceEditor().onModifyGroup();
        }
    }

    /**
     * Set around programmatic closes by forceClose, setForceClose and onDeleteResource so
     * documentComponentClosing skips its prompt. It is always reset to false afterwards rather
     * than to its earlier value.
     */
    private boolean forceClose = false;
    
    /**
     * Passes null to every open editor; unlike the single-resource variant it does not refresh the
     * game center folders.
     */
    public void onCreateResource()
    {
        for(CalleraDoc doc : openedDocuments)
        {
            doc.getResourceEditor().onCreateResource(null);
        }
    }
    
    /**
     * Every open editor hears of the new resource first, and only then are the game center's
     * library folders refreshed.
     */
    public void onCreateResource(final AbstractResource resource)
    {
        for(CalleraDoc doc : openedDocuments)
        {
            doc.getResourceEditor().onCreateResource(resource);
        }
        
        //Update the folders in the game center
        SW.get().getApp().getGameCenter().getLibrary().refreshFolders();
    }
    
    public void onModifyResource(final AbstractResource resource)
    {
        for(CalleraDoc doc : openedDocuments)
        {
            doc.getResourceEditor().onModifyResource(resource);
        }
    }

    /**
     * Tells every open editor that a deletion happened without naming the resource; nothing else
     * is updated.
     */
    public void onDeleteResource()
    {
        for(CalleraDoc doc : openedDocuments)
        {
            doc.getResourceEditor().onDeleteResource(null);
        }
    }
    
    /**
     * Holds at most one atlas ID. The set is empty for any resource that is not an AtlasResource,
     * including null, for which instanceof is false.
     */
    private static Set<Integer> getAtlasesForResource(AbstractResource r)
    {
        Set<Integer> toReturn = new HashSet<Integer>();
        
        if(r instanceof AtlasResource)
        {
            toReturn.add(((AtlasResource)r).getAtlasID());
        }
        
        return toReturn;
    }
        
    /**
     * Deletion cascades in this order: affected atlases are updated, then the parent folder, then
     * every pack, then any open tab, then the game by kind. After that come dependent actor parts,
     * snippet variables that still reference the resource, and open editors and game center pages.
     * Last, a stub for removing the resource's files is queued.
     */
    public void onDeleteResource(final AbstractResource resource)
    {
        Set<Integer> atlases = getAtlasesForResource(resource);
        
        for(Integer i : atlases)
        {
            Atlas a = Game.getGame().getAtlases().get(i);
            
            if(a != null)
            {
                a.memoryUsageUpdated();
                a.markAsDirty();
            }
        }
        
        Folder f = null;
        
        // A null resource is accepted here. Actor deletion passes the result of a snippet lookup
        // that may be null, and the null path still notifies editors and refreshes pages before
        // returning.
        if(resource != null)
        {
            f = resource.getParentFolder();
        }
        
        //a folder exists
        if(f != null)
        {
            f.getChildren().remove(resource.getID());
        }
        
        //remove the resource from game and its packs        
        if (resource != null)
        {
            for (final Pack p : Game.getGame().getResourcePacks())
            {
                if(resource instanceof ISnippet)
                    p.removeSnippet(resource.getID());
                
                else if (resource instanceof SceneModel)
                {
                    //scenes aren't removed from packs
                }
                
                else
                    p.removeResource(resource.getID());
            }
            
            if (isResourceOpen(resource))
            {
                log.debug("Removing deleted resource from opened documents: " + resource);
                // forceClose is raised around the close so no save prompt appears for a resource
                // that is going away.
                forceClose = true;
                closeSingleDocument(resource.toString() + resource.getID());
                forceClose = false;
            }
        }
        
        // Resource, SceneModel and ISnippet are tested with else-if, so a resource is removed from
        // the game by the first branch that matches.
        if (resource instanceof Resource)
        {
            Game.getGame().removeResource((Resource) resource);
        }
        
        else if (resource instanceof SceneModel)
        {
            SceneModel scene = (SceneModel) resource;
            
            //delete the scene's thumbnail image
            FileHelper.delete(new File(Locations.getPath(Locations.getCurrentGameLocation(), "scenes") + scene.getID() + ".png"));
            
            //Load the scene, so we can remove anything that needs to be removed
            try
            {
                // A load failure is only logged; removal of the event snippet and the scene itself
                // continues.
                scene.load();
            }
            catch(IOException e)
            {
                log.error(e.getMessage(), e);
            }
            
            ISnippet eventSnippet = Game.getGame().getSnippetList().get(scene.getEventSnippetID());
            
            if(eventSnippet != null)
            {
                log.info("Removing... " + eventSnippet);
                onDeleteResource(eventSnippet);
            }
            log.info("End Removing scene-specific snippets from " + scene);
                        
            //Finally, remove the scene
            Game.getGame().removeScene(scene);
        }
        
        else if (resource instanceof ISnippet)
        {
            ISnippet snippet = (ISnippet) resource;
            
            // For every variable of the deleted snippet, the designer is asked to remove its
            // getter and setter blocks before the snippet leaves the game's snippet list.
            for (int ID : snippet.getVariables().keySet())
	        {
                IVariable var = snippet.getVariables().get(ID);
                
                SnippetDesigner.removeVarGetter(snippet, var);
                SnippetDesigner.removeVarSetter(snippet, var);
	        }
            
            Game.getGame().getSnippetList().remove(resource.getID());
        }
        
        //Also remove an actor type's sprite and event snippet
        if(resource instanceof IActorType)
        {
            // Both parts go through this same method recursively. The sprite branch later nulls
            // the sprite of every actor type that used it, and a missing event snippet arrives as
            // null.
            IActorType act = (IActorType) resource;
            onDeleteResource(act.getSprite());
            onDeleteResource(Game.getGame().getSnippetList().get(act.getEventSnippetID()));
        }
        
        //Clear references to the deleted resource in snippet variables
        for (ISnippet snip : Game.getGame().getSnippets())
        {
            for (int ID : snip.getVariables().keySet())
            {
                IVariable var = snip.getVariables().get(ID);
                AttributeType type = var.getType();
                
                if (type == AttributeType.ACTOR && resource instanceof IActorType)
                {
                    if (var.getRealValue() == resource)
                        var.setRealValue(null);
                }
                
                else if (type == AttributeType.ACTORTYPE && resource instanceof IActorType)
                {
                    if (var.getRealValue() == resource)
                        var.setRealValue(null);
                }
                
                else if (type == AttributeType.SOUND && resource instanceof ISoundClip)
                {
                    if (var.getRealValue() == resource)
                        var.setRealValue(null);
                }
            }
        }
                
        // Editors are told after the game state has been updated, so anything they read back no
        // longer contains the resource.
        for(CalleraDoc doc : openedDocuments)
        {
            doc.getResourceEditor().onDeleteResource(resource);
        }
        
        //Update the pages in the game center
        app.getGameCenter().refreshPage(resource);
        app.getGameCenter().refreshPackPages();
        app.getGameCenter().getLibrary().refreshCounts();
        
        // A null resource has no ID, so it stops here with nothing queued.
        if(resource == null)
        {
            return;
        }
        
        //Queue removal of the deleted resource's files
        int resourceID = resource.getID();
        
        final Object[] args;
        final Runnable r;
                
        // The file runnable deletes, for each animation index, the base image
        // "<location><id>-<index>.png" and one image per Game.Scale suffix. For example, sprite 7
        // with two animations loses 7-0.png, 7-1.png and their scaled variants. The animation
        // count is captured now, when the runnable is built.
        if (resource instanceof EditableSprite)
        {
            EditableSprite s = (EditableSprite) resource;
            
            final int numAnimations = s.getAnimations().size();
            
            args = new Object[] { numAnimations };
            
            r = new Runnable()
            {
                @Override
                public void run()
                {
                    String loc = Locations.getSavedResourceLocation(Game.getGame());
    
                    for (int i = 0; i < numAnimations; i++)
                    {   
                        String picLoc = loc + resourceID + "-";
                        picLoc += i;
                        picLoc += ".png";
                        
                        FileHelper.delete(new File(picLoc));
                        
                        for (Game.Scale scale : Game.Scale.values())
                        {
                            FileHelper.delete(new File(loc + resourceID + "-" + i + scale.getSuffix() + ".png"));
                        }
                    }
                }
            };
            
            //Now that the Sprite is deleted, null the sprite reference for all Actor Types that were using it
            for (IActorType type : Game.getGame().getAllActorTypes())
            {
            	// Only actor types whose sprite is non-null and has a different ID are skipped, so
            	// types using this sprite have it set to null, and types that already had no
            	// sprite are set to null again.
            	if (type.getSprite() != null && type.getSprite().getID() != s.getID())
            	{
            		continue;
            	}
            	
                type.setSprite(null);
            }
        }
        
        else if (resource instanceof EditableBackground)
        {
            EditableBackground b = (EditableBackground) resource;
            
            // Backgrounds use the same file naming as sprites, with the frame count of their
            // animation as the number of images.
            final int numAnimations = b.getAnimation().getNumFrames();
            
            args = new Object[] { numAnimations };
            
            r = new Runnable()
            {
                @Override
                public void run()
                {
                    String loc = Locations.getSavedResourceLocation(Game.getGame());
    
                    for (int i = 0; i < numAnimations; i++)
                    {   
                        String picLoc = loc + resourceID + "-";
                        picLoc += i;
                        picLoc += ".png";
                        
                        FileHelper.delete(new File(picLoc));
                        
                        for (Game.Scale scale : Game.Scale.values())
                        {
                            FileHelper.delete(new File(loc + resourceID + "-" + i + scale.getSuffix() + ".png"));
                        }
                    }
                }
            };
        }

        else if (resource instanceof ISoundClip)
        {
            // A sound has no count to record; its files are the ID followed by ".mp3" and by
            // ".ogg" in the saved resource location.
            args = new Object[0];
            
            r = new Runnable()
            {
                @Override
                public void run()
                {
                    String loc = Locations.getSavedResourceLocation(Game.getGame());
                    
                    loc += resourceID + ".mp3";
                    FileHelper.delete(new File(loc));
                    
                    loc = Locations.getSavedResourceLocation(Game.getGame());
                    
                    loc += resourceID + ".ogg";
                    FileHelper.delete(new File(loc));
                }
            };
        }
        
        else
        {
            // Other kinds have no files to delete, yet they still get a stub with an empty
            // runnable, so every deletion is queued in toDelete.
            args = new Object[0];
            
            r = new Runnable()
            {
                @Override
                public void run()
                {
                    //nothing to do
                }
            };
        }
        
        toDelete.add(new ResourceStub(resource.getID(), resource.getClass(), r, args));
    }
    
    /**
     * Files of deleted resources stay on disk until this runs. Each stub performs its delete once,
     * and then the queue is emptied.
     */
    public void removeDeletedResources()
    {        
        for(ResourceStub r : toDelete)
        {
            r.performDelete();
        }
        
        toDelete.clear();
    }
    
    //==========================================================
    // On Edit Resource Name - Refresh Opened Tab Names - Start
    //==========================================================
    public void refreshCurrentTab()
    {
        // The tab's document name is rebuilt as the CalleraDoc name plus the resource ID and
        // renamed when it differs, and the title gets a trailing "*" while the document is dirty.
        // For example, renaming "Hero" with ID 12 to "Villain" turns the document "Hero12" into
        // "Villain12" with the title "Villain*" if it is unsaved.
        final AbstractEditorComponent editor = getCurrentComponent();
        if (editor == null)
            return;
        CalleraDoc doc = editor.getDocument();
        AbstractResource r = doc.getResource();
        String currName = getCurrentDocument().getName();
        String newDocName = currName + r.getID();
        if (!getActiveDocument().getName().equals(newDocName))
            renameDocument(getActiveDocument().getName(), newDocName);
        
        if(doc.isDirty())
            getActiveDocument().setTitle(currName + "*");
        else
            getActiveDocument().setTitle(currName);
        
        updateDocument(newDocName);
    }

    /**
     * Finds the tab under the document's current name plus ID, so a tab still registered under an
     * older name is not found and only a debug line is logged; refreshTabAfterRename covers that
     * case.
     */
    public void refreshTab(final AbstractEditorComponent editor)
    {
        if (editor == null)
            return;
        
        CalleraDoc doc = editor.getDocument();
        AbstractResource r = doc.getResource();
        String currName = doc.getName();
        String newDocName = currName + r.getID();
        
        DocumentComponent c = getDocument(newDocName);
        
        if(c == null)
        {
            log.debug("Unable to refresh document (" + currName + ")");
            return;
        }
            
        if(!c.getName().equals(newDocName))
            renameDocument(c.getName(), newDocName);
        
        if(doc.isDirty())
            c.setTitle(currName + "*");
        else
            c.setTitle(currName);

        updateDocument(newDocName);
    }
    
    /**
     * Looks the tab up under the previous name plus ID, renames it to the current name plus ID,
     * then refreshes the dirty marker in the title. If nothing matches, a warning is logged and
     * nothing changes.
     */
    public void refreshTabAfterRename(final AbstractEditorComponent editor, final String oldName)
    {
        if (editor == null)
            return;
        CalleraDoc doc = editor.getDocument();
        AbstractResource r = doc.getResource();
        String currName = doc.getName();
        String newDocName = currName + r.getID();
            
        DocumentComponent c = getDocument(oldName + r.getID());
        
        if(c == null)
        {
            log.warn
            (
                "Unable to refresh document.\n" + 
                "If you're opening up a code mode snippet, ignore this message unless you think something is wrong.\n" +
                "If you just closed a document, ignore this message."
            );
            return;
        }
            
        if(!c.getName().equals(newDocName))
            renameDocument(c.getName(), newDocName);
        
        if(doc.isDirty())
            c.setTitle(currName + "*");
        else
            c.setTitle(currName);
             
        updateDocument(newDocName);
    }
    
    //==========================================================
    // On Edit Resource Name - Refresh Opened Tab Names - End
    //==========================================================
    
    //============================================================
    // DOCUMENT TAB LISTENERS (FOR WHEN THE USER CANCELS THE CLOSE A DOC)
    //============================================================
    
    @Override
    public void documentComponentClosed(final DocumentComponentEvent e)
    {
        // Runs after the pane has actually removed the tab, that is, once documentComponentClosing
        // has not vetoed the close.
        finishClosingDocument(e.getDocumentComponent());
    }
    
    /**
     * Tabs without a resource editor, or a null component, are ignored, so only resource documents
     * are torn down and logged.
     */
    private void finishClosingDocument(final DocumentComponent dc)
    {
        AbstractEditor editor = getEditorForDocument(dc);
        
        if (editor != null)
        {
            log.debug("Closed Document: " + dc.getName());
            finishClosingDocument(editor);
        }
    }
    
    /**
     * The document is marked clean for the close and dropped from openedDocuments before its
     * component is closed and its editor cleared. When this was the last open document, the app is
     * told that every document is closed.
     */
    private void finishClosingDocument(AbstractEditor editor)
    {
        if(editor != null)
        {
            editor.getDocument().markAsCleanForClose();
            openedDocuments.remove(editor.getDocument());
            
            CalleraDoc doc = editor.getDocument();
            
            editor.getEditorComponent().close();
            doc.clearEditor();
            doc.closed();
            
            editor = null;
            SW.get().repaint();
            
            // A new scene or behavior closed unsaved leaves the page that listed it through its tab.
            if(doc.isNew())
                app.getGameCenter().refreshPage(doc.getResource());
                        
            if(openedDocuments.isEmpty())
                Actions.allDocsClosed();
        }
    }
    
    /**
     * Decides whether a tab may close; calling setAllowClosing(false) vetoes it. This returns at
     * once while forceClose is set. Otherwise the atlases of the edited model are marked dirty,
     * and a dirty document is then discarded, autosaved or put to the user, while a clean one is
     * simply dropped from openedDocuments.
     */
    @Override
    public void documentComponentClosing(final DocumentComponentEvent e)
    {
        if (forceClose)
            return;
        
        final DocumentComponent toClose = e.getDocumentComponent();
        final AbstractEditor editor = getEditorForDocument(toClose);
        
        //obtain which atlases are affected... then mark them as dirty
        if(editor != null)
        {   
            Set<Integer> atlases = getAtlasesForResource(editor.model);
            
            for(Integer i : atlases)
            {
                Atlas a = Game.getGame().getAtlases().get(i);
                
                if(a != null)
                {
                    a.markAsDirty();
                }
            }
        }
        
        if(editor != null && editor.getDocument().isDirty())
        {
            final Workspace w;
            w = this;
            
            final CalleraDoc doc;
            doc = editor.getDocument();
            
            final AbstractResource r;
            r = doc.getResource();
            
            final String header = lang.get("globals.confirmchanges", doc.getName());
            String smallPrint;
            
            smallPrint = lang.get("globals.confirmchanges.lost");
                        
            // Holding Control while closing discards the unsaved changes without asking.
            if (ModifierTracker.isControlDown())
            {
                discard(doc);
            }
            
            else if (Session.instance().fetchBool(Session.PREFS_AUTOSAVE))
            {
                // With autosave, this close is vetoed while the resource and the game are saved.
                // The callback then closes the tab again by name; the document is clean by then,
                // so the second pass takes the clean branch.
                toClose.setAllowClosing(false);
                saveResourceToDisk(doc);
                
                SW.get().getApp().saveGame(new AppCallback(SW.get().getApp())
                {
                    @Override
                    public void callWhenDone(boolean status)
                    {
                        doc.writtenToDisk();
                        w.closeSingleDocument(toClose.getName());
                    }
                });
            }
            
            else
            {
                TaskManager.preShowDialog();
    
                final UI.Choice result;
                result = UI.showYesNoCancelPrompt
                (
                    header,
                    smallPrint,
                    lang.get("globals.save"),
                    lang.get("globals.nosave"),
                    lang.get("globals.cancel")
                );
                
                if (result == UI.Choice.YES)
                {
                    saveResourceToDisk(doc);
                    removeFromOpenedDocuments(doc);
                    // The key is kept with a null value rather than removed; discard tests the
                    // working copy for null before reverting.
                    workingCopies.put(r.getID(), null);
                    doc.writtenToDisk();
                }
                
                else if (result == UI.Choice.NO)
                    discard(doc);
                
                else if (result == UI.Choice.CANCEL)
                    toClose.setAllowClosing(false);
                
                // TaskManager.preShowDialog and postShowDialog bracket the modal prompt whichever
                // button was chosen.
                TaskManager.postShowDialog();
            }
        }
        
        else if (editor != null)
        {
            removeFromOpenedDocuments(editor.getDocument());

            CalleraDoc doc = editor.getDocument();
            AbstractResource r = doc.getResource();

            // On a clean close, an actor's sprite, a background or a tileset has its cache and
            // disk state marked clean.
            if (r instanceof IActorType)
            {
                IActorType act = (IActorType) r;
                EditableSprite sprite = act.getSprite();
                sprite.markCacheAsClean();
                sprite.markDiskAsClean();
            }
            
            else if (r instanceof EditableBackground)
            {
                ((EditableBackground) r).markDiskAsClean();
                ((EditableBackground) r).markCacheAsClean();
            }
            
            else if (r instanceof EditableTileset)
            {
                ((EditableTileset) r).markDiskAsClean();
                ((EditableTileset) r).markCacheAsClean();
            }
        }
    }
    
    /**
     * A new document's resource is removed from the game again. An existing one is reverted: a
     * scene is read from disk and its event snippet restored from its snapshot, a snippet is
     * restored from its snapshot, and anything else is reset from its working copy. In every case
     * the document leaves openedDocuments.
     */
    private void discard(final CalleraDoc doc)
    {
        final Workspace w;
        w = this;
        
        AbstractResource r = doc.getResource();
        
        //Delete the newly created resource from the game
        if (doc.isNew())
        {
            if (r instanceof SceneModel)
            {
                SceneModel scene = (SceneModel) r;
                
                // When the discarded scene is the default scene, the loop takes only the first
                // element of the backward-sorted scene list as the new default; with no scenes the
                // default is left unchanged.
                if (Game.getGame().getDefaultScene() == scene.getID())
                {
                    //Use the first scene in backwards sort order as the new default
                    for (AbstractResource s : Util.sortBackward(Game.getGame().getScenes()))
                    {
                        Game.getGame().setDefaultScene(s.getID());
                        break;
                    }
                }

                Game.getGame().removeScene(scene);
                
                ISnippet eventSnippet = Game.getGame().getSnippetList().get(scene.getEventSnippetID());
                
                if (eventSnippet != null)
                {
                    log.info("Removing... " + eventSnippet);
                    w.onDeleteResource(eventSnippet);
                }
                
                log.info("End Removing scene-specific snippets from " + scene);
            }
            
            else if (r instanceof ISnippet)
            {
                ISnippet snip = (ISnippet) r;
                Game.getGame().getSnippetList().remove(snip.getID());
            }

            else if (r instanceof IActorType)
            {
                // The event snippet is deleted first. The later onDeleteResource call for the
                // actor then finds no snippet under that ID, since the first deletion removed it
                // from the list, and handles the resulting null.
                IActorType act = (IActorType) r;
                ISnippet eventSnippet = Game.getGame().getSnippetList().get(act.getEventSnippetID());
                
                if (eventSnippet != null)
                {
                    onDeleteResource(eventSnippet);
                }
                
                onDeleteResource(r);
            }
            
            else
                onDeleteResource(r);
            
            app.getGameCenter().refreshPage(doc.getResource());
        }
        
        //Replace the unsaved *disk* resource with existing saved one
        else
        {
            if (r instanceof SceneModel)
            {
                SceneModel scene = (SceneModel) r;
                ISnippet snippet = Game.getGame().getSnippetList().get(scene.getEventSnippetID());
                undoSnippetChanges(snippet);

                try
                {
                        SceneReader.read(Game.getGame(), scene);
                }
                catch (IOException e1)
                {
                        log.error(e1.getMessage(), e1);
                }
            }
            
            else if (r instanceof ISnippet)
            {
                ISnippet snippet = (ISnippet) r;
                undoSnippetChanges(snippet);
            }
            
            else
            {
                log.info("Reverting to old state.");
                
                // The resource is reset from its working copy only when one exists. An actor type
                // also resets its sprite from the sprite's own entry and rolls back its event
                // snippet from its snapshot.
                AbstractResource wc = workingCopies.get(r.getID());
                
                if(wc != null)
                    r.setTo(wc);
                
	            if (r instanceof IActorType)
	            {
	                IActorType act = (IActorType) r;
	                EditableSprite sprite = act.getSprite();
	                
	                wc = workingCopies.get(sprite.getID());
	                
	                if(wc != null)
	                    sprite.setTo(wc);
	                
	                sprite.markCacheAsClean();
	                sprite.markDiskAsClean();
	                
	                ISnippet snippet = Game.getGame().getSnippetList().get(act.getEventSnippetID());
	                undoSnippetChanges(snippet);
	            }
	            
	            else if (r instanceof EditableBackground)
	            {
	                ((EditableBackground) r).markDiskAsClean();
	                ((EditableBackground) r).markCacheAsClean();
	            }
	            
	            else if (r instanceof EditableTileset)
	            {
	                ((EditableTileset) r).markDiskAsClean();
	                ((EditableTileset) r).markCacheAsClean();
                }
            }
        }

        removeFromOpenedDocuments(doc);
    }

    /**
     * Restores both the block structure and the code text. When no text was stored for the ID, the
     * user data is set to null.
     */
    private void undoSnippetChanges(ISnippet snippet)
    {
        // Nothing to restore without an event snippet or a snapshot of it.
        if(snippet == null || !workingSnippets.containsKey(snippet.getID()))
            return;
        snippet.setTo(workingSnippets.get(snippet.getID()));
        snippet.setUserData(workingSources.get(snippet.getID()));
    }
    
    /**
     * Refreshes the favorites palette of a design editor, swaps the Edit and View menus over to
     * the activated editor, and enables or disables the reload, close and export actions by
     * comparing the tab's display title with the localized titles.
     */
    @Override
    public void documentComponentActivated(final DocumentComponentEvent e)
    {
        final DocumentComponent c = e.getDocumentComponent();
        
        final AbstractEditor editor = getEditorForDocument(c);
        
        //If we're in snippet editing, a new block may have been 
        //added to favorites, so we need to update the palette
        if (editor instanceof SnippetDesignEditor)
	    {
	        SnippetDesignEditor sd = (SnippetDesignEditor) editor;
	        sd.updateFavorites();
	    }
        
        //unmount previous menus
        SW.get().getApp().unmountEditMenu();
        SW.get().getApp().unmountViewMenu();
        
        //mount current menu
        if (editor != null && editor.getEditorComponent() != null)
        {        	  
        	// An editor mounts its own Edit items and adds to a freshly populated View menu. A tab
        	// without an editor gets both menus repopulated, and the Edit menu is hidden.
        	editor.getEditorComponent().mountMenu(SW.get().getApp().getEditMenu());              
            SW.get().getApp().populateViewMenu(SW.get().getApp().getViewMenu());
            editor.getEditorComponent().mountViewMenu(SW.get().getApp().getViewMenu());
            SW.get().getApp().getEditMenu().setVisible(true);
        }

        else
        {   
            SW.get().getApp().populateEditMenu(SW.get().getApp().getEditMenu());
            SW.get().getApp().populateViewMenu(SW.get().getApp().getViewMenu());
            SW.get().getApp().getEditMenu().setVisible(false);
        }
        
        
        log.debug("Activated: " + c.getDisplayTitle());
        
        //Switch Save/Close Game Buttons
        if (!c.getDisplayTitle().equals(lang.get("gamecenter.title")) && !c.getDisplayTitle().equals(lang.get("welcome.tabtitle")))
        {
            // The forge center tab can close the game but not reload; any other resource tab can
            // do both and enables the Edit menu.
            if (c.getDisplayTitle().equals(lang.get("forgecenter.title")))
            {
                Actions.getAction("menu.file.reload").setEnabled(false);
                Actions.getAction("menu.file.closemap").setEnabled(true);
            }
            
            else
            {
                JMenu menu = SW.get().getApp().getEditMenu();
                menu.setEnabled(true);
                Actions.getAction("menu.file.reload").setEnabled(true);
                Actions.getAction("menu.file.closemap").setEnabled(true);
            }
        }
                
        else
        {
            Actions.getAction("menu.file.reload").setEnabled(false);
            Actions.getAction("menu.file.closemap").setEnabled(false);
        }
                
        //refresh export buttons in both welcome center and forge
        if (c.getDisplayTitle().equals(lang.get("forgecenter.title")))
        {
            // Export is only disabled here when no game is open; otherwise its state is left as it
            // was.
            if (Game.noGameOpened())
            {
                Actions.getAction("menu.file.exportgame").setEnabled(false);                
            }
        }
        else if (c.getDisplayTitle().equals(lang.get("welcome.tabtitle")))
            SW.get().getApp().getWelcomeCenter().refreshExportButton();
    }
    
    /**
     * The document is found by resource name plus ID, matching the naming in addTabImpl, and
     * closed with the flag raised so no prompt appears.
     */
    public void forceClose(final CalleraDoc doc)
    {
        forceClose = true;
        
        log.debug(doc.getResource().getName() + doc.getResource().getID());
        closeSingleDocument(doc.getResource().getName() + doc.getResource().getID());
        
        forceClose = false;
    }
    
    @Override
    public void documentComponentDeactivated(final DocumentComponentEvent e)
    {
        final DocumentComponent c = e.getDocumentComponent();
        final AbstractEditor editor = getEditorForDocument(c);
    
        // Leaving a scene editor disables the menu accelerator bypass and the global key
        // dispatcher; nothing in this class turns them back on.
        if (editor instanceof SceneEditor)
        {
            SW.get().getMenuAcceleratorBypass().disable();
            SW.get().getGlobalKeyDispatcher().disable();
        }
    
    }
    
    /**
     * Opening, moving and moving-in-progress need no handling; these empty bodies only satisfy the
     * listener interface.
     */
    @Override
    public void documentComponentOpened(final DocumentComponentEvent e) { }
    
    @Override
    public void documentComponentMoved(final DocumentComponentEvent e) { }
    
    @Override
    public void documentComponentMoving(final DocumentComponentEvent e) { }
    //============================================================
    // DOCUMENT TAB LISTENERS (FOR WHEN THE USER CANCELS THE CLOSE A DOC) - END
    //============================================================

}
