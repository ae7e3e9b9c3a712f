/*
 * Hosts the block editor of one behavior. The constructor reads the saved design XML once and
 * gives each event of the model its own EditArea, keyed by event ID and added as a card of the
 * canvas under that ID. Selecting an event in EventsPane switches the card and moves the one
 * shared trash can into that area, and all areas share one undo manager. The static helpers build
 * getter, setter and custom block parameter definitions and register them in Definitions. Saving
 * puts every area's groups into one XML document, writes it to the design file and then calls
 * SnippetsWriter.convert.
 */
package callera.sw.editors.snippet.designer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import callera.core.engine.snippet.BehaviorEvent;
import callera.core.engine.snippet.GameAttribute;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.app.doc.AbstractEditorComponent;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.BlockTheme;
import callera.sw.editors.snippet.designer.block.Group;
import callera.sw.editors.snippet.designer.codemap.BYOBCodeMap;
import callera.sw.editors.snippet.designer.dnd.BlockDragManager;
import callera.sw.editors.snippet.designer.palette.FavoritePalette;
import callera.sw.editors.snippet.designer.palette.Palette;
import callera.sw.editors.snippet.designer.palette.tree.TreeNode;
import callera.sw.editors.snippet.designer.search.BlockDefinitionPattern;
import callera.sw.io.write.resource.SnippetsWriter;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Loader;
import callera.sw.util.Util;

/**
 * The block designer of a design-mode behavior: the list of its events, the canvas (EditArea) of
 * the selected event, the palette and the trash can, with one undo history.
 */
public class SnippetDesigner extends JPanel
{
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(SnippetDesigner.class);
	private static final LanguagePack lang = LanguagePack.get();

	private final ISnippet model;
	private final AbstractEditorComponent tab;
	/**
	 * Maps event ID to its edit area. The key is also the area's card name in canvas, and
	 * insertion order is the order writeDesignXML and updateIdentifiers visit the areas.
	 */
	private final Map<Integer, EditArea> areas = new LinkedHashMap<Integer, EditArea>();
	private final CardLayout cards = new CardLayout();
	private final JPanel canvas = new JPanel(cards);
	private final JLabel label = new JLabel(" ");
	private final DesignerUndoManager undoManager = new DesignerUndoManager();
	private final TrashCan trashCan = new TrashCan();
	private final EventsPane eventsPane = new EventsPane();
	private final Palette palette;
	private final FavoritePalette favorites;
	/**
	 * Stays -1 until showEvent runs; getEditArea looks this ID up in areas, so it returns null
	 * until an event is shown.
	 */
	private int currentEventID = -1;

