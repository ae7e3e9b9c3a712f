package callera.sw.editors.snippet.designer;

import com.jidesoft.utils.Base64;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;

import misc.ModifierTracker;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.core.engine.snippet.BehaviorEvent;
import callera.core.engine.snippet.ISnippet;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.sw.SW;
import callera.sw.app.Menu;
import callera.sw.app.TaskManager;
import callera.sw.app.doc.AbstractEditorComponent;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.data.CustomBlock;
import callera.sw.editors.snippet.byob.AddBlankDialog;
import callera.sw.editors.snippet.byob.BYOBDialog;
import callera.sw.editors.snippet.designer.block.AbstractField;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.BlockField;
import callera.sw.editors.snippet.designer.block.BlockFieldOverride;
import callera.sw.editors.snippet.designer.block.BlockSnapSpot;
import callera.sw.editors.snippet.designer.block.Group;
import callera.sw.editors.snippet.designer.codebuilder.DesignModeCodeBuilder;
import callera.sw.editors.snippet.designer.codemap.BYOBCodeMap;
import callera.sw.editors.snippet.designer.dnd.BlockDragListener;
import callera.sw.editors.snippet.designer.dnd.BlockDragManager;
import callera.sw.editors.snippet.designer.dnd.BlockDragSource;
import callera.sw.editors.snippet.designer.dnd.BlockDropListener;
import callera.sw.editors.snippet.designer.dnd.BlockHoverListener;
import callera.sw.editors.snippet.designer.palette.FavoritePalette;
import callera.sw.editors.snippet.designer.search.BlockDefinitionPattern;
import callera.sw.editors.snippet.designer.search.BlockPattern;
import callera.sw.editors.snippet.designer.search.BlockTransform;
import callera.sw.io.write.resource.SnippetsWriter;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.HTML;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.menus.DelayedMenuItem;
import callera.sw.util.comp.menus.DelayedPopupMenu;
import callera.sw.util.comp.menus.LazyDelayedMenu;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.gfx.ImageUtil;
import callera.sw.util.platform.haxe.sourcemap.HXError;
import callera.sw.util.platform.haxe.sourcemap.HXSourceReference;

/**
 * The component upon which a Designer can add/remove/edit blocks.
 *
 * This designer may be headless (contains no actual visible components, existing
 * only for actions and data).
 *
 * What is an Edit Area?
 *
 * An edit area maintains a list of groups of connected blocks and standalone
 * blocks (as a collection of top-level blocks).
 *
 * Edit Objects:
 * - Add/Remove/Move blocks
 * - Add/Remove groups
 * - Add blocks to group
 * - Remove blocks from group
 * - Add/Remove blocks from/to block fields
 *
 * Block Containers...
 *
 *        - EditArea
 *        - Block
 *        - BlockFieldOverride
 *
 *            - Adding a block to a field or wrapper effectively places that block
 *            inside the container.
 *
 *            - Removing a block from a field effectively takes that block out of
 *            the container.
 *
 *
 */
@SuppressWarnings("serial")
public class EditArea extends JPanel
		implements KeyListener, MouseListener, MouseMotionListener, BlockDragSource, BlockDragListener, BlockDropListener, BlockHoverListener

