package callera.sw.editors.scene;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.util.function.Consumer;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;

import org.apache.log4j.Logger;

import callera.core.engine.actor.IActorType;
import callera.core.lib.Game;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.app.doc.AbstractEditor;
import callera.sw.app.doc.AbstractEditorComponent;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;
import callera.sw.editors.scene.dialogs.ScenePropertiesPanel;
import callera.sw.editors.scene.layerviews.InteractiveLayerView;
import callera.sw.editors.scene.layerviews.LayerView;
import callera.sw.editors.snippet.AttachedEventsPanel;
import callera.sw.io.write.resource.SceneWriter;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;
import callera.sw.util.gfx.ImageUtil;

/**
 * The tab of a scene: the Designer canvas and a side bar with the tools, the column and row
 * tools, the tile layer to edit (or a new one), the tile and actor type to place, and the scene's
 * properties; beside the canvas, the scene's events. Edits go into the SceneModel; a save to
 * disk writes it through SceneWriter with a new thumbnail.
 */
public class SceneTab extends JPanel implements AbstractEditorComponent
{
	private static final Logger log = Logger.getLogger(SceneTab.class);
	private static final LanguagePack lang = LanguagePack.get();

	private final CalleraDoc doc;
	private final SW sw;
	private final Designer designer;
	private final JScrollPane scroller;
	private final JComboBox<IActorType> actorTypes;
	private final AttachedEventsPanel events;
	private AbstractEditor editor;

	// The scene tab whose designer the scene keys were last given to.
	private static SceneTab keysOwner;