	/**
	 * Re-lays out every group of the shown area and does nothing while no event is shown.
	 */
	private final Action arrangeAction = new AbstractAction(lang.get("block.arrange"))
	{
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e)
		{
			if(getEditArea() != null)
			{
				getEditArea().refreshAllGroups(true);
				getEditArea().repaint();
			}
		}
	};

	public SnippetDesigner(ISnippet model, AbstractEditorComponent tab)
	{
		super(new BorderLayout());
		this.model = model;
		this.tab = tab;
		palette = new Palette(this, model);
		favorites = new FavoritePalette(this, model);
		// Read once; the same full XML string is passed to every EditArea along with that area's
		// event ID. If it can't be read, readDesign throws and the designer is not built.
		String xml = readDesign();

		ArrayList<BehaviorEvent> events = new ArrayList<BehaviorEvent>(model.getEvents().values());
		// Sorted by getOrder so the list rows and the cards follow the behavior's event order
		// rather than the map's iteration order.
		events.sort(Comparator.comparingInt(BehaviorEvent::getOrder));

		for(BehaviorEvent e : events)
		{
			addArea(new EditArea(e.getID(), tab, this, model, xml, false));
			eventsPane.model.addElement(e);
		}

		JPanel center = new JPanel(new BorderLayout());
		center.add(canvas);
		center.add(label, BorderLayout.SOUTH);

		JSplitPane right = new JSplitPane(JSplitPane.VERTICAL_SPLIT, palette, favorites);
		right.setResizeWeight(0.8);
		right.setPreferredSize(new Dimension(300, 400));
		add(eventsPane, BorderLayout.WEST);
		add(center);
		add(right, BorderLayout.EAST);

		// Selecting row 0 fires the list's selection listener, which calls showEvent. With no
		// events nothing is shown and getEditArea returns null.
		if(!events.isEmpty())
		{
			eventsPane.list.setSelectedIndex(0);
		}

		// Loading the blocks sets their fields; the history starts after that.
		undoManager.discardAllEdits();
	}

	/**
	 * Reads the whole design source as UTF-8. An I/O error is logged and rethrown unchecked, so
	 * the constructor fails instead of starting with an empty design.
	 */
	private String readDesign()
	{
		try(InputStream in = SnippetsWriter.getSourceAsStream(model))
		{
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The area keeps a reference to its scroll pane, which removeEvent later takes off the canvas.
	 * The viewport listener re-places the trash can on every scroll or resize, so it stays in the
	 * visible corner.
	 */
	private void addArea(EditArea area)
	{
		JScrollPane scroller = new JScrollPane(area);
		scroller.getVerticalScrollBar().setUnitIncrement(16);
		area.setScrollPane(scroller);
		scroller.getViewport().addChangeListener(e -> placeTrashCan());
		areas.put(area.getEventID(), area);
		canvas.add(scroller, String.valueOf(area.getEventID()));
		canvas.revalidate();
	}

	/**
	 * Switches the card and the trash can but not the list selection. Callers that start outside
	 * the list, such as findAllBlocks, also call eventsPane.select.
	 */
	private void showEvent(int eventID)
	{
		currentEventID = eventID;
		cards.show(canvas, String.valueOf(eventID));
		placeTrashCan();
	}

	/** The trash can sits in the bottom right corner of the visible part of the current canvas. */
	private void placeTrashCan()
	{
		EditArea area = getEditArea();

		if(area == null)
		{
			return;
		}

		// A single trash can is moved into whichever area is shown. Index 0 puts it first among
		// the area's children, and Swing paints that child on top.
		if(trashCan.getParent() != area)
		{
			area.add(trashCan, 0);
		}

		Rectangle r = area.getVisibleRect();
		Dimension d = trashCan.getPreferredSize();
		// Keeps an 8 px margin from the bottom right of the visible rectangle. For a visible rect
		// at (0, 200) sized 600×400 and a 40×50 trash can, the bounds start at x = 600 − 40 − 8 =
		// 552 and y = 200 + 400 − 50 − 8 = 542.
		trashCan.setBounds(r.x + r.width - d.width - 8, r.y + r.height - d.height - 8, d.width, d.height);
		area.repaint();
	}

	public ISnippet getModel()
	{
		return model;
	}

	public EditArea getEditArea()
	{
		return areas.get(currentEventID);
	}

	public Map<Integer, EditArea> getEditAreas()
	{
		return areas;
	}

	public DesignerUndoManager getUndoManager()
	{
		return undoManager;
	}

	public TrashCan getTrashCan()
	{
		return trashCan;
	}

	public Action getArrangeAction()
	{
		return arrangeAction;
	}

	public EventsPane getEventsPane()
	{
		return eventsPane;
	}

	public void setLabelText(String text)
	{
		// A null or empty text becomes a single space, so the status label keeps its height.
		label.setText(text == null || text.isEmpty() ? " " : text);
	}

	public boolean isOnSearchPage()
	{
		return palette.isOnSearchPage();
	}

	public void highlightInPalette(Block b)
	{
		palette.showBlock(b.getDefinition().tag);
	}

	/** A palette block for the tag (made for the palette when it is not on a page). */
	public Block getBlock(String tag)
	{
		return palette.getBlock(tag);
	}

	public void updateFavorites()
	{
		favorites.refresh();
	}

	/** Marks the blocks of one kind in this behavior and lists the other behaviors using it. */
	public void findAllBlocks(Definition d)
	{
		// Each area with a match is shown and selected in turn, so the last matching area in map
		// order ends up visible.
		SW.get().getBlockFinder().clearHighlights();

		for(EditArea area : areas.values())
		{
			if(area.highlightDefinition(d))
			{
				showEvent(area.getEventID());
				eventsPane.select(area.getEventID());
			}
		}

		List<ISnippet> found = SW.get().getBlockFinder().findBehaviors(new BlockDefinitionPattern(d));
		// This behavior is left out of the results. If any other behavior remains, the user picks
		// one from a dialog with the first one preselected, and the pick is opened.
		found.remove(model);

		if(!found.isEmpty())
		{
			Object picked = JOptionPane.showInputDialog(this, lang.get("block.find.results"), lang.get("block.act.find.behavior"), JOptionPane.PLAIN_MESSAGE, null, found.toArray(), found.get(0));

			if(picked != null)
			{
				SW.get().getWorkspace().openResource((ISnippet) picked, false);
			}
		}
	}

	/** Recomputes the issues of this behavior: custom events sharing a name. */
	public void updateIdentifiers()
	{
		// The issue list belongs to the open game, so nothing is checked without one.
		if(Game.getGame() == null)
		{
			return;
		}

		callera.sw.app.issues.Issues.IssueList issues = Game.getGame().getIssues().get("snippet-" + model.getID(), "design");
		// Cleared and rebuilt on each call, so it holds only the duplicates that the blocks have
		// now.
		issues.clear();
		Map<String, Integer> names = new LinkedHashMap<String, Integer>();

		for(EditArea area : areas.values())
		{
			for(Group g : area.getAllGroups().values())
			{
				Block first = g.getFirst();

				// Only groups headed by an event-custom block count. Field 0 of that block holds
				// the custom event's name and is read as a BlockField.
				if(first != null && first.getDefinition().tag.equals("event-custom"))
				{
					String name = ((callera.sw.editors.snippet.designer.block.BlockField) first.getField(0)).getFieldValue();
					// Counts each name across all areas: two groups named "hit" in different
					// events give hit → 2.
					names.merge(name, 1, Integer::sum);
				}
			}
		}

		for(Map.Entry<String, Integer> e : names.entrySet())
		{
			// One issue per repeated name, no matter how often it repeats; the identifier is the
			// name prefixed with _customEvent_.
			if(e.getValue() > 1)
			{
				issues.add(new callera.sw.editors.snippet.designer.errors.DuplicateIdentifierError("_customEvent_" + e.getKey(), lang.get("block.error.duplicate", e.getKey())));
			}
		}
	}

	/** A variable that came with pasted blocks; the palette shows it from now on. */
	public void addCopiedVar(IVariable var)
	{
		// Both definitions are registered before the palette refreshes, so the refresh can find
		// them.
		createVarGetter(model, var);
		createVarSetter(model, var);
		palette.refresh();
	}

	/** The design of all events, as saved in the .design file. */
	public String writeDesignXML()
	{
		// Every area appends its groups under one root element named groups. On an I/O error this
		// returns null, which save treats as nothing to write.
		try
		{
			Document doc = FileHelper.newDocument();
			Element root = doc.createElement("groups");
			doc.appendChild(root);

			for(EditArea area : areas.values())
			{
				area.toXML(doc, root);
			}

			return FileHelper.writeXMLToString(doc);
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/** Writes the design to the behavior's .design file and its generated code to the cache. */
	public void save()
	{
		String xml = writeDesignXML();

		// The target file is resolved through the open game, so nothing is written without one.
		if(xml == null || Game.getGame() == null)
		{
			return;
		}

		try
		{
			// The design file is written first, then SnippetsWriter.convert runs with the game's
			// snippet count. An I/O error in either step is logged and rethrown unchecked.
			FileHelper.writeStringToFile(SnippetsWriter.getSourceLocation(Game.getGame(), model), xml);
			SnippetsWriter.convert(model, Game.getGame().getSnippetList().size());
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Closes each area and empties the map, so getEditArea returns null afterwards. Highlights
	 * left by findAllBlocks are cleared too.
	 */
	public void close()
	{
		for(EditArea area : areas.values())
		{
			area.close();
		}

		areas.clear();
		SW.get().getBlockFinder().clearHighlights();
	}

	//==================================================
	// STATIC HELPERS
	//==================================================

	/** Shows code in the shared code preview window. */
	public static void showCodeSnippet(String code)
	{
		SW.get().getCodeSnippetPreviewDialog().showCode(code);
	}

	/** The getter of a custom block's parameter (blank) inside its body. */
	public static Definition createBYOBGetter(ISnippet snippet, String fieldName, AttributeType type, int customBlockID, int position)
	{
		// The tag holds the snippet ID, custom block ID and blank position: snippet 3, custom
		// block 7, position 0 gives get-byobval-3-7-0. Definitions.closedGame drops every tag with
		// this prefix.
		String tag = "get-byobval-" + snippet.getID() + "-" + customBlockID + "-" + position;
		Definition d = new Definition(tag, Definition.Type.NORMAL, type);
		d.guiTemplate = fieldName;
		d.guiHelpKey = "bh.byobval";
		d.code = BYOBCodeMap.parameterName(fieldName);
		d.category = Definition.Category.CUSTOM;
		d.theme = BlockTheme.PURPLE;
		d.customBlockID = customBlockID;
		// register puts the definition under its tag, replacing any earlier definition with the
		// same tag, so calling this again rebuilds it.
		Definitions.get().register(d);
		return d;
	}

	public static Definition createVarGetter(ISnippet snippet, IVariable var)
	{
		// The tag get-val-<snippet ID>-<variable ID> is the form Definitions.get splits on "-" to
		// rebuild getters on demand; snippet 5, variable 2 gives get-val-5-2.
		Definition d = new Definition("get-val-" + snippet.getID() + "-" + var.getID(), Definition.Type.NORMAL, var.getType());
		// Spaces become no-break spaces because the GUI template is split on single spaces; "max
		// speed" then stays one label instead of two tokens.
		d.guiTemplate = var.getDisplayName().replace(' ', '\u00a0');
		d.code = var.getName();
		d.guiHelpKey = "bh.getter";
		d.category = Definition.Category.ATTRIBUTES;
		d.theme = BlockTheme.YELLOW;
		Definitions.get().register(d);
		return d;
	}

	public static Definition createVarSetter(ISnippet snippet, IVariable var)
	{
		Definition d = new Definition("set-val-" + snippet.getID() + "-" + var.getID(), Definition.Type.ACTION, AttributeType.VOID);
		// One field of the variable's type. The names, dropdowns and attached-definition arrays
		// also get length 1, so index 0 is valid in each.
		d.fields = new AttributeType[]{var.getType()};
		d.fieldNames = new String[]{var.getType().getTag()};
		d.dropdowns = new callera.sw.editors.snippet.designer.dropdown.DropdownData[1];
		d.attachedDefs = new Definition[1];
		// %0 marks field 0 in both templates: the GUI shows the value slot after "to", and the
		// code writes the value on the right of the assignment.
		d.guiTemplate = "set " + var.getDisplayName().replace(' ', '\u00a0') + " to %0";
		d.code = var.getName() + " = %0;";
		d.guiHelpKey = "bh.setter";
		d.category = Definition.Category.ATTRIBUTES;
		d.theme = BlockTheme.YELLOW;
		Definitions.get().register(d);
		return d;
	}

	/**
	 * Uses the same tag scheme as createVarGetter. A later Definitions.get of the tag rebuilds the
	 * getter if the variable still exists in the snippet.
	 */
	public static void removeVarGetter(ISnippet snippet, IVariable var)
	{
		Definitions.get().remove("get-val-" + snippet.getID() + "-" + var.getID());
	}

	public static void removeVarSetter(ISnippet snippet, IVariable var)
	{
		Definitions.get().remove("set-val-" + snippet.getID() + "-" + var.getID());
	}

	public static Definition createGameVarGetter(GameAttribute a)
	{
		Definition d = new Definition("get-gval-" + a.getID(), Definition.Type.NORMAL, a.getType());
		d.guiTemplate = a.getName().replace(' ', '\u00a0');
		d.guiHelpKey = "bh.getter";
		// The generated code refers to the attribute by its quoted name; the ID is used only in
		// the tag.
		d.code = "getGameAttribute(" + callera.sw.editors.snippet.designer.codebuilder.DesignModeCodeBuilder.quote(a.getName()) + ")";
		d.category = Definition.Category.ATTRIBUTES;
		d.theme = BlockTheme.YELLOW;
		Definitions.get().register(d);
		return d;
	}

	public static Definition createGameVarSetter(GameAttribute a)
	{
		Definition d = new Definition("set-gval-" + a.getID(), Definition.Type.ACTION, AttributeType.VOID);
		d.fields = new AttributeType[]{a.getType()};
		d.fieldNames = new String[]{a.getType().getTag()};
		d.dropdowns = new callera.sw.editors.snippet.designer.dropdown.DropdownData[1];
		d.attachedDefs = new Definition[1];
		d.guiTemplate = "set " + a.getName().replace(' ', '\u00a0') + " to %0";
		d.guiHelpKey = "bh.setter";
		// Like the getter, the code passes the quoted attribute name, and field 0 supplies the new
		// value.
		d.code = "setGameAttribute(" + callera.sw.editors.snippet.designer.codebuilder.DesignModeCodeBuilder.quote(a.getName()) + ", %0);";
		d.category = Definition.Category.ATTRIBUTES;
		d.theme = BlockTheme.YELLOW;
		Definitions.get().register(d);
		return d;
	}

	//==================================================
	// PARTS
	//==================================================

	/**
	 * The undo history of the designer. Edits that cannot be undone (custom block creation and
	 * removal) end the history when reached.
	 */
	public static final class DesignerUndoManager extends UndoManager
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Null and insignificant edits are dropped, so they never become undo steps.
		 */
		public void commitEdit(UndoableEdit edit)
		{
			if(edit != null && edit.isSignificant())
			{
				addEdit(edit);
			}
		}

		@Override
		public synchronized void undo()
		{
			// canUndo guards an empty history. If an edit still refuses to undo, the whole history
			// is discarded and the exception does not reach the caller.
			try
			{
				if(canUndo())
				{
					super.undo();
				}
			}
			catch(CannotUndoException e)
			{
				log.debug("Edit cannot be undone; history cleared.");
				discardAllEdits();
			}
		}

		@Override
		public synchronized void redo()
		{
			// Same handling as undo: a redo that fails discards the whole history.
			try
			{
				if(canRedo())
				{
					super.redo();
				}
			}
			catch(CannotRedoException e)
			{
				log.debug("Edit cannot be redone; history cleared.");
				discardAllEdits();
			}
		}
	}

	/** Blocks dropped on the trash can are deleted. */
	public final class TrashCan extends JLabel
	{
		private static final long serialVersionUID = 1L;
		private boolean hovered;

		TrashCan()
		{
			super(Loader.loadIcon("res/designer/trash.png"));
			setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
			setToolTipText(lang.get("block.trash"));
		}

		public boolean isHovered()
		{
			return hovered;
		}

		public void setHovered(boolean hovered)
		{
			// The icon follows the state, showing an open can while a drag hovers over it.
			this.hovered = hovered;
			setIcon(Loader.loadIcon(hovered ? "res/designer/trash-open.png" : "res/designer/trash.png"));
		}

		private boolean intersects(Component c)
		{
			// Nothing counts as a hit while the trash can is off screen or the component has no
			// parent to convert from.
			if(!isShowing() || c.getParent() == null)
			{
				return false;
			}

			// Both rectangles are converted to the drag glass pane's coordinates, because the
			// trash can and a dragged block can have different parents.
			Rectangle mine = SwingUtilities.convertRectangle(getParent(), getBounds(), BlockDragManager.get().getGlassPane());
			Rectangle theirs = SwingUtilities.convertRectangle(c.getParent(), c.getBounds(), BlockDragManager.get().getGlassPane());
			return mine.intersects(theirs);
		}

		public boolean boundsIntersectBlock(Block b)
		{
			return intersects(b);
		}

		/**
		 * A group hits if any of its blocks does, or, for a wrapper, if any block of its child
		 * group does, checked recursively through nested wrappers.
		 */
		public boolean boundsIntersectGroup(Group g)
		{
			for(Block b : g.getBlocks())
			{
				if(intersects(b) || (b.isWrapper() && boundsIntersectGroup(b.getChildGroup())))
				{
					return true;
				}
			}

			return false;
		}
	}

	/** The events of the behavior: select one to edit it, add and remove events. */
	public final class EventsPane extends JPanel
	{
		private static final long serialVersionUID = 1L;
		private final DefaultListModel<BehaviorEvent> model = new DefaultListModel<BehaviorEvent>();
		private final JList<BehaviorEvent> list = new JList<BehaviorEvent>(model);

		EventsPane()
		{
			super(new BorderLayout());
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Null selections, for example while rows are being removed, are ignored.
			list.addListSelectionListener(e ->
			{
				if(list.getSelectedValue() != null)
				{
					showEvent(list.getSelectedValue().getID());
				}
			});
			list.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					// locationToIndex returns the nearest row even when the click is below the
					// last one, so the cell bounds check keeps the menu to clicks on a row.
					if(e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e))
					{
						int i = list.locationToIndex(e.getPoint());

						if(i >= 0 && list.getCellBounds(i, i).contains(e.getPoint()))
						{
							// The row is selected first, so both menu actions work on the clicked
							// event.
							list.setSelectedIndex(i);
							JPopupMenu menu = new JPopupMenu();
							JMenuItem copy = new JMenuItem(lang.get("block.act.copy"));
							copy.addActionListener(a -> copyEvent(list.getSelectedValue()));
							JMenuItem remove = new JMenuItem(lang.get("block.event.remove"));
							remove.addActionListener(a -> removeEvent(list.getSelectedValue()));
							menu.add(copy);
							menu.add(remove);
							menu.show(list, e.getX(), e.getY());
						}
					}
				}
			});
			JButton add = new JButton(lang.get("block.event.add"));
			add.addActionListener(e -> showAddMenu(add));
			add(new JScrollPane(list));
			add(add, BorderLayout.SOUTH);
			setPreferredSize(new Dimension(170, 300));
		}

		/**
		 * Selecting fires the list listener, which shows the event. An ID that isn't in the list
		 * changes nothing.
		 */
		public void select(int eventID)
		{
			for(int i = 0; i < model.size(); i++)
			{
				if(model.get(i).getID() == eventID)
				{
					list.setSelectedIndex(i);
				}
			}
		}

		/**
		 * One submenu per category, with that category's sections listed in it without headers.
		 * Tags without a definition are skipped. The casts rely on the node shape
		 * EventListingRegister builds.
		 */
		private void showAddMenu(Component invoker)
		{
			JPopupMenu menu = new JPopupMenu();

			for(TreeNode c : SW.get().getEventListingRegister().getCalleraBehaviorEvents().getElements())
			{
				EventTree.CategoryNode cat = (EventTree.CategoryNode) c;
				JMenu cm = new JMenu(cat.title);
				menu.add(cm);

				for(TreeNode s : cat.getElements())
				{
					for(TreeNode n : ((EventTree.SectionNode) s).getElements())
					{
						Definition d = Definitions.fetch(((EventTree.EventNode) n).block);

						if(d != null)
						{
							JMenuItem item = new JMenuItem(d.parseForText());
							item.addActionListener(a -> addEvent(d.tag, d.parseForText()));
							cm.add(item);
						}
					}
				}
			}

			menu.show(invoker, 0, invoker.getHeight());
		}

		/** Adds an event with one event block; built-in events exist once per behavior. */
		public EditArea addEvent(String tag, String name)
		{
			for(BehaviorEvent e : SnippetDesigner.this.model.getEvents().values())
			{
				// init, step, collide and draw can exist only once: if the model already has one,
				// it is selected and its existing area is returned, and nothing new is made.
				if(e.getName().equals(tag) && (tag.equals("init") || tag.equals("step") || tag.equals("collide") || tag.equals("draw")))
				{
					select(e.getID());
					return areas.get(e.getID());
				}
			}

			// Inside EventsPane, model on its own is the list model, so model.size() orders the
			// new event after the rows listed now; SnippetDesigner.this.model is the behavior.
			int ID = Util.nextID(SnippetDesigner.this.model.getEvents());
			BehaviorEvent evt = new BehaviorEvent(ID, name, tag, false, model.size(), true);
			SnippetDesigner.this.model.getEvents().put(ID, evt);
			// The area starts from an empty groups document, and createEvent then adds the event
			// block.
			EditArea area = new EditArea(ID, tab, SnippetDesigner.this, SnippetDesigner.this.model, "<groups></groups>", false);
			addArea(area);
			area.createEvent(tag, ID);
			model.addElement(evt);
			list.setSelectedValue(evt, true);
			area.markDirty();

			// A custom block event opens the custom block dialog for the head block of the area's
			// first group, which createEvent has just made.
			if(tag.startsWith("event-custom-block"))
			{
				Group g = area.getAllGroups().values().iterator().next();
				area.showBYOBDialog("", g.getFirst(), false);
			}

			return area;
		}

		private void removeEvent(BehaviorEvent evt)
		{
			if(evt == null)
			{
				return;
			}

			// The area is taken out of the map and the canvas and closed before the event leaves
			// the model and the list.
			EditArea area = areas.remove(evt.getID());

			if(area != null)
			{
				canvas.remove(area.getScroller());
				area.markDirty();
				area.close();
			}

			SnippetDesigner.this.model.getEvents().remove(evt.getID());
			model.removeElement(evt);

			// If the shown event was removed and rows remain, the first row is selected, which
			// shows its area.
			if(evt.getID() == currentEventID && !model.isEmpty())
			{
				list.setSelectedIndex(0);
			}

			// The whole undo history is discarded on every event removal.
			undoManager.discardAllEdits();
		}

		/** Copies an event (its blocks) to the clipboard, for pasting into an edit area. */
		private void copyEvent(BehaviorEvent evt)
		{
			try
			{
				Document doc = FileHelper.newDocument();
				Element root = doc.createElement("event");
				// The root keeps the display name and the tag, which paste reads back as name and
				// tag.
				root.setAttribute("name", evt.getDisplayName());
				root.setAttribute("tag", evt.getName());
				doc.appendChild(root);
				areas.get(evt.getID()).toXML(doc, root);
				// The document goes to the system clipboard as Base64 text.
				java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection(FileHelper.writeXMLToBase64String(doc)), null);
			}
			catch(IOException ex)
			{
				log.error(ex.getMessage(), ex);
			}
		}

		/** Pastes a copied event: &lt;event name tag&gt; holding its groups. */
		public void paste(Element e)
		{
			int ID = Util.nextID(SnippetDesigner.this.model.getEvents());
			// The new event gets the next free ID and is ordered after the events listed now.
			BehaviorEvent evt = new BehaviorEvent(ID, e.getAttribute("name"), e.getAttribute("tag"), false, model.size(), true);

			try
			{
				Document doc = FileHelper.newDocument();
				Element root = doc.createElement("groups");
				doc.appendChild(root);
				NodeList groups = e.getChildNodes();

				for(int i = 0; i < groups.getLength(); i++)
				{
					Node g = groups.item(i);

					// Only group children are copied. Each copy's eventID attribute is rewritten
					// to the new ID.
					if(g instanceof Element && ((Element) g).getTagName().equals("group"))
					{
						Element copy = (Element) doc.importNode(g, true);
						copy.setAttribute("eventID", String.valueOf(ID));
						root.appendChild(copy);
					}
				}

				// The event enters the model only after the groups have been copied, and its area
				// is built from the rebuilt XML.
				SnippetDesigner.this.model.getEvents().put(ID, evt);
				EditArea pasted = new EditArea(ID, tab, SnippetDesigner.this, SnippetDesigner.this.model, FileHelper.writeXMLToString(doc), false);
				addArea(pasted);
				model.addElement(evt);
				list.setSelectedValue(evt, true);
				pasted.markDirty();
			}
			catch(IOException ex)
			{
				log.error(ex.getMessage(), ex);
			}
		}
	}
}