{
	////////////////////////////////
	//SHARED STATIC
	////////////////////////////////

	private static final Logger log = Logger.getLogger(EditArea.class);
	private static final LanguagePack lang = LanguagePack.get();
	private static final BlockDragManager dragManager = BlockDragManager.get();
	/**
	 * Timer delay in milliseconds, not a frame rate. With CLICK_THRESHOLD at 600, a hold is
	 * recognised after 12 ticks.
	 */
	private static final int FPS = 50;
	private static final int CLICK_THRESHOLD = 600; //milliseconds click must be held down to count as click-and-hold
	
	/** The Type of events this edit area snippet handles (typically same as EditorTab) **/
	private final int eventID;
	
	
	////////////////////////////////
	//VARIABLES
	////////////////////////////////
	
	/** The Code Panel this editor tab is contained within (if not headless) **/
	private SnippetDesigner designer;
	
	/** The edit in-progress; always recording local user actions **/
	public CompoundEdit editInProgress = new CompoundEdit();
	
	/** The current list of top-level Blocks. This is needed for context **/
	private ArrayList<Block> topLevelBlocks = new ArrayList<Block>();
	
	/** The snippet document this Editor Area handles **/
	private final ISnippet model;

	/** The editor tab this is contained within (if not headless) **/
	private AbstractEditorComponent tab;

	/** A safe accessor to our currently top level blocks **/
	public ArrayList<Block> getAllBlocks()
	{
		// The returned list is live. It holds every block added through addElement, including all
		// blocks of groups and wrappers' child groups; blocks mounted in fields are removed from
		// it.
		return topLevelBlocks;
	}

	////////////////////////////////
	//LOCAL CONSTANTS
	////////////////////////////////
	
	private static final Dimension AREA_SIZE = new Dimension(400, 600);
	private static final int ACTION_DRAG_TOLERANCE = 7;
	
	////////////////////////////////
	//LOCAL VARIABLES
	////////////////////////////////

	/** The scroll pane containing this area **/
	private JScrollPane scroller;

	/**
	 * The field a dragged block was pulled from
	 */
	private BlockFieldOverride initialField;
	private int initialXPos;
	private int initialYPos;

	/**
	 * The field we currently are trying to drop blocks into, and its highlight "component".
	 * Unlike most highlights, this can grow and shrink.
	 */
	private BlockFieldOverride highlight = null;
	private final FieldHighlight fh = new FieldHighlight();
	
	/**
	 * The block we are currently hovering over in order to snap to their action-slots
	 */
	private Block actionHighlight = null;

	/**
	 * The above highlight 'component'. Unlike most highlights, this can grow and shrink.
	 */
	private final ActionHighlight ah = new ActionHighlight();
	
	/**
	 * A color corresponding to the highlight (choice of red if the highlighted field doesn't match)
	 */
	private Color highlightColor;

	/** A transient counter to remember time in milliseconds **/
	private int time = 0;
	
	/** The X and Y location remembered from a press, if available **/
	private int pressX = -1;
	private int pressY = -1;
	
	/** The timer used to detect a click-and-hold **/
	private final Timer t = new Timer(FPS, new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			// FPS is the timer delay in milliseconds. After 12 ticks of 50 ms, time reaches
			// CLICK_THRESHOLD (600) and the held press starts a drag.
			time += FPS;
			
			if(time >= CLICK_THRESHOLD)
			{
				t.stop();
				handlePress(pressX, pressY);
			}
		}
	});
	
	
	////////////////////////////////
	//ERROR HIGHLIGHTING
	////////////////////////////////

	/** Stores state for attributing custom block errors to individual blocks **/
	private final HashMap<Block, ArrayList<HXError>> errorsForBlocks = new HashMap<Block, ArrayList<HXError>>();
	private final HashMap<Block, String> blockErrorTextMap = new HashMap<Block, String>();
	
	/**
	 * Seek all blocks from all groups backed by the given source Reference(s)
	 * and highlight them
	 *
  	 * If no blocks are associated with the source, `false` is returned.
	 */
	public boolean highlightHXSources(List<HXSourceReference> sources)
	{
		HashSet<Block> sourceBlocks = new HashSet<Block>();
		// Errors are collected fresh on each call; the tooltip map is cleared by
		// removeAllErrorHighlights.
		errorsForBlocks.clear(); //reset the map
		removeAllErrorHighlights();
		
		for(HXSourceReference source : sources)
		{
			//make sure this source reference is relevant to us
			if(source.getSnippet() != model){
				// References are compared by identity with this area's snippet.
				continue;
			}
			
			Block result = null;
			
			for(Group g : groups.values())
			{
				//every event group needs a child block
				if(g.getFirst() != null && g.getFirst().isEvent() && g.getFirst().getChildGroup().getNumBlocks() == 0){
					// An event block with no child blocks ends the search with false, after the
					// previous error highlights have already been cleared.
					return false;
				}
				
				result = g.getBlockForHXSourceLocation(source);
				// The first group containing the location wins; later groups are not checked.
				if(result != null) break;
			}
			
			if(result != null)
			{
				sourceBlocks.add(result);
				
				//is there an error at this location ?
				if(source instanceof HXError)
				{
					//create a new list for this block
					if(!errorsForBlocks.containsKey(result))
					{
						ArrayList<HXError> list = new ArrayList<HXError>();
						list.add((HXError)source);
						errorsForBlocks.put(result, list);
					}
					
					//else add to the existing list
					else
					{
						errorsForBlocks.get(result).add((HXError)source);
					}
				}
			}
		}
		
		//set text and highlight errors on blocks
		for(Block b : sourceBlocks)
		{
			if(errorsForBlocks.containsKey(b)){
				StringBuilder errors = new StringBuilder();
				for(HXError r : errorsForBlocks.get(b)){
					String snippetName = r.getSnippet().getName();
					// Text is HTML-escaped because the joined string is shown as an HTML tooltip;
					// a raw '<' in a compiler message would otherwise be parsed as markup.
					errors.append(StringEscapeUtils.escapeHtml4(lang.get("sb.error.compile", snippetName, String.valueOf(r.getStartingLine()))));
					errors.append("<br>");
					errors.append(StringEscapeUtils.escapeHtml4(r.getReason()));
					errors.append("<br>");
					errors.append("<br>");
				}
				
				//add error text as tooltip and set red error outline on block
				String errorsString = HTML.wrap(errors.substring(0, errors.length()-"<br>".length()*2));
				blockErrorTextMap.put(b, errorsString);
				b.setErrorFlag(true);
			}
			else {
				//no error at this location, just highlight it
				SW.get().getBlockFinder().addHighlight(b);
			}
		}
		
		return !sourceBlocks.isEmpty();
	}
	
	/**
	 * Check to see if there are any blocks matching the given BlockPattern.
	 */
	public boolean hasPattern(BlockPattern bp)
	{
		for(Block b : topLevelBlocks)
		{
			if(hasPattern(b, bp))
			{
				return true;
			}
		}
		
		return false;
	}
	
	private boolean hasPattern(Block b, BlockPattern bp)
	{
		if(b == null)
		{
			return false;
		}
		
		if(bp.matchesBlock(b))
		{
			return true;
		}
		
		for(AbstractField a: b.getFields())
		{
			if(a instanceof BlockFieldOverride && ((BlockFieldOverride)a).isOverridden())
			{
				Block b2 = ((BlockFieldOverride)a).getBlockField().getNested();
				
				if(b2 != null && hasPattern(b2, bp))
				{				
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Apply the given BlockTransform to all Blocks matching the given BlockPattern.
	 */
	public void applyTransform(BlockPattern find, BlockTransform transform)
	{
		for(Group g : groups.values())
		{
			applyTransform(g, find, transform);
		}
	}

	private void applyTransform(Group g, BlockPattern find, BlockTransform transform)
	{
		if(g == null)
		{
			return;
		}

		for(Block b: g.getBlocks())
		{
			applyTransform(b, find, transform);
		}
	}

	private void applyTransform(Block b, BlockPattern find, BlockTransform transform)
	{
		if(b == null)
		{
			return;
		}

		if(find.matchesBlock(b))
		{
			transform.transformBlock(b);
		}

		for(AbstractField a: b.getFields())
		{
			if(a instanceof BlockFieldOverride && ((BlockFieldOverride)a).isOverridden())
			{
				Block b2 = ((BlockFieldOverride)a).getBlockField().getNested();

				if(b2 != null)
				{
					applyTransform(b2, find, transform);
				}
			}
		}

		applyTransform(b.getChildGroup(), find, transform);
	}

	public boolean highlightDefinition(Definition d)
	{
		boolean defFound = false;
		BlockPattern pattern = new BlockDefinitionPattern(d);

		for(Block b: topLevelBlocks)
		{
			if(hasPattern(b, pattern))
			{
				defFound = true;
			}
		}

		if(!defFound)
		{
			return false;
		}

		HashSet<Block> errorBlocks = new HashSet<Block>();

		for(Block b: topLevelBlocks)
		{
			getBlocksForDefinition(errorBlocks, b, d);
		}

		for(Block b: errorBlocks)
		{
			SW.get().getBlockFinder().addHighlight(b);
		}

		return !errorBlocks.isEmpty();
	}

	private void getBlocksForDefinition(HashSet<Block> blocks, Block b, Definition d)
	{
		if(b == null)
		{
			return;
		}

		if(b.getDefinition() == d)
		{
			blocks.add(b);
		}

		for(AbstractField a: b.getFields())
		{
			if(a instanceof BlockFieldOverride && ((BlockFieldOverride)a).isOverridden())
			{
				Block b2 = ((BlockFieldOverride)a).getBlockField().getNested();

				if(b2 != null)
				{
					getBlocksForDefinition(blocks, b2, d);
				}
			}
		}
	}

	//==================================================
	// SNIPPET SEEKER (for DocumentPanel)
	//==================================================

	public static void highlightSourcesForTab(CalleraDoc doc, List<HXSourceReference> list)
	{
		doc.getResourceEditor().highlightDesignModeHXSources(list);
	}

	//==================================================
	// GROUPS
	//==================================================

	/**
	 * A list of block groups the Designer can contain
	 */
	private final HashMap<Integer, Group> groups = new HashMap<Integer, Group>();

	/**
	 * Get all groups for this snippet
	 */
	public HashMap<Integer, Group> getAllGroups()
	{
		return groups;
	}
	
	public boolean verify()
	{
		boolean result = true;

		for(Group g : getAllGroups().values())
		{
			for(Block b : g.getBlocks())
			{
				// b.verify() is evaluated first, so every block is verified even after an earlier
				// failure; result stays false once any block fails.
				result = b.verify() && result;
			}
		}

		return result;
	}

	/**
	 * A JTextField placed just outside the visible area that can take focus
	 * away from the blocks.
	 */
	private final JTextField focusStealer = new JTextField();

	//==================================================
	// Wrapper Block Support
	//==================================================

	/**
	 * Whether the current action highlight targets the inside of a wrapper
	 */
	private boolean middleOfWrapper = false;
	
	/** 
	 * A reference to an event context set, cached for performance
	 */
	public ContextSet evtContextSet;
	
	/**
	 * Distance in pixels from the visible edge at which a hovering
	 * dragged block expands and scrolls the area.
	 */
	public static final int EXPAND_TOLERANCE = 30;

	public static final int MAX_EXPAND_AMOUNT = 5;

	//==================================================
	// CONSTRUCTION
	//==================================================

	/**
	 * Load snippet into the edit area
	 */
	private void loadSnippet(boolean headless, Element e)
	{
		//Add each group
		NodeList itemList = e.getChildNodes();

		for(int i = 0; i < itemList.getLength(); i++)
		{
			if(itemList.item(i) instanceof Element)
			{
				Element g = (Element) itemList.item(i);

				int ID = Integer.parseInt(g.getAttribute("id"));

				//if we're designing, then we don't care about scripts that don't use the editor's EventID
				if(!headless && g.hasAttribute("eventID"))
				{
					// Only an area that is not headless filters by eventID; headless areas and
					// groups without the attribute load everything.
					int eventID = Integer.parseInt(g.getAttribute("eventID"));
					if(this.eventID != eventID)
					{
						continue;
					}
				}

				// The third argument is false for the -1 group, the one holding blocks outside any
				// group.
				Group newGroup = Group.fromXML(this, g, ID != -1, null, null, headless, null);

				if(ID != -1)
				{
					groups.put(newGroup.getID(), newGroup);
				}
			}
		}

		if(!headless)
		{
			refreshAllGroups();
		}
	}

	//==================================================
	// SERIALIZATION
	//==================================================

	/**
	 * Serialize the snippet to a string for saving
	 */
	public String writeXMLToString()
	{
		try
		{
			Document document = FileHelper.newDocument();

			Element groupRoot = document.createElement("groups");
			document.appendChild(groupRoot);

			for(Group g : groups.values())
			{
				if(!g.hasWrapper() && g.getNumBlocks() > 0)
				{
					groupRoot.appendChild(g.toXML(document));
				}
			}

			Element e = document.createElement("group");
			e.setAttribute("id", "-1");
			groupRoot.appendChild(e);

			for(Block b: topLevelBlocks)
			{
				Group parent = b.getParentGroup();

				// && binds tighter than ||, so this reads parent == null || (ID -1 && no wrapper),
				// the same test as toXML.
				if(parent == null || parent.getID() == -1 && !parent.hasWrapper())
				{
					e.appendChild(b.toXML(document));
				}
			}

			return FileHelper.writeXMLToString(document);
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}

		return null;
	}
	
	public void toXML(Document document, Element groupRoot)
			throws DOMException
	{
		for(Group g : groups.values())
		{
			if(!g.hasWrapper() && g.getNumBlocks() > 0)
			{
				groupRoot.appendChild(g.toXML(document));
			}
		}

		Element e = document.createElement("group");
		e.setAttribute("id", "-1");
		// Unlike writeXMLToString, this tags the loose group with the event ID, so loadSnippet
		// filters it by event when designing.
		e.setAttribute("eventID", String.valueOf(eventID));
		groupRoot.appendChild(e);

		for(Block b: topLevelBlocks)
		{
			if(b.getParentGroup() == null
			|| (b.getParentGroup().getID() == -1
			&&  !b.getParentGroup().hasWrapper()))
			{
				e.appendChild(b.toXML(document));
			}
		}
	}
	
	
	
	public EditArea(int eventID, AbstractEditorComponent tab, SnippetDesigner designer, ISnippet model, String cached, boolean headless)
	{
		this.eventID = eventID;
		this.designer = designer;
		this.tab = tab;
		this.model = model;

		setPreferredSize(AREA_SIZE);
		setOpaque(true);
		setBackground(Theme.NEUTRAL_BG_COLOR);

		setLayout(null);

		if(!headless)
		{
			addKeyListener(this);
			addMouseListener(this);
			addMouseMotionListener(this);

			add(fh);
			add(ah);
			add(focusStealer);
			
			//Move focus stealer up and to the left of the window, just outside the visible portion.
			focusStealer.setBounds(-1, -1, 1, 1);
		}

		try
		{
			if(cached != null)
			{
				loadSnippet(headless, FileHelper.readXMLFromString(cached).getDocumentElement());
			}

			else
			{
				loadSnippet(headless, FileHelper.readXMLFromStream(SnippetsWriter.getSourceAsStream(model)).getDocumentElement());
			}
		}
		
		catch(IOException e)
		{
			// On a read failure the area stays empty.
			log.error(e.getMessage(), e);
		}

		if(!headless)
		{
			verify();
			ToolTipManager.sharedInstance().registerComponent(this);
		}
	}
	
	/**
	 * Free any resources being used (this should always be called by
	 * the Designer that controls this EditArea).
	 */
	public void close()
	{
		// After close the lists and designer are null, so no other method may be called on this
		// area.
		removeAll();		//Rid yourself of blocks, fields, etc.

		if(topLevelBlocks != null)
		{
			for(Block b : topLevelBlocks)
			{
				b.close();
			}
		}

		designer = null;
		editInProgress = null;
		tab = null;
		topLevelBlocks = null;
	}
	
	public SnippetDesigner getParentPanel()
	{
		return designer;
	}

	public ISnippet getSnippet()
	{
		return model;
	}

	public JScrollPane getScroller()
	{
		return scroller;
	}

	//==================================================
	// ADD/REMOVE METHODS
	//==================================================


	public void addSubElement(JPanel parent, JPanel b, boolean atBack, int x, int y)
	{
		// Index 0 puts the component on top of its siblings; -1 appends it at the bottom of the
		// stacking order.
		add(b, atBack ? -1 : 0);
		moveElement(b, x + parent.getBounds().x, y + parent.getBounds().y);
	}

	public void addElement(Block b, int x, int y, boolean atBack)
	{
		b.revalidate();
		add(b, atBack ? -1 : 0);

		if(b.isWrapper())
		{
			// The brace starts 20 px below the wrapper's top and the cap directly under the brace,
			// both relative to the wrapper's bounds.
			addSubElement(b, b.getBrace(), atBack, 0, 20);
			addSubElement(b, b.getBottomCap(), atBack, 0, 20 + b.getBrace().getPreferredSize().height);
		}

		// Collections.binarySearch needs topLevelBlocks sorted by Block's natural ordering. A
		// negative result, meaning not found, places the block at the front of the list.
		int i = Collections.binarySearch(topLevelBlocks, b);

		if(i < 0)
		{
			i = 0;
		}

		// List order matters: getBlockForPoint returns the first block whose bounds contain the
		// point, so earlier entries win hit tests.
		topLevelBlocks.add(i, b);

		moveElement(b, x, y);
	}
	
	
	public void addGroupAndBlocks(Group g, int x, int y, boolean topLevel)
	{
		if(topLevel)
		{
			addGroup(g);
		}
		
		for(int i = 0; i < g.getNumBlocks(); i++)
		{
			Block b = g.get(i);
			addElement(b, 0, 0, false);

			if(b.isWrapper() && b.getChildGroup().getNumBlocks() > 0)
			{
				addGroupAndBlocks(b.getChildGroup(), 0, 0, false);
			}
		}

		if(topLevel)
		{
			moveGroup(g, x, y);
		}
	}

	public void removeAllBlocksOfType(String tag)
	{
		for(Group g : groups.values())
		{
			g.removeAllBlocksOfType(tag);
		}

		for(int i = 0; i < topLevelBlocks.size(); ++i)
		{
			Block b = topLevelBlocks.get(i);
			b.removeAllBlocksOfType(tag);			
		}
		
		refreshAllGroups();
		repaint();
	}

	public void removeElement(Block b, boolean removeFromGroup)
	{
		log.debug("Removed: " + b.getDefinition().tag);

		//hide error highlights on any removed blocks
		removeErrorHighlightsIncludingChildren(b);

		b.setMarkedForTrash(false);

		if(b.isWrapper())
		{
			b.getChildGroup().deleteAll();
		}

		if(b.hasParentGroup() && removeFromGroup)
		{
			Group g = b.getParentGroup();
			b.getParentGroup().removeBlock(b);
			g.refreshPositions();
		}

		remove(b);
		topLevelBlocks.remove(b);

		if(b.isWrapper())
		{
			remove(b.getBrace());
			remove(b.getBottomCap());
		}

		markDirty();
	}

	//==================================================
	// MOVE METHODS
	//==================================================

	public void moveGroup(Group g, int x, int y)
	{
		moveElement(g.getFirst(), x, y);
		g.refreshPositions();
	}

	/**
	 * Move a component to the given position, growing the area if needed
	 */
	public void moveElement(JPanel b, int x, int y)
	{
		Rectangle oldRect = b.getBounds();
		Insets insets = getInsets();

		Dimension size = b.getPreferredSize();
		b.setBounds(x + insets.left, y + insets.top, size.width, size.height);

		//Keep the wrapper-brace + cap along for the ride
		if(b instanceof Block)
		{
			((Block) b).syncChildren();
		}

		// The area only grows to fit. Example: a 60 px block at x 380 in a 400x600 area makes the
		// preferred width 440.
		Rectangle r = new Rectangle(0, 0, getPreferredSize().width, getPreferredSize().height);

		if(!r.contains(b.getBounds()))
		{
			int maxX = Math.max(b.getBounds().x + b.getBounds().width, getPreferredSize().width);
			int maxY = Math.max(b.getBounds().y + b.getBounds().height, getPreferredSize().height);

			setPreferredSize(new Dimension(maxX, maxY));
			revalidate();
		}

		Rectangle newRect = b.getBounds();
		// Both old and new bounds are repainted, with the 12 px extension from repaint(Rectangle),
		// so no trace remains at the old spot.
		repaint(oldRect);
		repaint(newRect);

		b.revalidate();
	}

	//Used during group setting
	public void refreshElement(Block b)
	{
		if(b == null)
		{
			return;
		}

		Insets insets = getInsets();

		Dimension size = b.getPreferredSize();
		// Unlike moveElement, insets are added to the current position, not to a requested one.
		b.setBounds(b.getBounds().x + insets.left, b.getBounds().y + insets.top, size.width, size.height);

		//Keep the wrapper-brace + cap along for the ride
		b.syncChildren();
	}

	/**
	 * Resize a component to its preferred size, offset by its insets
	 */
	public static void refreshInnerElement(JComponent b)
	{
		Insets insets = b.getInsets();

		Dimension size = b.getPreferredSize();

		b.setBounds(b.getBounds().x + insets.left, b.getBounds().y + insets.top, size.width, size.height);
	}

	//==================================================
	// MISC
	//==================================================

	public void setScrollPane(JScrollPane scroller)
	{
		this.scroller = scroller;
	}

	/**
	 * Get the block scrollable area of the Designer
	 *
	 * Note the Rectangle will be in the context of relativeTo.
	 */
	public Rectangle getScrollArea(JComponent relativeTo)
	{
		Rectangle viewBounds = scroller.getViewport().getBounds();
		return SwingUtilities.convertRectangle(scroller.getViewport(), viewBounds, relativeTo);
	}

	public ContextSet getEventContextSet()
	{
		// Built once and reused; since the field is public, setting it to null forces a rebuild.
		if(evtContextSet != null)
		{
			return evtContextSet;
		}
		
        evtContextSet = new ContextSet();
		BehaviorEvent evt = null;
		Block firstBlock = null;
		
		for(Group g : groups.values())
		{	
			evt = model.getEvents().get(g.getEventID());
			
			firstBlock = g.getFirst();
			
			// The loop stops at the first group having both an event and a first block. If none
			// qualifies, evt and firstBlock keep the last group's values.
			if(evt != null && firstBlock != null)
			{
				break;
			}
		}
		
		if(firstBlock != null)
		{
			for(Context ctx : firstBlock.getDefinition().innerContext)
			{
				evtContextSet.add(ctx);
			}
			
			//Static event/behavior contexts should only exist for static behaviors/functions.
			boolean isStatic = firstBlock.isBYOB() && firstBlock.getCustomBlock().isGlobal();

			// Global custom blocks get neither the behavior context nor the [c] and [h] class
			// contexts below.
			if(!isStatic)
			{
				evtContextSet.add(Context.getBehavior(model.getID()));
			}
			
			evtContextSet.add(Context.getEvent(model.getID(), evt.getID()));
			
			for(Context ctx : model.getDesignModeTemplate().classContext)
			{
				//Avoid adding [c] and [h] to static behaviors.
				if(!isStatic || (!ctx.isType("[c]") && !ctx.isType("[h]")))
				{
					evtContextSet.add(ctx);
				}
			}
		}
		
		log.debug("ContextSet for current event: " + evtContextSet);
		
		return evtContextSet;
	}

	//==================================================
	// GROUP METHODS
	//==================================================

	public int nextGroupID()
	{
		return Util.nextID(groups);
	}

	public Group createGroup(boolean addToArea)
	{
		int nextID = nextGroupID();
		Group g = new Group(nextID, eventID, this);
		if(addToArea)
		{
			groups.put(nextID, g);
		}
		return g;
	}
	
	/**
	 * Used to created groups that will never be added back to this editor
	 */
	public Group createFakeGroup()
	{
		// ID -1 is the loose-block group ID and is never put in groups.
		return new Group(-1, eventID, this);
	}

	public Group getGroup(int ID)
	{
		return groups.get(ID);
	}

	public void removeGroup(int ID)
	{
		groups.remove(ID);
	}

	//==================================================
	// IMAGE/COPYING METHODS
	//==================================================

	/**
	 * Serializes the group (with the snippet's variables) to a Base64 string.
	 * If saveImage is true, also saves a PNG image of the group carrying that data.
	 * @return -- the serialized data, or null on failure
	 */
	public String captureBlock(Group blockGroup, boolean saveImage)
	{
		if(blockGroup == null)
		{
			return null;
		}

		String toReturn = "";

		try
		{
			Document doc = FileHelper.newDocument();

			Element copiedEle = doc.createElement("copy");
			Element varEle = doc.createElement("vars");

			SnippetsWriter.writeVariables(model, doc, varEle);

			copiedEle.appendChild(varEle);
			copiedEle.appendChild(blockGroup.toXML(doc));

			doc.appendChild(copiedEle);

			toReturn = FileHelper.writeXMLToBase64String(doc);
		}

		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			return null;
		}

		if(!saveImage)
		{
			return toReturn;
		}

		BufferedImage img = captureGroupImage(blockGroup);

		try
		{
			File file = UI.showSaveFileChooser("snippetcode.png");

			if(file != null)
			{
				file = FileHelper.ensureFileEndsWith(file, ".png");
				ImageUtil.writePNGWithMetadata(img, file.getAbsolutePath(), toReturn);
			}
		}

		catch(IOException e)
		{
			MessageDialog.showErrorDialog(lang.get("globals.error"), lang.get("capture.error"));
			log.error(e.getMessage(), e);
		}

		return toReturn;
	}

	public BufferedImage captureGroupImage(Group blockGroup)
	{
		ArrayList<Block> blocks = blockGroup.getBlocks();

		int maxWidth = findMaxWidth(blockGroup,0);

		// Adds 5 px below the last block so the image is not cut at the group's exact height.
		int maxHeight = blockGroup.getPreferredHeight() + 5;

		BufferedImage img = new BufferedImage(maxWidth, maxHeight, BufferedImage.TYPE_INT_RGB);

		Graphics g = img.createGraphics();
		g.setColor(getBackground());
		g.fillRect(0, 0, maxWidth, maxHeight);

		Block b = null;
		Block last = null;

		for(int r = 0; r < blocks.size(); r++)
		{
			b = blocks.get(r);

			//Doing a top-bottom layout
			if(last != null && !last.isWrapper())
			{
				// Blocks are stacked top to bottom by shifting the origin by the previous block's
				// height.
				g.translate(0, last.getBounds().height);
			}

			//Wrappers are drawn with their brace, bottom cap and inner group
			if(b.isWrapper())
			{
				captureWrapper(b, g);
			}

			else
			{
				recursiveDoLayout(b);
				b.paint(g);
			}

			last = b;
		}

		g.dispose();

		return img;
	}

	public int findMaxWidth(Group g, int adjust)
	{
		int best = 0;

		ArrayList<Block> blocks = g.getBlocks();

		for(int i = 0; i < blocks.size(); i++)
		{
			Block b = blocks.get(i);

			if((b.isWrapper() || b.isEvent()) && b.getChildGroup().getNumBlocks() > 0)
			{
				best = Math.max(best, b.getBounds().width + adjust);
				// Each nesting level adds 11 px of indent, matching the 11 px shift in
				// captureWrapper. Example: a 200 px block two wrappers deep needs 222 px.
				best = Math.max(best, findMaxWidth(b.getChildGroup(), adjust + 11));
			}

			else
			{
				best = Math.max(best, b.getBounds().width + adjust);
			}
		}

		return best;
	}

	/**
	 * Capture the brace + bottom cap of a wrapper, along with the inner group.
	 */
	public void captureWrapper(Block wrap, Graphics g)
	{
		wrap.setNoClip(true);
		recursiveDoLayout(wrap);
		recursiveDoLayout(wrap.getBrace());
		recursiveDoLayout(wrap.getBottomCap());

		wrap.paint(g);

		g.translate(0, wrap.getBounds().height);
		wrap.getBrace().paint(g);

		// The -1 overlaps brace and cap by one pixel. The same -1 is used when stepping back up
		// and for an empty wrapper.
		g.translate(0, wrap.getBraceBounds().height - 1);
		wrap.getBottomCap().paint(g);

		// Children are drawn indented 11 px, starting right under the wrapper's top. This undoes
		// the brace step but keeps the cap step, so the cap is painted before the children.
		g.translate(11, 0 - (wrap.getBraceBounds().height - 1));

		ArrayList<Block> blocks = wrap.getChildGroup().getBlocks();

		Block b = null;
		Block last = null;

		for(int r = 0; r < blocks.size(); r++)
		{
			b = blocks.get(r);
			b.setNoClip(true);

			//Doing a top-bottom layout
			if(last != null && !last.isWrapper())
			{
				// Skipped after a wrapper child because the nested captureWrapper call has already
				// moved the origin below that child's bottom cap.
				g.translate(0, last.getBounds().height);
			}

			if(b.isWrapper())
			{
				captureWrapper(b, g);
			}

			else
			{
				recursiveDoLayout(b);
				b.paint(g);
			}
			
			b.setNoClip(false);

			last = b;
		}

		//If you end on a normal block, translate to make space for its bottom cap
		if(last != null && !last.isWrapper())
		{
			g.translate(0, last.getBounds().height);
		}

		//If you have no blocks, though, translate to make space for its bottom cap
		else if(blocks.isEmpty())
		{
			g.translate(0, wrap.getBraceBounds().height - 1);
		}
		
		// The whole call moves the origin down by wrapper height, plus the children's heights (or
		// brace height - 1 when empty), plus cap height. Example: wrapper 20, two 18 px children,
		// cap 10 leaves the origin 66 px lower with x unchanged.
		g.translate(0 - 11, wrap.getBottomCap().getHeight());

		wrap.setNoClip(false);
	}

	//Lays out a container and all of its children so they can be painted offscreen
	public void recursiveDoLayout(Container c)
	{
		c.doLayout();

		for(Component child: c.getComponents())
		{
			child.doLayout();

			if(child instanceof Container)
			{
				recursiveDoLayout((Container)child);
			}
		}
	}

	//==================================================
	// RENDERING
	//==================================================

	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		Rectangle rect = getVisibleRect();
		g.setColor(getBackground());
		g2.fill(rect);
	}

	//==================================================
	// PICKING MOUNTED BLOCKS METHODS
	//==================================================

	/**
	 * Get the relevant block for the point on this area
	 *
	 * If unmount is true, we return a block not another block's child
	 * (instead, we remove it from its parent).
	 */
	public Block getBlockForPoint(int x, int y, boolean unmount)
	{
		for(Block b: topLevelBlocks)
		{
			boolean hit = b.getBounds().contains(x, y);

			//Atypical case for wrappers
			if(b.isWrapper() && !hit)
			{
				// The hit area of a wrapper is the union of its top, brace and bottom cap.
				Area a = new Area(b.getBounds());

				a.add(new Area(b.getBraceBounds()));
				a.add(new Area(b.getBottomCapBounds()));

				hit = a.contains(x, y);
			}

			if(hit)
			{
				// Child lookup uses coordinates relative to the top-level block.
				Block block = b.getChildBlockForPoint(x - b.getBounds().x, y - b.getBounds().y);

				//Return the top block you're on, if there's no child
				if(block == null)
				{
					//drag a copy when alt-pressing an unattached block
					if(unmount && ModifierTracker.isAltDown() && !b.isEvent() && !b.isBYOB())
					{
						// Consuming the press means one Alt press yields one copy, not a copy on
						// every hit test while Alt stays down.
						ModifierTracker.consumeCurrentAltPress();

						// The anchor keeps the grab offset, so the clone lands exactly on the
						// original. Example: press at (130,45) on a block at (100,40) gives anchor
						// (30,5) and places the clone at (100,40).
						int anchorX = x - b.getBounds().x;
						int anchorY = y - b.getBounds().y;

						if(b.hasParentGroup())
						{
							Block newBlock = b.clone(true);
							AddBlock edit = new AddBlock(newBlock, x - anchorX, y - anchorY);
							editInProgress.addEdit(edit);

							moveElement(newBlock, x - anchorX, y - anchorY);

							Group newGroup = createGroup(true);

							newGroup.insertBlockAtTop(newBlock);
							newBlock.expand(null, null, 0);

							return newBlock;
						}

						else
						{
							Block newBlock = b.clone(true);
							AddBlock edit = new AddBlock(newBlock, x - anchorX, y - anchorY);
							editInProgress.addEdit(edit);

							moveElement(newBlock, x - anchorX, y - anchorY);
							newBlock.expand(null, null, 0);

							return newBlock;
						}
					}

					return b;
				}

				//A child block was clicked
				else
				{
					Rectangle blockBounds = SwingUtilities.convertRectangle(block, block.getBounds(), this);
					Rectangle repaintBounds = SwingUtilities.convertRectangle(block.getParentBlock(), block.getParentBlock().getBounds(), this);

					// Parameter blocks inside a receiver, and attached blocks, are always copied
					// out rather than unmounted, so the original stays in its field.
					boolean isBYOBParameter = block.isBYOBParameter() && block.getParentBlock() != null && block.getParentBlock().getDefinition().tag.startsWith("receiver");

					//drag a copy when alt-pressing a mounted block
					if(unmount && (isBYOBParameter || block.isAttached() || (ModifierTracker.isAltDown() && !block.isSpecialEvent())))
					{
						// Same anchor arithmetic as above, using the child's bounds converted into
						// this area's coordinates.
						int anchorX = x - (blockBounds.x);
						int anchorY = y - (blockBounds.y);

						Block newBlock = block.clone(true);
						AddBlock edit = new AddBlock(newBlock, x - anchorX, y - anchorY);

						//Used when returning BYOB parameter blocks
						initialField = block.getParentField();

						editInProgress.addEdit(edit);

						moveElement(newBlock, x - anchorX, y - anchorY);
						newBlock.expand(null, null, 0);

						return newBlock;
					}
					//unmount block and return it for immediate movement
					else if(unmount)
					{
						PullBlockFromField edit = new PullBlockFromField(block, block.getParentBlock(), block.getParentField());
						editInProgress.addEdit(edit);

						Block toRefresh = block.getParentBlock();

						initialField = block.getParentField();
						// toRefresh is taken before unmounting, since the parent link is gone
						// afterwards.
						block.unmountFromParent();
						toRefresh.refreshAncestralGroup();
						repaint(repaintBounds);

						int anchorX = x - (blockBounds.x);
						int anchorY = y - (blockBounds.y);

						// The unmounted block becomes a top-level element at its on-screen
						// position, ready to drag.
						addElement(block, x - anchorX, y - anchorY, false);
					}

					return block;
				}
			}
		}

		return null;
	}

	//==================================================
	// INTERACTION METHODS
	//==================================================

	/**
	 * Get the "best" field to insert this block into
	 * based on distance to the center of each field
	 */
	public BlockFieldOverride getIntersectingField(Block dragged, int mouseX, int mouseY)
	{
		// Every intersecting block is collected, then their fields compete.
		MultiIntersectResult result = (MultiIntersectResult) getIntersectingBlocks(dragged, 0, false, true, mouseX, mouseY);

		BlockFieldOverride closestField = null;
		double closestDistanceSq = Double.MAX_VALUE;

		for(SingleIntersectResult item : result.getList())
		{
			Block block = item.block;
			List<BlockFieldOverride> fields = block.getIntersectingFields(localizeBounds(dragged));

			for(BlockFieldOverride field : fields)
			{
				Block nestedBlock = field.getBlockField().getParentBlock();
				Rectangle bfoBounds = field.getBFOBounds();
				bfoBounds.translate(nestedBlock.getGlobalBounds().x, nestedBlock.getGlobalBounds().y);

				// using squared distances purely for efficiency
				double dx = mouseX - (bfoBounds.getX() + bfoBounds.getWidth() / 2);
				double dy = mouseY - (bfoBounds.getY() + bfoBounds.getHeight() / 2);
				// Squared distance keeps the ordering without a square root. Example: mouse
				// (50,30), field centre (40,26) gives 10*10 + 4*4 = 116.
				double distanceSq = (dx*dx) + (dy*dy);

				// Only fields whose parent block accepts the dragged block compete; if none does,
				// the method returns null.
				if(distanceSq < closestDistanceSq && nestedBlock.canAddBlock(dragged, field))
				{
					closestDistanceSq = distanceSq;
					closestField = field;
				}
			}
		}

		return closestField;
	}

	private static class IntersectResult {
		/**
		 * Each subclass implements only its own method; set on a multi result and add on a single
		 * result do nothing.
		 */
		public void set(Block block, BlockSnapSpot spot)
		{
			// overridden by subclasses
		}

		public void add(SingleIntersectResult result) {
			// overridden by subclasses
		}
	}

	private static class SingleIntersectResult extends IntersectResult {
		public Block block;
		public BlockSnapSpot snapSpot;

		public SingleIntersectResult()
		{
		}

		public SingleIntersectResult(Block block, BlockSnapSpot snapSpot)
		{
			this.block = block;
			this.snapSpot = snapSpot;
		}

		@Override
		public void set(Block block, BlockSnapSpot snapSpot)
		{
			this.block = block;
			this.snapSpot = snapSpot;
		}
	}

	private static class MultiIntersectResult extends IntersectResult
	{
		private List<SingleIntersectResult> results = new ArrayList<SingleIntersectResult>();

		private MultiIntersectResult()
		{
		}

		@Override
		public void add(SingleIntersectResult result)
		{
			results.add(result);
		}

		public List<SingleIntersectResult> getList()
		{
			return results;
		}
	}

	/**
	 * Get the "best" block to insert this action block next to
	 * based on distance to the center or bottom of each block
	 *
	 * In rare cases, we may need to consider the bottom edge
	 * of a top cap instead.
	 *
	 * @param b the block under consideration
	 * @param tolerance the number of pixels tolerance to add around the snap destinations
	 * @param mustBeAction whether we need to ignore non-action blocks
	 * @param returnMultiple if true, then don't return a single best option, return a list of all intersecting blocks
	 *
	 * @return a MultiIntersectResult if returnMultiple is true, and a SingleIntersectResult if returnMultiple is false
	 */
	public IntersectResult getIntersectingBlocks(Block b, int tolerance, boolean mustBeAction, boolean returnMultiple, int mouseX, int mouseY)
	{
		IntersectResult toReturn = returnMultiple ? new MultiIntersectResult() : new SingleIntersectResult();

		// Events never snap to anything, so an empty result is returned.
		if(b.isEvent())
		{
			return toReturn;
		}

		// Wrappers are tested with their whole wrapper bounds, including brace and cap, converted
		// from the parent's coordinates into this area's.
		Rectangle realR = b.isWrapper() ? localizeBoundsRectangle(b, b.getWrapperBounds()) : localizeBounds(b);
		Rectangle tolerantR = new Rectangle(realR);
		// Grows the rectangle by tolerance on every side. Example: (10,10,100,20) with tolerance 7
		// becomes (3,3,114,34).
		tolerantR.x -= tolerance;
		tolerantR.y -= tolerance;
		tolerantR.width += tolerance*2;
		tolerantR.height += tolerance*2;


		// distance of the current best candidate from the mouse
		double closestDistance = Double.MAX_VALUE;
		for(Block block : topLevelBlocks)
		{
			boolean isActionBlock = block.isAction() || block.isWrapper();

			//ensure if we have an action block, it's appropriate
			if(!isActionBlock && mustBeAction)
			{
				continue;
			}

			//wrappers may intersect the tolerance rectangle with only
			//  their top or their bottom cap, so remember which part
			//  intersects and only consider the matching snap points
			boolean wrapperTop = false;
			boolean wrapperBottom = false;

			//check top and bottom cap if wrapper; else intersection of
			//full bounds
			if(block.isWrapper())
			{
				if(block.getBounds().intersects(tolerantR)){
					wrapperTop = true;
				}
				if(block.getBottomCapBounds().intersects(tolerantR))
				{
					wrapperBottom = true;
				}
				if(!wrapperBottom && !wrapperTop)
				{
					continue;
				}
			}
			else if (!block.getBounds().intersects(tolerantR))
			{
				continue;
			}

			//among possible receiving actions, take distance from y
			//  to any of the snap points of a target block
			if(isActionBlock && mustBeAction)
			{
				// Action and wrapper candidates are expected to belong to a group. Being the first
				// block decides whether the group's TOP snap is allowed.
				boolean firstBlock = block == block.getParentGroup().getFirst();

				// Wrappers offer BOTTOM only when their cap is in range and INSIDE_WRAPPER only
				// when their top is.
				for (BlockSnapSpot snap : block.getSnapSpots())
				{
					//filter out candidates we don't want
					if(	// only use the top snap of the first block of a group without a wrapper
					    (snap.type != BlockSnapSpot.BlockSnapType.TOP || (firstBlock && !block.getParentGroup().hasWrapper())) &&
					    	// for wrappers, only consider the snap points of the intersecting part
							(!block.isWrapper() ||
									((wrapperBottom || snap.type != BlockSnapSpot.BlockSnapType.BOTTOM) &&
									 (wrapperTop    || snap.type != BlockSnapSpot.BlockSnapType.INSIDE_WRAPPER))
							)

					)
					{
						// a bottom block may only be inserted at the end of a group
						if(b.isBottom())
						{
							// A bottom block may only end a group. Example: target at index 2 of a
							// 5-block group gives insertAt 3 < 5, so it is rejected; the last
							// block (index 4) gives 5 and is accepted. Inside a wrapper it is
							// accepted only when the child group is empty.
							if(snap.type == BlockSnapSpot.BlockSnapType.TOP){
								continue;
							}
							Group insertGroup = block.getParentGroup();
							int insertAt = block.getParentGroup().indexOf(block)+1;

							if(snap.type == BlockSnapSpot.BlockSnapType.INSIDE_WRAPPER){
								insertGroup = block.getChildGroup();
								insertAt = 0;
							}

							// insertAt equal to the group size means appending; any smaller index
							// would put blocks below the bottom block.
							if(insertAt < insertGroup.getNumBlocks()){
								continue;
							}
						}

						if(returnMultiple)
						{
							toReturn.add(new SingleIntersectResult(block, snap));
						}
						else
						{
							// Only vertical distance ranks snap spots; the closest spot wins and
							// ties keep the earlier one.
							int distance = Math.abs(mouseY-snap.y);

							if(distance < closestDistance){
								closestDistance = distance;
								toReturn.set(block, snap);
							}
						}
					}
				}
			}

			//receivers: use simple 1D distance from center
			else
			{
				if(returnMultiple)
				{
					toReturn.add(new SingleIntersectResult(block, null)); //Snap spots aren't used for receivers
				}
				else
				{
					// Receivers are ranked by vertical distance from the block's centre; snapSpot
					// stays null for them.
					double dy = mouseY - (block.getY() + block.getHeight() / 2);
					double distance = Math.abs(dy);

					if (distance < closestDistance) {
						closestDistance = distance;
						toReturn.set(block, null);
					}
				}
			}
		}

		// if nothing was found, check whether the last block of the dragged group fits above another group
		boolean checkBottomAsWell = !b.isNormal() && ((SingleIntersectResult)toReturn).block == null;
		// For non-normal blocks the previous line casts toReturn to SingleIntersectResult. A
		// MultiIntersectResult would throw ClassCastException, so returnMultiple must be false for
		// them. Normal blocks skip the cast through the short-circuit.
		if(checkBottomAsWell)
		{
			// Nothing matched the top of the dragged group, so its last block is tested against
			// the top snap of other groups, letting the group be dropped above them.
			b = b.getParentGroup().getLast();

			// a bottom block can't go above another group
			if(!b.isBottom())
			{
				boolean wrapper = b.isWrapper();
				realR = wrapper ? localizeBoundsRectangle(b, b.getWrapperBounds()) : localizeBounds(b);
				tolerantR = new Rectangle(realR);
				tolerantR.x -= tolerance;
				tolerantR.y -= tolerance;
				tolerantR.width += tolerance*2;
				tolerantR.height += tolerance*2;

				for(Block block : topLevelBlocks)
				{


					boolean isActionBlock = block.isAction() || block.isWrapper();

					//ensure if we have an action block, it's appropriate
					if(!isActionBlock)
					{
						continue;
					}

					// Only the first block of a group without a wrapper has a usable top snap
					// here.
					boolean firstBlock = block == block.getParentGroup().getFirst();
					// only test against the top snap of a group when there is no wrapper
					if( !(firstBlock && !block.getParentGroup().hasWrapper()) ||
						!block.getBounds().intersects(tolerantR)
					) {
						continue;
					}

					// add top snap point of self to our current search
					for (BlockSnapSpot snap : block.getSnapSpots())
					{
						if(snap.type == BlockSnapSpot.BlockSnapType.TOP)
						{
							if(returnMultiple)
							{
								toReturn.add(new SingleIntersectResult(block, snap));
							}
							else
							{
								int distance = Math.abs(mouseY-snap.y);

								if(distance < closestDistance)
								{
									closestDistance = distance;
									toReturn.set(block, snap);
								}
							}
						}
					}
				}
			}
		}

		return toReturn;
	}


	//Get a block's bounds relative to the designer
	public Rectangle localizeBounds(Component c)
	{
		return SwingUtilities.convertRectangle(c.getParent(), c.getBounds(), this);
	}

	public Rectangle localizeBoundsRectangle(Component c, Rectangle r){
		return SwingUtilities.convertRectangle(c.getParent(), r, this);
	}

	/**
	 * Does the block we are dragging have block t as ancestor?
	 */
	public boolean hasBlockAsAncestor(Block block, String t)
	{
		// The walk climbs through wrappers only; blocks mounted in fields are not followed to
		// their parent.
		if(block.getDefinition().tag.equals(t))
		{
			return true;
		}

		Group g = block.getParentGroup();

		if(g != null && g.hasWrapper())
		{
			Block wrapper = g.getWrapper();
			String tag = wrapper.getDefinition().tag;

			if(tag.equals(t))
			{
				return true;
			}
			else
			{
				return hasBlockAsAncestor(wrapper, t);
			}
		}

		return false;
	}

	/**
	 * Return the ultimate _top-level_ ancestor of a block
	 */
	public static Block getTopAncestor(Block block)
	{
		if(block == null){
			return null;
		}
		
		Group g = block.getParentGroup();

		if(g != null && g.hasWrapper())
		{
			Block wrapper = g.getWrapper();
			return getTopAncestor(wrapper);
		}
		else
		{
			return block;
		}
	}

	/**
	 * Is this block outside of any event?
	 */
	private boolean isFreestanding(Block block)
	{
		// A block is freestanding when its outermost wrapper chain does not start with an event.
		Group g = block.getParentGroup();

		if(g != null && g.hasWrapper())
		{
			Block wrapper = g.getWrapper();
			return isFreestanding(wrapper);
		}
		else if(!block.isEvent())
		{
			return true;
		}

		return false;
	}
	
	/**
	 * Move focus to an invisible JTextField.
	 */
	public void stealFocus()
	{
		focusStealer.requestFocusInWindow();
	}

	/**
	 * Set the tab that owns this EditArea as dirty
	 */
	public void markDirty()
	{
		// Headless areas have no tab, so nothing is marked dirty.
		if(tab == null || tab.getEditor() == null){
			return;
		}
		
		tab.getDocument().markAsDirty();
	}
	
	public CalleraDoc getDocument()
	{
		return tab.getDocument();
	}

	/**
	 * A direct pipe to process MouseEvents.
	 * Useful to get around private access restraints
	 */
	public void handleMouseEvent(MouseEvent e)
	{
		processMouseEvent(e);
	}

	/**
	 * A direct pipe to process MouseMotionEvents
	 * Useful to get around private access restraints
	 */
	public void handleMouseMotionEvent(MouseEvent e)
	{
		processMouseMotionEvent(e);
	}

	//==================================================
	// MOUSE METHODS
	//==================================================

	@Override public void mouseMoved(MouseEvent e)
	{
		if(tab == null)
		{
			return;
		}

		int x = e.getX();
		int y = e.getY();

		Block thisBlock = getBlockForPoint(x, y, false);

		designer.setLabelText(thisBlock == null ? "" : thisBlock.getHelpText());
	}


	public void mouseDragged(MouseEvent e)
	{
		if(e.getButton() == MouseEvent.BUTTON3 || e.isPopupTrigger())
		{
			e.consume();
		}

		else if(BlockDragManager.shouldBeginDrag(e))
		{
			// A drag gesture before the hold threshold starts the drag at once from the original
			// press point.
			if(t.isRunning())
			{
				t.stop();
				handlePress(pressX, pressY);
			}
		}
	}

	/**
	 * Updating state for drag and drop events
	 * We don't have to worry about this method being
	 * called for external drags (BlockDragManager uses
	 * its own drop listener for external components)
	 */
	@Override
	public void blockDragged(BlockDragSource source, Block draggedBlock, int x, int y)
	{
		// Old highlights are kept locally because the hide methods below set the fields to null.
		BlockFieldOverride oldHighlight = highlight;
		BlockFieldOverride newHighlight = null;
		
		Block oldActionHighlight = actionHighlight;
		Block newActionHighlight = null;
		// White is the default; red means the context does not fit.
		highlightColor = Color.WHITE;
		
		//don't let a previous highlighted component linger incorrectly on the screen
		hideFieldHighlight();
		hideActionHighlight();

		if(draggedBlock != null)
		{
			markDirty();
			
			//Show field highlights for expression blocks
			if(draggedBlock.isNormal())
			{
				BlockFieldOverride f = getIntersectingField(draggedBlock, x, y);
				
				highlight = f;
				newHighlight = f;
				
				if(highlight != null && f.getBlockField().getParentBlock().canAddBlock(draggedBlock, highlight))
				{
					//Show red highlight if the context doesn't match
					ContextSet missingRequirements = checkContext(draggedBlock, f.getBlockField().getParentBlock());
					if(missingRequirements != null)
					{
						highlightColor = Color.RED;
					}
					
					Rectangle oldFH = fh.getPaintBounds();
					
					fh.refresh();
					// The highlight is sized by refresh, then positioned over the field's global
					// bounds.
					moveElement(fh, fh.getPaintBounds().x, fh.getPaintBounds().y);
					
					showFieldHighlight();
					
					if(oldFH != null)
					{
						repaint(oldFH);
					}
				}
			}
			
			// show snap highlights for action blocks
			if(draggedBlock.isAction() || draggedBlock.isWrapper())
			{
				SingleIntersectResult result = (SingleIntersectResult) getIntersectingBlocks(draggedBlock, EditArea.ACTION_DRAG_TOLERANCE, true, false, x, y);
				Block blockIntersect = result.block;

				// cases it either snaps on an inner wrapper candidate or below
				// the nearest action in general
				if(blockIntersect != null && blockIntersect.isWrapper() && result.snapSpot.type == BlockSnapSpot.BlockSnapType.INSIDE_WRAPPER)
				{
					actionHighlight = blockIntersect;
					newActionHighlight = blockIntersect;//Check context
											
					ContextSet missingRequirements = checkContext(draggedBlock, actionHighlight);
					if(missingRequirements != null)
					{
						highlightColor = Color.RED;
					}
					
					//Blocks requiring an immediate context can't go directly inside a wrapper
					if(draggedBlock.getDefinition().requiredImmediateContext.length > 0)
					{
						highlightColor = Color.RED;
					}
					
					ah.reset();

					// The bar is placed 13 + 3 px right of the wrapper's left edge and 3 px into
					// the brace, marking the first slot inside the wrapper.
					int xHighlight = blockIntersect.getBounds().x + 13 + 3;
					int yHighlight = blockIntersect.getBraceBounds().y + 3;

					moveElement(ah, xHighlight, yHighlight);
					
					showActionHighlight();
					
					middleOfWrapper = true;
				}
				else if(blockIntersect != null)
				{
					actionHighlight = blockIntersect;
					newActionHighlight = blockIntersect;
					
					Rectangle ar = actionHighlight.getBounds();
					
					boolean above = result.snapSpot.type == BlockSnapSpot.BlockSnapType.TOP;
					
					//Check context
					ContextSet missingRequirements = checkContext(draggedBlock, actionHighlight.getParentGroup().getWrapper());
					if(missingRequirements != null)
					{
						highlightColor = Color.RED;
					}
					
					//The block above must provide the required immediate context
					if(draggedBlock.getDefinition().requiredImmediateContext.length > 0)
					{
						if(above)
						{
							highlightColor = Color.RED;
						}
						else
						{
							// After a block, the target must provide every immediate context the
							// dragged block requires.
							List<Context> hasImmediate = Arrays.asList(actionHighlight.getDefinition().immediateContext);
							List<Context> requiredImmediate = Arrays.asList(draggedBlock.getDefinition().requiredImmediateContext);
							
							if(!(hasImmediate.containsAll(requiredImmediate)))
							{
								highlightColor = Color.RED;
							}
						}
					}
					
					Group parentGroup = actionHighlight.getParentGroup();
					
					//Assume that, by default, we're trying to put the block at the very end of a group
					int yHighlight = ar.getBounds().y + ar.getBounds().height + 1;

					//For wrappers, you need to the position accounting for the inner block height
					if(actionHighlight.isWrapper())
					{
						// Wrapper height includes the inner blocks, so the bar goes below the
						// whole wrapper.
						yHighlight = ar.getBounds().y + actionHighlight.getPreferredHeight() + 1;
					}

					if(above)
					{
						// The bar's height plus a 1 px gap, so the bar sits just above the block.
						yHighlight = ar.getBounds().y - ActionHighlight.HEIGHT - 1;
					}

					//See if you're in the middle of a group, adjust position accordingly
					boolean middle = (!parentGroup.isFirst(actionHighlight) || !above) && (!parentGroup.isLast(actionHighlight) || above);

					// middle is false only for the first block snapping above or the last block
					// snapping below. Otherwise the bar is nudged 3 px toward the gap between two
					// blocks. Example: block at y 100, height 20, not last: 121 becomes 118.
					if(middle)
					{
						if(above)
						{
							yHighlight += 3;
						}

						else
						{
							yHighlight -= 3;
						}
					}														
					
					ah.reset();
					moveElement(ah, ar.x, yHighlight);

					showActionHighlight();
				}
			}
			
			//hover over the trash can if block is not in context anywhere
			boolean hoverTrash = false;
			if(highlight == null && actionHighlight == null && !draggedBlock.isEvent())
			{
				// Groups test the whole group's bounds against the trash can; loose blocks test
				// their own.
				hoverTrash = draggedBlock.hasParentGroup() ?
						designer.getTrashCan().boundsIntersectGroup(draggedBlock.getParentGroup()) : designer.getTrashCan().boundsIntersectBlock(draggedBlock);
			}

			updateTrashCanHovered(hoverTrash, draggedBlock);
		}
		
		// Overrides whatever the hide calls cleared; both are null when nothing matched.
		highlight = newHighlight;
		actionHighlight = newActionHighlight;
		
		//Refresh old and new highlights
		
		if(oldHighlight != null)
		{
			((JComponent) oldHighlight).repaint();
		}
		if(oldActionHighlight != null)
		{
			oldActionHighlight.repaint();
		}
		if(draggedBlock != null)
		{
			repaint(draggedBlock.getBounds());
		}
		
		if(highlight != null)
		{
			((JComponent) highlight).repaint();
		}
		if(actionHighlight != null)
		{
			actionHighlight.repaint();
		}
	}

	/**
	 * When block was dragged out of our editor, hide trash can
	 */
	@Override
	public void blockDraggedOut(BlockDragSource source, Block draggedBlock)
	{
		updateTrashCanHovered(false, draggedBlock);
		hideFieldHighlight();
		hideActionHighlight();
	}

	/**
	 * If hoverTrash will differ from trashCan.isHovered(), update highlighted
	 * state of block(s) and toggles trash can highlighted to match value
	 */
	private void updateTrashCanHovered(boolean hoverTrash, Block draggedBlock)
	{
		boolean oldHover = designer.getTrashCan().isHovered();
		// Marks change only on a change of hover state, toggling every block of the dragged group
		// to match hoverTrash.
		designer.getTrashCan().setHovered(hoverTrash);

		// hoverTrash will differ from trashCan.isHovered()
		if(oldHover != hoverTrash)
		{
			// update highlighted state of block(s)
			if(draggedBlock.hasParentGroup())
			{
				for(Block curBlock : draggedBlock.getParentGroup().getBlocks())
				{
					// toggle
					curBlock.setMarkedForTrash(!oldHover);
				}
			}
			else
			{
				// toggle
				draggedBlock.setMarkedForTrash(!oldHover);
			}
		}
	}

	/**
	 * Given a dragged/dropped block and a drop target, return null if
	 * the dragged/dropped block could be accepted in the dropTarget being
	 * specified.
	 *
	 * Otherwise, return a ContextSet consisting of only the missing
	 * components of the ContextSet necessary for the dragged/dropped
	 * block to be allowed in its vicinity.
	 */
	public ContextSet checkContext(Block dragged, Block dropTarget)
	{
		// Returns null when nothing is missing, never an empty set.
		ContextSet dropTargetContext = getContextSetOut(dropTarget);
		ContextSet requiredContext = getContextSetIn(dragged);

		ContextSet missingRequirements = null;

		for(Context required : requiredContext)
		{
			if(!dropTargetContext.contains(required))
			{
				if(missingRequirements == null)
				{
					missingRequirements = new ContextSet();
				}

				missingRequirements.add(required);
			}
		}

		return missingRequirements;
	}
	
	/**
	 * Given a Block, return the full set of context it asks for.
	 */
	public ContextSet getContextSetIn(Block block)
	{
		ContextSet set = new ContextSet();
		
		if(block.hasParentGroup())
		{
			for(Block b : block.getParentGroup().getBlocks())
			{
				addToContextSetIn(b, set);
			}
		}
		else
		{
			addToContextSetIn(block, set);
		}		
		
		return set;
	}
	
	public void addToContextSetIn(Block block, ContextSet set)
	{
		if(block.hasChildBlocks())
		{
			for(AbstractField f : block.getFields())
			{
				if (f instanceof BlockFieldOverride && ((BlockFieldOverride) f).isOverridden())
				{
					BlockField field = ((BlockFieldOverride) f).getBlockField();

					// Attached nested blocks are skipped; their requirements do not count.
					if(field.hasNested() && !field.getNested().isAttached())
					{
						addToContextSetIn(field.getNested(), set);
					}
				}
			}
		}

		for(Context c : block.getDefinition().requiredContext)
		{
			set.add(c);
		}
	}
	
	/**
	 * Given a Block, return the context it and its ancestors provide
	 */
	public ContextSet getContextSetOut(Block block)
	{
		ContextSet set = new ContextSet();
		if (block != null)
		{
			addToContextSetOut(block, set);	
		}
		
		return set;
	}
		
	public void addToContextSetOut(Block block, ContextSet set)
	{
		// Ancestors are walked first: a field's parent block, or otherwise the wrapper of the
		// group.
		if(block.getParentBlock() != null)
		{
			addToContextSetOut(block.getParentBlock(), set);
		}
		
		else if(block.getParentGroup() != null)
		{
			Group g = block.getParentGroup();
			
			if(g.hasWrapper())
			{
				addToContextSetOut(g.getWrapper(), set);
			}
		}
		
		for(Context c : block.getDefinition().innerContext)
		{
			set.add(c);
		}

		// Add event context
		if(block.isEvent())
		{
			// Events add the whole cached event context set.
			set.addAll(getEventContextSet());
		}
	}

	//==================================================
	// MISC. METHODS
	//==================================================
	
	public void repaint(Rectangle r)
	{
		//Extend the repainted area downwards
		super.repaint(new Rectangle(r.x, r.y, r.width, r.height + 12));
	}

	public void mousePressed(MouseEvent e)
	{
		int locationX = e.getX();
		int locationY = e.getY();

		if(e.getButton() == MouseEvent.BUTTON3 || e.isPopupTrigger())
		{
			// Right click only builds a popup menu; it never starts a drag.
			Block thisBlock = getBlockForPoint(locationX, locationY, false);

			JPopupMenu popupMenu = new JPopupMenu();
			JMenuItem help = new JMenuItem(lang.get("block.act.help"));
			JMenuItem viewCode = new JMenuItem(lang.get("block.act.code"));
			JMenuItem comment = new JMenuItem(lang.get("block.act.comment"));
			JMenuItem duplicate = new JMenuItem(lang.get("block.act.duplicate"));
			JMenuItem delete = new JMenuItem(lang.get("block.act.remove"));
			JMenuItem copy = new JMenuItem(lang.get("block.act.copy"));
			JMenuItem copyToImage = new JMenuItem(lang.get("block.act.copyimage"));
			JMenuItem cut = new JMenuItem(lang.get("block.act.cut"));
			JMenuItem paste = new JMenuItem(lang.get("block.act.paste"));
			JMenuItem find = new JMenuItem(lang.get("block.act.find"));
			JMenuItem findAll = new JMenuItem(lang.get("block.act.find.behavior"));
			JMenuItem createCustom = new JMenuItem(lang.get("block.act.create"));
			JMenuItem editCustom = new JMenuItem(lang.get("block.act.edit"));
			JMenuItem undo = new JMenuItem(lang.get("menu.edit.undo"));
			JMenuItem redo = new JMenuItem(lang.get("menu.edit.redo"));
			JMenuItem arrange = new JMenuItem(getParentPanel().getArrangeAction());
			LazyDelayedMenu blockPlacer = new LazyDelayedMenu(lang.get("block.act.place"));

			blockPlacer.setEnabled(eventID != -1);

			//If background is clicked
			if(thisBlock == null)
			{
				// Background clicks use the delayed menu variants, so the items are rebuilt before
				// showing.
				popupMenu = new DelayedPopupMenu();
				undo = new DelayedMenuItem(lang.get("menu.edit.undo"));
				redo = new DelayedMenuItem(lang.get("menu.edit.redo"));
				paste = new DelayedMenuItem(lang.get("block.act.paste"));
				arrange = new DelayedMenuItem();
				arrange.setAction(getParentPanel().getArrangeAction());
			}
			
			undo.setEnabled(designer.getUndoManager().canUndo());
			undo.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					designer.getUndoManager().undo();
				}
			});

			redo.setEnabled(designer.getUndoManager().canRedo());
			redo.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					designer.getUndoManager().redo();
				}
			});

			Menu.setAccelerator(undo, KeyEvent.VK_Z, false);
			Menu.setAccelerator(redo, KeyEvent.VK_Y, false);

			if(thisBlock == null)
			{
				((DelayedPopupMenu)popupMenu).add((DelayedMenuItem)undo);
				((DelayedPopupMenu)popupMenu).add((DelayedMenuItem)redo);
				((DelayedPopupMenu)popupMenu).addSeparator();
			}
			
			else
			{
				popupMenu.add(undo);
				popupMenu.add(redo);
				popupMenu.addSeparator();
			}
			
			//Add paste and arrange snippet for background blocks
			if(thisBlock == null)
			{
				// Paste needs clipboard content and an area with an event.
				paste.setEnabled(Util.getClipboardContent() != null && eventID != -1);
				((DelayedPopupMenu)popupMenu).add((DelayedMenuItem)paste);

				Menu.setAccelerator(paste, KeyEvent.VK_V, false);
				Menu.setAccelerator(arrange, KeyEvent.VK_E, false);

				paste.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						paste(locationX, locationY);
					}
				});

				((DelayedPopupMenu)popupMenu).addSeparator();
				((DelayedPopupMenu)popupMenu).add((DelayedMenuItem)arrange);
				((DelayedPopupMenu)popupMenu).addSeparator();
				((DelayedPopupMenu)popupMenu).add(blockPlacer);

				new BlockPicker(this, (DelayedPopupMenu)popupMenu, blockPlacer, locationX, locationY);

				popupMenu.show(this, locationX, locationY);
				e.consume();
				return;
			}

			// Both tag prefixes count as a receiver block for the create/edit custom block items.
			final boolean isWhenThisHears = thisBlock.getDefinition().tag.startsWith("ureceiver") || thisBlock.getDefinition().tag.startsWith("receiver");

			help.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					thisBlock.getDefinition().showHelp();
				}
			});

			viewCode.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					SnippetDesigner.showCodeSnippet(new DesignModeCodeBuilder().writeToString(model, thisBlock));
				}
			});

			find.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					designer.highlightInPalette(thisBlock);
				}
			});

			findAll.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					designer.findAllBlocks(thisBlock.getDefinition());
				}
			});

			duplicate.setEnabled(!thisBlock.isEvent());

			copy.setEnabled(!thisBlock.isEvent());
			cut.setEnabled(!thisBlock.isEvent());
			paste.setEnabled(!thisBlock.isEvent() && Util.getClipboardContent() != null);

			popupMenu.add(help);
			popupMenu.add(viewCode);
			
			if (!(thisBlock.isBYOB() || thisBlock.isBYOBParameter()))
			{
				if(!thisBlock.isEvent() && !thisBlock.isBYOB() && !thisBlock.isBYOBParameter())
				{
					popupMenu.add(find);
					popupMenu.add(findAll);
					popupMenu.addSeparator();
	
					duplicate.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							if(thisBlock.hasParentGroup())
							{
								Group g = thisBlock.getParentGroup().duplicate(null, true, true);
								moveGroup(g, g.getFirst().getX(), g.getFirst().getY());
							}
	
							else
							{
								Block clone = thisBlock.clone(true);
								// Loose duplicates are offset 48 px right and down from the
								// original.
								AddBlock edit = new AddBlock(clone, thisBlock.getX() + 48, thisBlock.getY() + 48);
								designer.getUndoManager().commitEdit(edit);
								moveElement(clone, thisBlock.getX() + 48, thisBlock.getY() + 48);
							}
						}
					});
	
					copy.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							String clipboard = "";
	
							if(thisBlock.hasParentGroup())
							{
								clipboard = captureBlock(thisBlock.getParentGroup(), false);
							}
	
							else
							{
								// Loose blocks are wrapped in a throwaway -1 group so captureBlock
								// can serialize them.
								Block block = thisBlock.clone(false);
								Group g = createFakeGroup();
								g.insertBlockAtTop(block);
	
								clipboard = captureBlock(g, false);
							}
	
							Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(clipboard), null);
						}
					});
	
					copyToImage.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							String clipboard = "";
	
							if(thisBlock.hasParentGroup())
							{
								clipboard = captureBlock(thisBlock.getParentGroup(), true);
							}
	
							else
							{
								Block block = thisBlock.clone(false);
								Group g = createFakeGroup();
								g.insertBlockAtTop(block);
	
								clipboard = captureBlock(g, true);
							}
	
							Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(clipboard), null);
						}
					});
	
					cut.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							String clipboard = "";
	
							if(thisBlock.hasParentGroup())
							{
								clipboard = captureBlock(thisBlock.getParentGroup(), false);
								removeBlock(thisBlock);
							}
	
							else
							{
								Block block = thisBlock.clone(false);
								Group g = createFakeGroup();
								g.insertBlockAtTop(block);
	
								clipboard = captureBlock(g, false);
								removeBlock(thisBlock);
							}
	
							Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(clipboard), null);
						}
					});
	
					paste.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							paste(locationX, locationY);
						}
					});
	
					popupMenu.add(copy);
					popupMenu.add(copyToImage);
					popupMenu.add(cut);
					popupMenu.add(paste);
					popupMenu.addSeparator();
	
					popupMenu.add(duplicate);
					addDeleteMenuItem(thisBlock, popupMenu, delete);
					addCommentMenuItem(thisBlock, popupMenu, comment);
	
					if(thisBlock.isCustom())
					{
						addEditCustomBlockMenuItem(thisBlock, popupMenu, editCustom);
					}
	
					if(isWhenThisHears)
					{
						popupMenu.addSeparator();
	
						CustomBlock cb = null;
						int customBlockID = thisBlock.getDefinition().customBlockID;
	
						// Linear search; cb stays null when no custom block has this ID, and the
						// menu then offers create.
						for(CustomBlock b: model.getCustomBlocks().values())
						{
							if(b.getID() == customBlockID)
							{
								cb = b;
								break;
							}
						}
	
						final CustomBlock customBlock = cb;
						final String messageName = cb == null ? "" : cb.getMessageName();
	
						if(cb == null)
						{
							createCustom.addActionListener(new ActionListener()
							{
								public void actionPerformed(ActionEvent e)
								{
									showBYOBDialog(messageName, thisBlock, false);
								}
							});
	
							popupMenu.add(createCustom);
						}
	
						 else
						{
							editCustom.addActionListener(new ActionListener()
							{
								public void actionPerformed(ActionEvent e)
								{
									showCustomBlockDialog(messageName, customBlock);
								}
							});
	
							popupMenu.add(editCustom);
						}
					}
	
					if (!thisBlock.isAttributeBlock()){
						//add/remove to/from favorites related menu items
						JMenu addFavorites = FavoritePalette.getAddMenu(thisBlock, true);
						popupMenu.addSeparator();
						popupMenu.add(addFavorites);
					}
				}
			}
			else
			{
				popupMenu.addSeparator();
				addDeleteMenuItem(thisBlock, popupMenu, delete);

				if (thisBlock.isBYOB())
				{
					addEditCustomBlockMenuItem(thisBlock, popupMenu, editCustom);
				}
				else
				{
					popupMenu.add(findAll);
				}
			}

			popupMenu.show(this, locationX, locationY);
			e.consume();
			return;
		}

		if(BlockDragManager.shouldBeginDrag(e))
		{
			// A left press does not drag yet; the timer or a drag gesture triggers handlePress.
			pressX = locationX;
			pressY = locationY;
			time = 0;
			t.start();
		}
	}

	/**
	 * Show the Edit Custom Block dialog.
	 */
	private void showCustomBlockDialog(String messageName, CustomBlock customBlock)
	{
		TaskManager.preShowDialog();
		BYOBDialog dg = new BYOBDialog(SW.get(), model, customBlock, messageName, false, customBlock.isGlobal());
		int result = dg.getResult();

		// Only a result of 0 marks the document dirty.
		if(result == 0)
		{
			markDirty();
		}

		dg.dispose();
		TaskManager.postShowDialog();
	}

	public void showBYOBDialog(String messageName, Block thisBlock, boolean global)
	{
		TaskManager.preShowDialog();
		BYOBDialog dg = new BYOBDialog(SW.get(), model, null, messageName, true, global);
		int result = dg.getResult();

		if(result == 0)
		{
			// The block is rebuilt as a receiver before the custom block is registered in the
			// snippet.
			loadBYOB(this, model, thisBlock, dg.getBlock());
			model.addCustomBlock(dg.getBlock().getID(), dg.getBlock());

			markDirty();

			CreateBYOB edit = new CreateBYOB();
			designer.getUndoManager().commitEdit(edit);
		}

		dg.dispose();
		TaskManager.postShowDialog();
	}

	public static void loadBYOB(EditArea editArea, ISnippet model, Block thisBlock, CustomBlock customBlock)
	{
		Definition def = loadBYOB(model, thisBlock.getDefinition(), customBlock);
		int receiverID = model.nextReceiverID();
		def.ID = receiverID;
		// The tag has the form receiver-<receiver ID>-<custom block ID>.
		// addEditCustomBlockMenuItem reads index 2 of the dash split: receiver-7-12 yields 12.
		def.tag = "receiver-" + def.ID + "-" + def.customBlockID;
		model.addCustomReceiver(receiverID, def);

		thisBlock.resetBlock(def);

		for(int i = 0; i < def.fields.length; i++)
		{
			String blankName = def.fieldNames[i];
			AttributeType blankType = def.fields[i];

			//Only for "get" block
			Definition attDef = SnippetDesigner.createBYOBGetter(model, blankName, blankType, def.customBlockID, i);

			//Only non-code fields get a getter block attached
			if(thisBlock.getField(i) instanceof BlockField && blankType != AttributeType.CODE_BLOCK)
			{
				Block created = Block.createBlock(attDef, editArea);
				thisBlock.addBlock(created, (BlockField)thisBlock.getField(i));
				editArea.refreshElement(thisBlock);
			}
		}
	}

	/**
	 * Load extra data to BYOB block
	 */
	public static Definition loadBYOB(ISnippet model, Definition def, CustomBlock customBlock)
	{
		// The definition is changed in place and returned. With a null custom block or spec,
		// nothing changes and null is returned.
		if(customBlock != null && customBlock.getSpec() != null)
		{
			def.customBlockID = customBlock.getID();
			// A trailing "code" blank of type CODE_BLOCK is added after the spec's own fields.
			def.fields = customBlock.getSpec().fields;
			def.fieldNames = customBlock.getSpec().fieldNames;

			AddBlankDialog.BlockBlank blank = new AddBlankDialog.BlockBlank();
			blank.blockName = "code";
			blank.blockType = AttributeType.CODE_BLOCK;
			def.addBlank(blank);

			def.tag = "receiver-" + def.ID + "-" + def.customBlockID;
			def.guiTemplate = customBlock.getSpec().guiTemplate;

			ArrayList<Context> contexts = new ArrayList<Context>();

			if(customBlock.getSpec().getReturnType() != AttributeType.VOID)
			{
				contexts.add(Context.getKeyword("return"));
			}

			// Non-void custom blocks also provide the return keyword context to blocks inside
			// them.
			def.innerContext = ArrayUtils.addAll(def.innerContext, contexts.toArray(Definition.noContext));
			def.codeGenerator = new BYOBCodeMap(customBlock, model);

			return def;
		}

		return null;
	}

	/**
	 * Pasting clipboard snippets.
	 */
	public void paste(int locationX, int locationY)
	{
		Transferable t = Util.getClipboardContent();
		String tData, sData = "";
		if(t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor))
		{
			try
			{
				// If Base64.decode returns null, the clipboard text is opened as a URL to a PNG,
				// and the payload is its metadata, as written by captureBlock. Otherwise the text
				// itself is the Base64 payload.
				tData = t.getTransferData(DataFlavor.stringFlavor).toString();
				//Check if this is already a captured code block, or if this is a web image..
				if (Base64.decode(tData) == null)
				{
					sData = ImageUtil.readMetadataFromPNG(new URL(tData).openStream());
				}
				else
				{
					sData = tData;
				}
			}
			catch(IOException | UnsupportedFlavorException e)
			{
				MessageDialog.showErrorDialog(lang.get("block.act.paste.error1"), lang.get("block.act.paste.error2"));
				log.debug(e.getMessage(), e);
				return;
			}

			try
			{
				Element copiedEle = FileHelper.readXMLFromBase64String(sData).getDocumentElement();
				Element groupTag = null;
				Element varTag = null;

				// An event root is handed to the events pane instead of being placed as blocks.
				if(copiedEle.getTagName().equals("event"))
				{
					getParentPanel().getEventsPane().paste(copiedEle);
					return;
				}

				NodeList list = copiedEle.getChildNodes();

				for(int r = 0; r < list.getLength(); r++)
				{
					if(list.item(r) instanceof Element)
					{
						Element e = (Element)list.item(r);

						if(e.getTagName().equals("group"))
						{
							groupTag = e;
						}

						if(e.getTagName().equals("vars"))
						{
							varTag = e;
						}
					}
				}

				// Only the last group and vars elements found are used.
				Group g = Group.fromXML(this, groupTag, true, null, null, false, varTag);
				g.changeEditArea(this);

				if(g.getNumBlocks() > 0)
				{
					AddBlock edit = new AddBlock(g.getFirst(), locationX, locationY);
					designer.getUndoManager().commitEdit(edit);

					moveElement(g.getFirst(), locationX, locationY);
					g.refreshPositions();
				}

				// A group with ID -1 is not registered in groups, matching loadSnippet's handling
				// of that ID.
				if(g.getID() != -1)
				{
					groups.put(g.getID(), g);
				}
			}

			catch(IOException e)
			{
				log.error(e.getMessage(), e);
			}

			return;
		}
	}

	private void addDeleteMenuItem(final Block thisBlock, JPopupMenu popupMenu, JMenuItem delete)
	{
		delete.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				removeBlock(thisBlock);
			}
		});

		popupMenu.add(delete);
	}

	public void removeBlock(Block thisBlock)
	{
		// True only when the block is actually listed in its parent group.
		boolean inParentGroup = thisBlock.getParentGroup() != null && thisBlock.getParentGroup().indexOf(thisBlock) >= 0;

		if(inParentGroup)
		{
			Group g = thisBlock.getParentGroup();
			int position = g.indexOf(thisBlock);

			// Recorded before extract so the edit holds the block's original index.
			PullBlocksFromGroup edit1 = new PullBlocksFromGroup(thisBlock, g, position, true);
			editInProgress.addEdit(edit1);

			g.extract(thisBlock);
		}

		// Coordinates are read before removal so RemoveBlock can restore the block where it was.
		int x = thisBlock.getX();
		int y = thisBlock.getY();

		//Remove the block directly if it has no parent group
		if(!inParentGroup)
		{
			removeElement(thisBlock, true);
		}

		//Remove all attached blocks
		else if(inParentGroup)
		{
			thisBlock.getParentGroup().deleteAll();
		}

		refreshAllGroups();
		repaint();

		// Added last, so undoing reverses it first and re-adds the block before the group pull is
		// undone.
		RemoveBlock edit = new RemoveBlock(thisBlock, x, y);
		editInProgress.addEdit(edit);
		
		//Make sure to remove custom blocks as well.
		removeBYOB(thisBlock);
				
		// Commits everything since the last commit as one undo step.
		finishEdit();
	}

	/**
	 * Remove a block, if it's a BYOB, from the game, the snippet and all
	 * uses of it in this area.
	 */
	public void removeBYOB(Block thisBlock)
	{
		boolean isBYOB = thisBlock.isBYOB();

		if(isBYOB)
		{
			// The removal reaches the game's resources, the snippet's custom block list and every
			// block using the spec's tag in this area.
			int cbID = thisBlock.getDefinition().customBlockID;
			CustomBlock cb = (CustomBlock) Game.getGame().getResource(cbID);
			Game.getGame().removeResource(Game.getGame().getResource(cbID));
			model.getCustomBlocks().remove(cbID);
			removeAllBlocksOfType(cb.getSpec().tag);

			RemoveBYOB removeBYOB = new RemoveBYOB();

			editInProgress.addEdit(removeBYOB);
		}
	}

	/**
	 * Record the removal of a block that was dropped on the trash can
	 */
	public void removedByDrag(Block removedBlock)
	{
		RemoveBlock edit = new RemoveBlock(removedBlock, initialXPos, initialYPos);
		editInProgress.addEdit(edit);

		finishEdit();
	}

	private void addCommentMenuItem(final Block thisBlock, JPopupMenu popupMenu, final JMenuItem comment)
	{
		comment.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(thisBlock.isCommented())
				{
					comment.setText(lang.get("block.act.comment"));
				}

				else
				{
					comment.setText(lang.get("block.act.uncomment"));
				}

				thisBlock.setCommented(!thisBlock.isCommented());
				markDirty();

				repaint();
			}
		});

		popupMenu.add(comment);
	}

	private void addEditCustomBlockMenuItem(final Block thisBlock, JPopupMenu popupMenu, JMenuItem editCustom)
	{
		int ID = -1;

		if(thisBlock.isCustom())
		{
			ID = Integer.parseInt(thisBlock.getDefinition().tag.split("-")[1]);
		}

		else if(thisBlock.isBYOB())
		{
			// Custom tags carry the ID at index 1 and BYOB tags at index 2, as built in loadBYOB.
			// If neither applies, ID stays -1.
			ID = Integer.parseInt(thisBlock.getDefinition().tag.split("-")[2]);
		}

		Resource r = Game.getGame().getResource(ID);
		final CustomBlock customBlock;
		final String messageName;

		if(r instanceof CustomBlock)
		{
			customBlock = (CustomBlock)r;
			messageName = ((CustomBlock)r).getMessageName();
		}

		else
		{
			customBlock = null;
			messageName = "";
		}

		popupMenu.addSeparator();

		editCustom.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showCustomBlockDialog(messageName, customBlock);
			}
		});

		popupMenu.add(editCustom);
	}

	//==================================================
	// DRAG-DROP METHODS
	//==================================================

	/**
	 * Handle the appropriate action for a press. Note this happens
	 * after a click-and-hold or when a drag begins.
	 *
	 * Uses x, y to remember previous location in case of drag.
	 */
	public void handlePress(int x, int y)
	{
		initialField = null;
		hideFieldHighlight();
		hideActionHighlight();

		// A second press while a drag runs is ignored, so only one block is ever in flight.
		if(dragManager.isDragging())
		{
			return;
		}
		
		Block draggedBlock = getBlockForPoint(x, y, true);

		if(draggedBlock != null)
		{			
			// Kept for dragCancelled, MoveBlock and removedByDrag, which put the block back at
			// this position.
			initialXPos = draggedBlock.getX();
			initialYPos = draggedBlock.getY();
						
			int dragAnchorX = x - draggedBlock.getBounds().x;
			int dragAnchorY = y - draggedBlock.getBounds().y;
			
			if(draggedBlock.isAction() || draggedBlock.isWrapper())
			{
				Group group = draggedBlock.getParentGroup();
				int index = group.indexOf(draggedBlock);

				// Shift pulls out only this block, with more than one block in the group; the
				// blocks below stay in place.
				if(ModifierTracker.isShiftDown() && group.getNumBlocks() > 1)
				{
					PullBlocksFromGroup edit = new PullBlocksFromGroup(draggedBlock, group, index, true);
					editInProgress.addEdit(edit);

					group.extract(draggedBlock);
				}
				//Special case for first block
				else if(draggedBlock != group.getFirst() || group.hasWrapper())
				{
					// Pulling any block but the first of a group with no wrapper splits off it and
					// everything below. Dragging the first block moves the whole group unchanged.
					PullBlocksFromGroup edit = new PullBlocksFromGroup(draggedBlock, group, index, false);
					editInProgress.addEdit(edit);

					group.split(draggedBlock);
				}

				group.refreshAncestralGroup();
				refreshVisualContext(group, draggedBlock);
			}

			if(draggedBlock.hasParentGroup())
			{
				// The dragged group leaves this area entirely, from groups and topLevelBlocks,
				// until a drop or a cancel re-adds it.
				draggedBlock.getParentGroup().changeEditArea(null);
				removeGroup(draggedBlock.getParentGroup().getID());
				removeFromTopLevel(draggedBlock.getParentGroup());
			}

			else
			{
				removeFromTopLevel(draggedBlock);
				refreshVisualContext(draggedBlock);
			}


			dragManager.beginDrag(this, draggedBlock, dragAnchorX, dragAnchorY);
		}
	}

	/**
	 * Remove all blocks in a group from the top-level blocks list.
	 */
	public void removeFromTopLevel(Group g)
	{
		// Wrapper children are removed too, through removeFromTopLevel(Block).
		for(Block b: g.getBlocks())
		{
			removeFromTopLevel(b);
		}
	}

	public void removeFromTopLevel(Block b)
	{
		topLevelBlocks.remove(b);

		if(b.isWrapper())
		{
			removeFromTopLevel(b.getChildGroup());
		}
	}

	/**
	 * Put a dragged block back where it came from and undo the edit in progress
	 */
	@Override
	public void dragCancelled(Block draggedBlock)
	{
		if(draggedBlock.hasParentGroup())
		{
			draggedBlock.getParentGroup().changeEditArea(this);
			addGroupAndBlocks(draggedBlock.getParentGroup(), initialXPos, initialYPos, true);
			draggedBlock.getParentGroup().refreshPositions();
		}

		else
		{
			//BYOB parameter ret/param blocks already exist on screen
			if(initialField != null && !initialField.getBlockField().hasNested())
			{
				// A parameter block copied out of a field whose field now holds nothing only gets
				// its edit area back and is not re-added.
				draggedBlock.setEditArea(this);
			}

			else
			{
				draggedBlock.setEditArea(this);

				addElement(draggedBlock, initialXPos, initialYPos, false);
			}
		}

		// Ending and undoing the compound edit reverses every edit recorded since the last commit,
		// in reverse order, before a fresh one starts.
		editInProgress.end();
		editInProgress.undo();
		editInProgress = new CompoundEdit();
	}

	//==================================================
	// KEYBOARD METHODS
	//==================================================

	@Override public void keyPressed(KeyEvent e)
	{
		if(e.getKeyCode() == KeyEvent.VK_SHIFT)
		{
			log.debug("Ctrl is down");
		}
	}

	@Override public void keyReleased(KeyEvent e)
	{
		if(e.getKeyCode() == KeyEvent.VK_SHIFT)
		{
			log.debug("Ctrl is up");
		}
	}

	@Override public void keyTyped(KeyEvent e)
	{

	}

	public void addGroup(Group newGroup)
	{
		groups.put(newGroup.getID(), newGroup);
	}

	//==================================================
	// EVENT METHODS
	//==================================================

	//Stops the click-and-hold timer when the mouse is released
	@Override
	public void mouseReleased(MouseEvent e)
	{
		if(e.getButton() == MouseEvent.BUTTON3)
		{
			e.consume();
			return;
		}

		// Releasing before the threshold cancels the pending press.
		t.stop();
	}

	//==================================================
	// DRAG/DROP DRAG LISTENERS
	//==================================================

	/**
	 * Events can only be dropped back into the area they came from.
	 */
	@Override
	public boolean canAcceptBlock(BlockDragSource source, Block block, int x, int y)
	{
		// Events may only return to the area they came from; an area with eventID -1 accepts
		// nothing.
		if(source != this && block.isEvent())
		{
			return false;
		}

		//Don't accept blocks if this area has no event
		if(eventID == -1)
		{
			return false;
		}

		return true;
	}

	private long expandRightStartTime = -1;

	@Override
	public void blockHovered(BlockDragSource source, Block block, int x, int y, long millis)
	{
		//Reset the timer at the start of a hover
		if(millis == 10)
		{
			// A millis value of 10 is treated as the first tick of a new hover, so a previous
			// right-edge timer does not carry over.
			expandRightStartTime = -1;
		}
		
		/** Ask: Have we come close to the right edge in the last 0.5s? */
		Rectangle r = new Rectangle(0, 0, getPreferredSize().width, getPreferredSize().height);
		int maxX = r.width;
		int maxY = r.height;
		Rectangle visible = getVisibleRect();

		// Near the right edge the method returns for the first 500 ms of the approach. That pauses
		// all expansion and scrolling, vertical too, until the pointer has lingered there.
		if(visible.x + visible.width - EXPAND_TOLERANCE < x)
		{
			if(expandRightStartTime == -1)
			{
				expandRightStartTime = millis;
			}

			//Hasn't been more than 500ms since we were near the right edge.
			if(millis < expandRightStartTime + 500)
			{
				return;
			}
		}

		else
		{
			expandRightStartTime = -1;
		}

		if(x < visible.x + EXPAND_TOLERANCE)
		{
			// Left and top edges only clamp the position. The area grows only to the right and
			// bottom, since its origin stays at 0,0.
			x = Math.max(x, visible.x + EXPAND_TOLERANCE - 5);
		}

		else if(x > visible.x + visible.width - EXPAND_TOLERANCE)
		{
			// Clamping keeps the scroll step small. Example: visible x 0, width 400, tolerance 30,
			// pointer at 398 gives x 375 and maxX at least 405. The scroll rectangle 345..405 then
			// scrolls 5 px per hover tick.
			x = Math.min(x, visible.x + visible.width - EXPAND_TOLERANCE + 5);
			maxX = Math.max(maxX, x + EXPAND_TOLERANCE);
		}

		if(y < visible.y + EXPAND_TOLERANCE)
		{
			y = Math.max(y, visible.y + EXPAND_TOLERANCE - 5);
		}

		else if(y > visible.y + visible.height - EXPAND_TOLERANCE)
		{
			y = Math.min(y, visible.y + visible.height - EXPAND_TOLERANCE + 5);
			maxY = Math.max(maxY, y + EXPAND_TOLERANCE);
		}

		// The preferred size only grows here; it is never shrunk back.
		if(!r.contains(new Point(maxX, maxY)))
		{
			setPreferredSize(new Dimension(maxX, maxY));
			revalidate();
		}

		// Scrolling to a box 2 * EXPAND_TOLERANCE wide around the clamped point reveals at most 5
		// px beyond the visible edge per call.
		scrollRectToVisible(new Rectangle(x - EXPAND_TOLERANCE, y - EXPAND_TOLERANCE, 2 * EXPAND_TOLERANCE, 2 * EXPAND_TOLERANCE));
	}

	@Override
	public void blockHoverEnded(BlockDragSource source, Block block)
	{
	}

	/**
	 * Place a dropped block, or remove it if it was dropped on the trash can
	 */
	@Override
	public void blockDropped(BlockDragSource source, Block draggedBlock, int x, int y)
	{
		Point anchor = dragManager.getDragAnchor();
		// A drop counts as trashing only when no field or action highlight was showing.
		boolean removingDraggedBlock = designer.getTrashCan().isHovered() && highlight == null && actionHighlight == null;

		//Reset trash can hovering state
		designer.getTrashCan().setHovered(false);
		// Clamping to the anchor keeps newX and newY at or above 0. Example: anchor (30,5) dropped
		// at (10,40) gives x 30, so the block lands at (0,35).
		x = Math.max(x, anchor.x);
		y = Math.max(y, anchor.y);
		int newX = x - anchor.x;
		int newY = y - anchor.y;

		//add blocks if we are not removing them
		if(removingDraggedBlock)
		{
			//Reset highlighted state of block(s)
			if(draggedBlock.hasParentGroup())
			{
				for(Block curBlock : draggedBlock.getParentGroup().getBlocks())
				{
					curBlock.setMarkedForTrash(false);
				}
			}
			else
			{
				draggedBlock.setMarkedForTrash(false);
			}
		}
		else if(draggedBlock.hasParentGroup())
		{
			int oldGroupID = draggedBlock.getParentGroup().getID();
			// Gets a new ID when it was -1 or is already taken here, so groups never share an ID.
			if(oldGroupID == -1 || groups.containsKey(oldGroupID))
			{
				draggedBlock.getParentGroup().setID(nextGroupID());
			}
			
			draggedBlock.getParentGroup().changeEditArea(this);
			addGroupAndBlocks(draggedBlock.getParentGroup(), newX, newY, true);
		}

		else
		{
			addElement(draggedBlock, newX, newY, false);
		}

		//push an edit if we have moved the block
		if(source == this)
		{
			// A drop within this area records a move or a removal in this area's edit.
			if (removingDraggedBlock)
			{
				removedByDrag(draggedBlock);
			}
			else
			{
				MoveBlock medit = new MoveBlock(draggedBlock, initialXPos, initialYPos, newX, newY);
				editInProgress.addEdit(medit);
			}
		}
		//push edit into previous window to act for us if our drop comes from elsewhere
		else if(source instanceof EditArea)
		{
			// Drops from another area close that area's pending edit there, so each area's undo
			// history holds its own half.
			if(removingDraggedBlock)
			{
				((EditArea)source).removedByDrag(draggedBlock);
			}
			else
			{
				((EditArea)source).finishEdit();
			}
		}

		//if we reside elsewhere, add this to our editInProgress
		if(source != this && !removingDraggedBlock)
		{
			// The receiving area records the arrival as its own AddBlock.
			AddBlock edit = new AddBlock(draggedBlock, newX, newY);
			editInProgress.addEdit(edit);

			moveElement(draggedBlock, newX, newY);
		}

		if(highlight != null)
		{
			Block b = highlight.getBlockField().getParentBlock();

			if(b.canAddBlock(draggedBlock, highlight))
			{
				removeErrorHighlight(b);

				AddBlockToField edit = new AddBlockToField(draggedBlock, b, highlight);
				editInProgress.addEdit(edit);

				b.addBlock(draggedBlock, highlight);
				repaint(b.getBounds());
				repaint(draggedBlock.getBounds());
				// Once mounted in the field, the block is taken off the area and out of its group;
				// it now lives inside its parent block.
				removeElement(draggedBlock, true);
			}
		}

		else if(actionHighlight != null)
		{
			//Wrapper support
			if(actionHighlight.isWrapper() && middleOfWrapper)
			{
				Group parentGroup = actionHighlight.getChildGroup();

				//record action before move
				AddBlocksToGroup edit = new AddBlocksToGroup(draggedBlock, parentGroup, parentGroup.getNumBlocks());

				// The dragged group's blocks are merged into the wrapper's child group.
				parentGroup.combineAtTop(draggedBlock.getParentGroup());
				parentGroup.refreshPositions();

				editInProgress.addEdit(edit);
			}

			else
			{
				// True when the bar was drawn above the target, as for a TOP snap, so the block
				// goes before it.
				boolean below = ah.getBounds().y <= actionHighlight.getBounds().y;

				int yPos = actionHighlight.getBounds().y + actionHighlight.getPreferredHeight();
				if (below)
				{
					// Places the dragged block so its bottom meets the target's top.
					yPos = actionHighlight.getBounds().y - draggedBlock.getPreferredHeight();
				}

				moveElement(draggedBlock, actionHighlight.getBounds().x, yPos);

				Group parentGroup = actionHighlight.getParentGroup();

				// insert at the top of a parentGroup
				if(parentGroup.isFirst(actionHighlight) && below)
				{
					//record action before move
					AddBlocksToGroup edit = new AddBlocksToGroup(draggedBlock, parentGroup, 0);
					editInProgress.addEdit(edit);

					parentGroup.combineAtTop(draggedBlock.getParentGroup());
					parentGroup.refreshPositions();
				}

				// appending at the bottom of a group
				else if(parentGroup.isLast(actionHighlight) && !below)
				{
					//record action before move
					AddBlocksToGroup edit = new AddBlocksToGroup(draggedBlock, parentGroup, parentGroup.getNumBlocks());
					editInProgress.addEdit(edit);

					parentGroup.combineAtBottom(draggedBlock.getParentGroup());
					parentGroup.refreshPositions();
				}

				// inserting at some index
				else
				{
					int pos = parentGroup.indexOf(actionHighlight);

					//insert directly above/below
					if(below)
					{

						//record action before move
						AddBlocksToGroup edit = new AddBlocksToGroup(draggedBlock, parentGroup, pos);
						editInProgress.addEdit(edit);

						parentGroup.combineAt(draggedBlock.getParentGroup(), pos);
					}
					else
					{
						//record action before move
						AddBlocksToGroup edit = new AddBlocksToGroup(draggedBlock, parentGroup, pos + 1);
						editInProgress.addEdit(edit);

						parentGroup.combineAt(draggedBlock.getParentGroup(), pos + 1);
					}
				}

			}
		}

		// Trashed blocks skip the commit here; removedByDrag has already committed.
		if(!removingDraggedBlock)
		{
			finishEdit();
			draggedBlock.refreshAncestralGroup();


			//refresh all visual context in parent/dropped group and ancestral event only
			if(draggedBlock.isNormal())
			{
				refreshVisualContext(draggedBlock);
			}

			else
			{
				refreshVisualContext(draggedBlock.getParentGroup(), draggedBlock);
			}
		}

		hideFieldHighlight();
		hideActionHighlight();

		draggedBlock = null;
		initialField = null;

		repaint();
	}

	//refresh all visual context in parent/dropped group and ancestral event only
	public void refreshVisualContext(Group group, Block block)
	{
		// Event groups re-check context against the event's context set.
		if(group.getAncestralGroup().getFirst().isEvent())
		{
			group.getAncestralGroup().getFirst().refreshContext(getEventContextSet());
		}

		if(block.hasParentGroup())
		{
			if(block.getParentGroup() != group) //avoid redundancy
			{
				for(Block b : block.getParentGroup().getBlocks())
				{
					//also removes the block itself
					removeErrorHighlightsIncludingChildren(b);
				}
			}
		}

		else
		{
			removeErrorHighlightsIncludingChildren(block);
		}
	}

	public void refreshVisualContext(Block block)
	{
		Group ag = block.getAncestralGroup();
		// Blocks outside any event only lose their error highlight.
		if(ag != null && ag.getFirst().isEvent())
		{
			ag.getFirst().refreshContext(getEventContextSet());
		}
		else
		{
			removeErrorHighlight(block);
		}
	}

	public void finishEdit()
	{
		// Every edit recorded since the last commit becomes one undo step.
		editInProgress.end();
		designer.getUndoManager().commitEdit(editInProgress);
		editInProgress = new CompoundEdit();
	}

	//Remove all freestanding blocks + groups
	public void removeFreestandingBlocks()
	{
		// Candidates are collected first and removed afterwards. removeElement and deleteAll
		// change topLevelBlocks, which the loop is iterating.
		ArrayList<Block> toRemove = new ArrayList<Block>();
		ArrayList<Block> grouplessToRemove = new ArrayList<Block>();

		for(Block b: getAllBlocks())
		{
			//Top-level freestanding blocks only
			if(isFreestanding(b))
			{
				Group g = b.getParentGroup();

				//Groupless blocks don't exist in our group model, so remove them manually!
				if(g == null)
				{
					grouplessToRemove.add(b);
				}

				else if(!g.hasWrapper() && g.getFirst() == b)
				{
					toRemove.add(b);
				}
			}
		}

		for(Block b: grouplessToRemove)
		{
			RemoveBlock edit = new RemoveBlock(b, b.getX(), b.getY());
			editInProgress.addEdit(edit);

			removeElement(b, true);
		}

		for(Block b: toRemove)
		{
			RemoveBlock edit = new RemoveBlock(b, b.getX(), b.getY());
			editInProgress.addEdit(edit);

			b.getParentGroup().deleteAll();
		}

		finishEdit();
		refreshAllGroups();
		repaint();
	}

	/**
	 * Refresh the positions of all groups without rearranging them.
	 */
	public void refreshAllGroups()
	{
		refreshAllGroups(false);
	}

	/**
	 * Refresh the positions of all groups.
	 *
	 * If autoArrange is true, auto-arrange event blocks (e.g. init, step, etc.).
	 */
	public void refreshAllGroups(boolean autoArrange)
	{
		// Order: init, step, collide (actors only), draw, then other non-special events, each 15
		// px below the previous one from (15,15). Example: an init group 100 px tall puts step at
		// y 130.
		int y = 15;
		int x = 15;

		if(autoArrange)
		{
			for(Group g : groups.values())
			{
				if(g.getNumBlocks() != 0)
				{
					if(g.getFirst().isSpecialEvent() && g.getFirst().getDefinition().tag.equals("init"))
					{
	 					moveElement(g.getFirst(), x, y);
						g.refreshPositions();
						y += g.getPreferredHeight() + 15;
						break;
					}
				}
			}

			for(Group g : groups.values())
			{
				if(g.getNumBlocks() != 0)
				{
					if(g.getFirst().isSpecialEvent() && g.getFirst().getDefinition().tag.equals("step"))
					{
						moveElement(g.getFirst(), x, y);
						g.refreshPositions();
						y += g.getPreferredHeight() + 15;
						break;
					}
				}
			}

			if(model.isActor())
			{
				for(Group g : groups.values())
				{
					if(g.getNumBlocks() != 0)
					{
						if(g.getFirst().isSpecialEvent() && g.getFirst().getDefinition().tag.equals("collide"))
						{
							moveElement(g.getFirst(), x, y);
							g.refreshPositions();
							y += g.getPreferredHeight() + 15;
							break;
						}
					}
				}
			}

			for(Group g : groups.values())
			{
				if(g.getNumBlocks() != 0)
				{
					if(g.getFirst().isSpecialEvent() && g.getFirst().getDefinition().tag.equals("draw"))
					{
						moveElement(g.getFirst(), x, y);
						g.refreshPositions();
						y += g.getPreferredHeight() + 15;
						break;
					}
				}
			}

			for(Group g : groups.values())
			{
				if(g.getNumBlocks() != 0)
				{
					if(g.getFirst().isEvent() && !g.getFirst().isJustAWrapper())
					{
						if(!g.getFirst().isSpecialEvent())
						{
							moveElement(g.getFirst(), x, y);
							g.refreshPositions();
							y += g.getPreferredHeight() + 15;
						}
					}
				}
			}

			// The remaining non-special groups are refreshed where they stand, so freestanding
			// groups keep their positions.
			for(Group g : groups.values())
			{
				if(g.getNumBlocks() != 0)
				{
					if(!g.getFirst().isSpecialEvent())
					{
						moveElement(g.getFirst(), g.getFirst().getX(), g.getFirst().getY());
						g.refreshPositions();
					}
				}
			}
		}

		else
		{
			for(Group g : groups.values())
			{
				if(g.getNumBlocks() != 0)
				{
					moveElement(g.getFirst(), g.getFirst().getX(), g.getFirst().getY());
					g.refreshPositions();
				}
			}
		}
	}

	//Create a new event block
	public void createEvent(String blockName, int ID)
	{
		Group g = new Group(0, ID, this);
		Block b = null;

		if(blockName.startsWith("event-custom-block"))
		{
			// Custom-block event definitions are copied, so each event block owns its definition.
			b = Block.createBlock(Definitions.fetch(blockName).copy(true), this, 20, 20, true);
		}

		else
		{
			b = Block.createBlock(Definitions.fetch(blockName), this, 20, 20, true);
		}

		if(blockName.startsWith("event-custom-code") || blockName.startsWith("event-custom-import"))
		{
			// Code and import events start with a code-long block inside.
			Block c = Block.createBlock(Definitions.fetch("code-long"), this, 0, 0, true);
			Group parentGroup = b.getChildGroup();
			parentGroup.insertBlockAtTop(c);
			parentGroup.refreshPositions();
		}

		g.insertBlockAtTop(b);

		addGroup(g);
		refreshAllGroups(true);
		refreshElement(b);
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}
	
	@Override
	public void mouseClicked(MouseEvent e)
	{
		
	}

	//==================================================
	// FIELD HIGHLIGHT METHODS
	//==================================================

	public void showFieldHighlight()
	{
		fh.setVisible(true);
		setComponentZOrder(fh, 0);
	}

	public void hideFieldHighlight()
	{
		highlight = null;
		fh.setVisible(false);
	}

	/*
	 * Rounded, translucent box over the highlighted field
	 */
	private class FieldHighlight extends JPanel
	{
		private static final int BORDER_SIZE = 1;
		private static final int ARC_SIZE = 6;

		/**
		 * Half-transparent fill so the field stays readable under the highlight.
		 */
		private final AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
		private Rectangle paintBounds; //use to reset before each paint

		public FieldHighlight()
		{
			setOpaque(false);
			setVisible(false);
		}

		public Rectangle getPaintBounds()
		{
			return paintBounds;
		}

		public void refresh()
		{
			if(highlight != null)
			{
				//get difference between local coord and global coord
				Rectangle globalBounds = highlight.getBlockField().getParentBlock().getGlobalBounds();

				//get bounds of field in global coordinates
				paintBounds = highlight.getBFOBounds();
				paintBounds.translate(globalBounds.x, globalBounds.y);
				// One pixel is added on each side. Example: a 40x16 field becomes a 42x18
				// highlight starting 1 px up and left.
				paintBounds.grow(BORDER_SIZE, BORDER_SIZE);

				setPreferredSize(new Dimension(paintBounds.width, paintBounds.height));
			}
		}

		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);

			if(highlight != null)
			{
				((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
												
				g.setColor(EditArea.this.highlightColor);
								
				Composite old = ((Graphics2D)g).getComposite();
				((Graphics2D)g).setComposite(alpha);
				((Graphics2D)g).fillRoundRect(0, 0, paintBounds.width, paintBounds.height, ARC_SIZE, ARC_SIZE);
				((Graphics2D)g).setComposite(old);
			}
		}
	}

	//==================================================
	// ACTION HIGHLIGHT METHODS
	//==================================================

	public void showActionHighlight()
	{
		ah.setVisible(true);
		setComponentZOrder(ah, 0);
	}

	public void hideActionHighlight()
	{
		middleOfWrapper = false;
		actionHighlight = null;
		ah.setVisible(false);
	}

	private class ActionHighlight extends JPanel
	{
		private final AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f);

		/**
		 * blockDragged places the bar this far (plus a 1 px gap) above a block.
		 */
		private static final int HEIGHT = 4;
		private static final int PADDING = 1;

		public ActionHighlight()
		{
			setOpaque(false);
			setVisible(false);
		}

		//Reset the preferred size
		public void reset()
		{
			if(actionHighlight != null)
			{
				// The bar spans the target block's width.
				setPreferredSize(new Dimension(actionHighlight.getBounds().width,HEIGHT));
			}
		}

		/**
		 * Paint the translucent highlight bar
		 */
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);

			if(actionHighlight != null)
			{
				((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				
				g.setColor(EditArea.this.highlightColor);

				Composite old = ((Graphics2D)g).getComposite();
				((Graphics2D)g).setComposite(alpha);
				((Graphics2D)g).fillRect(0, 0, getWidth(), getHeight());
				((Graphics2D)g).setComposite(old);
			}
		}
	}

	public void removeErrorHighlight(Block b)
	{
		// Clears only this block, not its nested children.
		blockErrorTextMap.remove(b);
		b.setErrorFlag(false, false);
	}

	public void removeErrorHighlightsIncludingChildren(Block b)
	{
		for(AbstractField a: b.getFields())
		{
			if(a instanceof BlockFieldOverride)
			{
				BlockFieldOverride bfo = (BlockFieldOverride) a;

				if(bfo.isOverridden() && bfo.getBlockField().hasNested())
				{
					Block b2 = bfo.getBlockField().getNested();
					removeErrorHighlightsIncludingChildren(b2);
				}
			}
		}

		blockErrorTextMap.remove(b);
		b.setErrorFlag(false);
	}

	public void removeAllErrorHighlights()
	{
		for(Block b : blockErrorTextMap.keySet())
		{
			// Flags are cleared before the map, since the map is the only list of flagged blocks.
			b.setErrorFlag(false);
		}
		blockErrorTextMap.clear();
	}

	public String getToolTipText(MouseEvent e)
	{
		int x = e.getX();
		int y = e.getY();

		Block b = getBlockForPoint(x, y, false);

		if(b != null && blockErrorTextMap.containsKey(b))
		{
			// Only blocks with recorded compile errors get a tooltip; others return null.
			return blockErrorTextMap.get(b);
		}

		return null;
	}

	//==================================================
	// UNDO/REDO METHODS (EVENTS)
	//==================================================

	private final class MoveBlock extends AbstractUndoableEdit
	{
		private final int oldX, oldY;
		private final int newX, newY;
		private final Block b;

		public MoveBlock(Block b, int oldX, int oldY, int newX, int newY)
		{
			this.b = b;
			this.oldX = oldX;
			this.oldY = oldY;
			this.newX = newX;
			this.newY = newY;
		}

		/**
		 * Move b back to the old position
		 */
		public void undo()
			throws CannotUndoException
		{
			super.undo();

			// Action and wrapper blocks move with their whole group; the others move alone.
			if(!b.isAction() && !b.isWrapper())
			{
				moveElement(b, oldX, oldY);
			}

			else
			{
				moveGroup(b.getParentGroup(), oldX, oldY);
			}
		}

		/**
		 * Just move b to the new position
		 */
		public void redo()
			throws CannotRedoException
		{
			super.redo();

			if(!b.isAction() && !b.isWrapper())
			{
				moveElement(b, newX, newY);
			}

			else
			{
				moveGroup(b.getParentGroup(), newX, newY);
			}
		}
	}

	/**
	 * Pulling a block (or a block and the ones below it) out of a group
	 */
	private final class PullBlocksFromGroup extends AbstractUndoableEdit
	{
		private final Block b;
		private final Group parent;
		private final int position;
		private final boolean singleBlock;

		public PullBlocksFromGroup(Block b, Group parent, int position, boolean singleBlock)
		{
			this.b = b;
			this.parent = parent;
			this.position = position;
			this.singleBlock = singleBlock;
		}

		/**
		 * Put the orphaned group back into the parent group
		 */
		public void undo()
			throws CannotUndoException
		{
			super.undo();

			// At undo time b heads the pulled-out group, which goes back at its original index.
			parent.combineAt(b.getParentGroup(), position);
			parent.refreshAncestralGroup();
			refreshVisualContext(parent, b);
		}

		/**
		 * Create the orphaned group of blocks again
		 */
		public void redo()
			throws CannotRedoException
		{
			super.redo();

			//start a new group under rm'd block
			Group newGroup;
			if(singleBlock)
			{
				// Mirrors handlePress: single-block pulls extract, the others split off everything
				// below.
				newGroup = parent.extract(b);
			}
			else
			{
				newGroup = parent.split(b);
			}
			addGroup(newGroup);

			parent.refreshAncestralGroup();

			// A lone block pulled out to be deleted leaves no group to refresh, as removeBlock
			// refreshes none.
			if(parent.getAncestralGroup().getNumBlocks() > 0)
			{
				refreshVisualContext(parent, b);
			}
		}
	}

	private final class PullBlockFromField extends AbstractUndoableEdit
	{
		private final Block child;
		private final Block parent;
		private final BlockFieldOverride field;

		public PullBlockFromField(Block child, Block parent, BlockFieldOverride field)
		{
			this.child = child;
			this.parent = parent;
			this.field = field;
		}

		/**
		 * The block pulled from the field is added back to the field
		 */
		public void undo()
			throws CannotUndoException
		{
			super.undo();

			parent.addBlock(child, field);

			refreshElement(parent);
			repaint(parent.getBounds());
			repaint(child.getBounds());
			removeElement(child, true);
			parent.refreshAncestralGroup();
			refreshVisualContext(child);
		}

		/**
		 * The block is pulled from the field
		 */
		public void redo()
			throws CannotRedoException
		{
			super.redo();

			child.unmountFromParent();
			addElement(child, 0, 0, false);
			parent.refreshAncestralGroup();
			refreshVisualContext(child);
		}


	}

	/**
	 * Adding a group of blocks into another group at a position
	 */
	private final class AddBlocksToGroup extends AbstractUndoableEdit
	{
		private final Block b;
		private final Group parent;
		private final int position;
		private final int numberOfBlocks;

		public AddBlocksToGroup(Block b, Group parent, int position)
		{
			this.b = b;
			this.parent = parent;
			this.position = position;
			// Counted when the edit is built, so the edit must be created before the dragged group
			// is combined. Afterwards the dragged block's parent group is the target group, and
			// the count would include the target's blocks too.
			numberOfBlocks = b.getParentGroup().getNumBlocks();
		}

		/**
		 * Split the added blocks back out of the parent group
		 */
		public void undo()
			throws CannotUndoException
		{
			super.undo();

			Group newGroup = parent.split(b);
			//resplit if something else got added
			if(numberOfBlocks < newGroup.getNumBlocks())
			{
				// Worked example: parent [A,B,C] took dragged [X,Y] at 1, giving [A,X,Y,B,C].
				// Splitting at X yields [X,Y,B,C]; 4 exceeds the 2 added, so [B,C] is split off at
				// index 2 and put back under A.
				Group tempGroup = newGroup.split(newGroup.get(numberOfBlocks));
				parent.combineAtBottom(tempGroup);
			}
			addGroup(newGroup);

			parent.refreshAncestralGroup();
			refreshVisualContext(parent, b);
		}

		/**
		 * Combine the blocks into the parent group again
		 */
		public void redo()
			throws CannotRedoException
		{
			super.redo();

			parent.combineAt(b.getParentGroup(), position);
			parent.refreshAncestralGroup();
			refreshVisualContext(parent, b);
		}
	}


	public final class AddBlockToField extends AbstractUndoableEdit
	{
		private final Block child;
		private final Block parent;
		private final BlockFieldOverride field;

		public AddBlockToField(Block child, Block parent, BlockFieldOverride field)
		{
			this.child = child;
			this.parent = parent;
			this.field = field;
		}

		/**
		 * The block placed on the field is removed again
		 */
		public void undo()
			throws CannotUndoException
		{
			super.undo();

			child.unmountFromParent();
			addElement(child, 0, 0, false);
			parent.refreshAncestralGroup();
			refreshVisualContext(child);
		}

		/**
		 * The block is added to the field
		 */
		public void redo()
			throws CannotRedoException
		{
			super.redo();

			parent.addBlock(child, field);

			refreshElement(parent);
			repaint(parent.getBounds());
			repaint(child.getBounds());
			removeElement(child, true);
			refreshVisualContext(child);
		}
	}

	public class AddBlock extends AbstractUndoableEdit
	{
		private final Block block;
		private final int x, y;

		public AddBlock(Block b, int x, int y)
		{
			block = b;
			this.x = x;
			this.y = y;
		}

		/**
		 * Remove the block (or its whole group) from the area
		 */
		public void undo()
			throws CannotUndoException
		{
			super.undo();

			//remove block from group or area
			if(block.getParentGroup() == null)
			{
				removeElement(block, true);
			}
			else
			{
				// A block in a group takes the whole group with it.
				block.getParentGroup().deleteAll();
			}
			repaint();
		}

		/**
		 * Add the block (or its whole group) back to the area
		 */
		public void redo()
			throws CannotUndoException
		{
			super.redo();

			Group group = block.getParentGroup();

			if(group != null)
			{
				// A fresh ID is assigned because the old one may have been reused since.
				group.setID(nextGroupID());
				group.changeEditArea(EditArea.this);
				addGroupAndBlocks(group, x, y, true);
				group.refreshPositions();
			}

			else
			{
				addElement(block, x, y, false);
			}
		}
	}

	private final class RemoveBlock extends AbstractUndoableEdit
	{
		private final Block block;
		private final int x, y;

		public RemoveBlock(Block block, int x, int y)
		{
			this.block = block;
			this.x = x;
			this.y = y;
		}

		/**
		 * Add the block (or its whole group) back to the area
		 */
		public void undo()
			throws CannotUndoException
		{
			super.undo();

			Group group = block.getParentGroup();

			if(group != null)
			{
				// Same as AddBlock.redo: a fresh ID, then the group's blocks are re-added at x, y.
				group.setID(nextGroupID());
				group.changeEditArea(EditArea.this);
				addGroupAndBlocks(group, x, y, true);
				group.refreshPositions();
			}

			else
			{
				addElement(block, x, y, false);
			}
		}

		/**
		 * Remove the block (or its whole group) from the area
		 */
		public void redo()
			throws CannotUndoException
		{
			super.redo();

			//remove block from group or area
			if(block.getParentGroup() == null)
			{
				removeElement(block, true);
			}
			else
			{
				block.getParentGroup().deleteAll();
			}

			repaint();
		}
	}

	//==================================================
	// MISC.
	//==================================================

	/**
	 * Provides the type of events this snippet handles
	 */
	public int getEventID()
	{
		return eventID;
	}
	
	/**
	 * AbstractUndoableEdit.undo and redo check canUndo and canRedo. Undoing or redoing this edit
	 * therefore throws CannotUndoException or CannotRedoException.
	 */
	private final static class RemoveBYOB extends AbstractUndoableEdit
	{
		public boolean canUndo()
		{
			return false;
		}

		public boolean canRedo()
		{
			return false;
		}
	}
	
	/**
	 * Same as RemoveBYOB: any undo or redo of this edit throws.
	 */
	private final static class CreateBYOB extends AbstractUndoableEdit
	{
		//This edit can be neither undone nor redone.
		public boolean canUndo()
		{
			return false;
		}
		
		public boolean canRedo()
		{
			return false;
		}
	}
}