	public SceneTab(CalleraDoc doc, SW sw, SceneModel scene)
	{
		super(new BorderLayout());
		this.doc = doc;
		this.sw = sw;
		designer = new Designer(scene, doc::markAsDirty);
		scroller = new JScrollPane(designer);
		setBackground(Theme.EDITOR_BG_COLOR);

		JPanel side = new JPanel();
		side.setLayout(new BoxLayout(side, BoxLayout.Y_AXIS));
		side.setBackground(Theme.BG_COLOR);

		JPanel tools = new JPanel();
		tools.setOpaque(false);
		ButtonGroup group = new ButtonGroup();
		final java.util.EnumMap<Tools.Tool, JToggleButton> toolButtons = new java.util.EnumMap<Tools.Tool, JToggleButton>(Tools.Tool.class);

		for(final Tools.Tool t : Tools.Tool.values())
		{
			JToggleButton b = new JToggleButton(lang.get("scene.tool." + t.name().toLowerCase()), t == designer.getTool());
			b.addActionListener(e -> designer.useTool(t));
			group.add(b);
			tools.add(b);
			toolButtons.put(t, b);
		}

		// The tool may also be set from outside (a new scene starts with the pencil).
		designer.addPropertyChangeListener("tool", e -> toolButtons.get(e.getNewValue()).setSelected(true));

		final JComboBox<LayerView> layers = new JComboBox<LayerView>();
		refreshLayers(layers);
		layers.addActionListener(e ->
		{
			if(layers.getSelectedItem() instanceof InteractiveLayerView)
				designer.setLayer((InteractiveLayerView) layers.getSelectedItem());
		});
		layers.addPopupMenuListener(new javax.swing.event.PopupMenuListener()
		{
			public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e) { refreshLayers(layers); }
			public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) { }
			public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e) { }
		});

		final JComboBox<EditableTile> tiles = new JComboBox<EditableTile>();
		tiles.setRenderer(new DefaultListCellRenderer()
		{
			@Override
			public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index, boolean sel, boolean focus)
			{
				super.getListCellRendererComponent(list, value, index, sel, focus);
				EditableTile t = (EditableTile) value;
				java.awt.Image img = t == null ? null : t.getDefaultAnimation().getImage(0);
				setIcon(img == null ? null : new ImageIcon(ImageUtil.downsize(img, 32)));
				setText(t == null ? "" : String.valueOf(t.getID()));
				return this;
			}
		});
		tiles.addActionListener(e -> designer.setTile((EditableTile) tiles.getSelectedItem()));

		final JComboBox<EditableTileset> tilesets = new JComboBox<EditableTileset>(Game.getGame().getResourcesOfType(EditableTileset.class).toArray(new EditableTileset[0]));
		tilesets.addActionListener(e ->
		{
			tiles.removeAllItems();
			EditableTileset ts = (EditableTileset) tilesets.getSelectedItem();

			if(ts != null)
			{
				ts.loadImages();

				for(EditableTile t : ts.getTiles())
				{
					if(t != null && t.getDefaultAnimation().getNumFrames() > 0)
						tiles.addItem(t);
				}
			}
		});
		tilesets.setSelectedIndex(tilesets.getItemCount() > 0 ? 0 : -1);

		actorTypes = new JComboBox<IActorType>(Game.getGame().getResourcesOfType(IActorType.class).toArray(new IActorType[0]));
		actorTypes.addActionListener(e -> designer.setActorType((IActorType) actorTypes.getSelectedItem()));
		designer.setActorType((IActorType) actorTypes.getSelectedItem());

		// The grid tools add or delete a column at the right edge or a row at the bottom.
		JPanel grid = new JPanel(new GridLayout(0, 2));
		grid.setOpaque(false);
		grid.add(actionButton("tools.inscol", () -> designer.getModel().resizeInTiles(1, 0)));
		grid.add(actionButton("tools.delcol", () -> designer.getModel().resizeInTiles(-1, 0)));
		grid.add(actionButton("tools.insrow", () -> designer.getModel().resizeInTiles(0, 1)));
		grid.add(actionButton("tools.delrow", () -> designer.getModel().resizeInTiles(0, -1)));

		side.add(tools);
		side.add(grid);
		side.add(UI.createLabel(lang.get("scene.layer")));
		side.add(layers);
		side.add(actionButton("scene.layer.newtilelayer", () ->
		{
			designer.setLayer(designer.getModel().addTileLayer(lang.get("scene.layer") + " " + designer.getModel().getNumTileLayers()));
			refreshLayers(layers);
		}));
		side.add(UI.createLabel(lang.get("scene.tile")));
		side.add(tilesets);
		side.add(tiles);
		side.add(UI.createLabel(lang.get("scene.actortype")));
		side.add(actorTypes);
		side.add(new ScenePropertiesPanel(designer.getModel(), () ->
		{
			doc.markAsDirty();
			designer.repaint();
		}));

		// At the top of the bar, so each row keeps its own height.
		JPanel sideHolder = new JPanel(new BorderLayout());
		sideHolder.setBackground(Theme.BG_COLOR);
		sideHolder.add(side, BorderLayout.NORTH);
		add(sideHolder, BorderLayout.WEST);

		// The scene's own event behavior, in the block designer, beside the canvas.
		events = new AttachedEventsPanel(this, scene);
		final JTabbedPane pages = new JTabbedPane();
		pages.addTab(lang.get("scene.tab.scene"), scroller);
		pages.addTab(lang.get("scene.tab.events"), events);
		pages.addChangeListener(e ->
		{
			if(pages.getSelectedComponent() == events)
				events.open();
		});
		add(pages, BorderLayout.CENTER);
	}

	/**
	 * A button for an action of the scene: it makes the edit, marks the scene changed and shows it
	 * again.
	 */
	private JButton actionButton(String key, Runnable edit)
	{
		SAction a = Actions.getAction(key).getCopy();
		a.setListener(e ->
		{
			edit.run();
			doc.markAsDirty();
			designer.revalidate();
			designer.repaint();
		});
		JButton b = new JButton(a);
		b.setAlignmentX(CENTER_ALIGNMENT);
		return b;
	}

	/**
	 * Takes a deleted actor type's instances out of the scene and the type out of the list.
	 */
	public void removeActorType(IActorType type)
	{
		designer.removeActorsOf(type);
		actorTypes.removeItem(type);
	}

	private void refreshLayers(JComboBox<LayerView> box)
	{
		Object selected = designer.getLayer();
		box.removeAllItems();

		for(LayerView l : designer.getModel().getReverseSortedLayers())
		{
			if(l instanceof InteractiveLayerView)
				box.addItem(l);
		}

		box.setSelectedItem(selected);
	}

	public Designer getCanvas()
	{
		return designer;
	}

	@Override
	public CalleraDoc getDocument()
	{
		return doc;
	}

	@Override
	public AbstractEditor getEditor()
	{
		return editor;
	}

	@Override
	public void init(AbstractEditor editor)
	{
		this.editor = editor;
	}

	/**
	 * The SceneModel already holds the edits; a save to disk writes it and its thumbnail. The
	 * event behavior is saved with the scene.
	 */
	@Override
	public void save(boolean toMemory)
	{
		events.save(toMemory);

		if(!toMemory)
		{
			SceneModel m = designer.getModel().getModel();
			m.setSaveCount(m.getSaveCount() + 1);
			SceneWriter.write(designer.getModel(), Game.getGame());
			SceneWriter.saveThumbnailToDisk(Game.getGame(), designer);
		}
	}

	@Override
	public void close()
	{
		events.close();

		if(keysOwner == this)
		{
			keysOwner = null;
			sw.getGlobalKeyDispatcher().disable();
			sw.getMenuAcceleratorBypass().disable();
		}
	}

	/**
	 * The zoom and the scroll position: "zoom,x,y".
	 */
	@Override
	public String exportState()
	{
		Point p = scroller.getViewport().getViewPosition();
		return designer.getZoom() + "," + p.x + "," + p.y;
	}

	@Override
	public void importState(String state)
	{
		try
		{
			String[] s = state.split(",");
			designer.setZoom(Double.parseDouble(s[0]));
			scroller.getViewport().setViewPosition(new Point(Integer.parseInt(s[1]), Integer.parseInt(s[2])));
		}
		catch(RuntimeException e)
		{
			log.warn("Bad scene view state: " + state);
		}
	}

	/**
	 * The scene tab is active: the standard Edit menu, and the scene keys go to the designer.
	 */
	@Override
	public void mountMenu(JMenu editMenu)
	{
		sw.getApp().populateEditMenu(editMenu);
		sw.getGlobalKeyDispatcher().enable(designer);
		sw.getMenuAcceleratorBypass().enable();
		keysOwner = this;
	}

	@Override
	public void mountViewMenu(JMenu viewMenu)
	{
		JMenuItem in = new JMenuItem(lang.get("scene.zoomin"));
		in.addActionListener(e -> designer.setZoom(designer.getZoom() * 2));
		JMenuItem out = new JMenuItem(lang.get("scene.zoomout"));
		out.addActionListener(e -> designer.setZoom(designer.getZoom() / 2));
		viewMenu.addSeparator();
		viewMenu.add(in);
		viewMenu.add(out);
	}

	/**
	 * Asks which scene to use, opens it, and hands its tab to the action.
	 */
	public static void openChosenScene(final Consumer<SceneTab> action)
	{
		Object[] scenes = Game.getGame().getScenes().toArray();

		if(scenes.length == 0)
		{
			return;
		}

		final Object choice = JOptionPane.showInputDialog(SW.get(), lang.get("scene.choose"), lang.get("scene.choose"), JOptionPane.PLAIN_MESSAGE, null, scenes, scenes[0]);

		if(choice == null)
		{
			return;
		}

		SW.get().getWorkspace().openResource((SceneModel) choice, false, new AppCallback(SW.get().getApp())
		{
			@Override
			public void callWhenDone(boolean status)
			{
				CalleraDoc d = SW.get().getWorkspace().getDocumentForResource((SceneModel) choice);

				if(status && d != null && d.getResourceEditor() != null)
				{
					SceneTab tab = (SceneTab) d.getResourceEditor().getEditorComponent();
					action.accept(tab);
					tab.doc.markAsDirty();
					tab.designer.repaint();
				}
			}
		});
	}
}
