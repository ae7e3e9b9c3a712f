/*
 * Draws one code block of the snippet designer as a Swing panel and holds its input fields, the
 * blocks nested in those fields and, for wrapper and event types, a child Group with a Brace and a
 * BottomCap placed in the edit area under the head. Blocks come from the static factories,
 * createBlock or fromXML, which build field objects with initField and then let the Definition lay
 * them out. addBlock, expand and shrink pass size changes up the parentBlock chain before
 * refreshing the edit area. A visualState bitmask drives the composites that prepareGraphics sets
 * before painting. toXML and fromXML share one element layout and key each field by an id
 * attribute.
 */
package callera.sw.editors.snippet.designer.block;

import com.explodingpixels.macwidgets.HudWidgetFactory;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.io.read.ActorTypeReader;
import callera.sw.SW;
import callera.sw.app.TaskManager;
import callera.sw.data.CustomBlock;
import callera.sw.editors.snippet.byob.BYOBDialog;
import callera.sw.editors.snippet.byob.BYOBPanel;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.Context;
import callera.sw.editors.snippet.designer.ContextSet;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.Definitions;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.editors.snippet.designer.codebuilder.DesignModeCodeBuilder;
import callera.sw.editors.snippet.designer.dnd.BlockDragManager;
import callera.sw.editors.snippet.designer.dropdown.BlockDropdown;
import callera.sw.editors.snippet.designer.dropdown.DropdownData;
import callera.sw.editors.snippet.designer.palette.FavoritePalette;
import callera.sw.editors.snippet.designer.palette.Palette;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Loader;
import callera.sw.util.Util;
import callera.sw.util.VerificationHelper;
import callera.sw.util.gfx.ColorizeComposite;
import callera.sw.util.platform.haxe.sourcemap.HXSourceReference;

/**
 * A graphical representation of a block definition.
 */
public class Block extends JPanel implements IBlock, Comparable<Block>
{
    private final static Logger log = Logger.getLogger(Block.class);
    private final static LanguagePack lang = LanguagePack.get();

    // Every created block is of one type.
    public enum BlockType
    {
        /**
         * NORMAL blocks are value blocks that sit inside another block's field;
         * getPreviousLogicalBlock returns null for them and setParentGroup refuses to put them
         * into a wrapper's child group.
         */
        NORMAL,
        /**
         * ACTION blocks stack vertically: they start at ACTION_HEIGHT, offer TOP and, unless
         * isBottom is set, BOTTOM snap spots, and paint with a notch.
         */
        ACTION,
        /**
         * WRAPPER blocks own a Brace, a BottomCap and a child Group; isWrapper is true for both
         * WRAPPER and EVENT, while isJustAWrapper matches WRAPPER alone.
         */
        WRAPPER,

        @Deprecated LITERAL,
        /**
         * EVENT blocks are built like wrappers but are taller, offer only the INSIDE_WRAPPER snap
         * spot and paint flat top and bottom edges, so nothing stacks above or below them.
         */
        EVENT
    }

    // All fonts for all blocks on all sides come from the same location
    private final static Font BLOCK_FONT = SW.get().getFonts().getBlockFont();

    // General dimensional spacing constants
    private final static int SPACING = 3;
    /**
     * Width added by addCenterSpacing (SPACING) and addBigCenterSpacing (BIG_SPACING), both as a
     * horizontal strut and as extra preferred width.
     */
    private final static int BIG_SPACING = 4;
    /**
     * Top and bottom border inset for NORMAL blocks only; the other types get a fixed 3 px top and
     * 1 px bottom inset in the constructor.
     */
    private final static int V_PADDING = 2;

    // Common block heights used for drawing many different block types.
    public final static int SHORT_HEIGHT = 12;
    /**
     * Starting head height of ACTION blocks; with no taller field, vFieldPadding derived from it
     * is 20 - 14 = 6.
     */
    public final static int ACTION_HEIGHT = 20;
    /**
     * Starting height of NORMAL blocks, and the value every block holds before the constructor
     * picks a type-specific height.
     */
    private final static int DEFAULT_HEIGHT = 19;
    private final static int WRAPPER_HEIGHT = 20;
    /**
     * Head height of EVENT blocks, against WRAPPER_HEIGHT for plain wrappers; brace and bottom cap
     * are added on top of it in getPreferredHeight.
     */
    private final static int EVENT_HEIGHT = 25;

    // Per-block specific data

    private final BlockType type;
    /**
     * Left and right border inset; the constructor raises it to 13 for blocks whose definition
     * returns BOOLEAN, so the content clears the pointed ends drawn by paintAngledBlock.
     */
    private int hPadding = 5;
    /**
     * Vertical room around fields, set once at the end of the constructor as |preferredHeight -
     * 14|; expand and shrink size the block as the tallest field plus this value, and resetBlock
     * does not recompute it.
     */
    private int vFieldPadding;

    /**
     * Field initialisers run before the constructor body, so this starts at 2 * 5 = 10; the
     * constructor sets 26 for boolean blocks, and resetBlock returns to these standard values
     * before rebuilding the fields.
     */
    private int standardWidth = hPadding * 2;
    private int standardHeight = DEFAULT_HEIGHT;
    /**
     * Cached preferred size; the private setPreferredSize(int, int) keeps these in step with the
     * Swing preferred size, and the add methods grow the width by each added component's width.
     */
    private int preferredWidth = standardWidth;
    private int preferredHeight = standardHeight;

    /**
     * When true, getClip returns null and BottomCap clears its clip, so notches may paint outside
     * the scroll area.
     */
    private boolean noClip;
    /**
     * Colour set taken from the definition; switchThemeForWrapper may swap it between ORANGE and
     * ORANGE2 while painting, and Brace and BottomCap paint with it as well.
     */
    private BlockTheme theme;
    /**
     * Group this block stacks in; nested blocks are linked through parentBlock instead, and
     * getAncestralGroup climbs parentBlock before looking at this.
     */
    private Group parentGroup;
    /**
     * One slot per definition field, indexed by the field id that toXML writes and fromXML reads;
     * initField fills every slot at construction and again in resetBlock.
     */
    private AbstractField fields[];
    /**
     * Set together with parentField through setParentBlock when addBlock nests this block in
     * another block's field; unmountFromParent clears only parentBlock.
     */
    private Block parentBlock;
    private BlockFieldOverride parentField;

    /**
     * Null for palette template blocks, which changes mouse handling, clipping and the snippet
     * fields are bound to; several methods such as resetBlock, compareTo and removeAllBlocksOfType
     * need it set.
     */
    private EditArea editor;
    /**
     * Set only for palette blocks; maybeBeginCopyDrag and the palette context menu depend on it.
     */
    private Palette palette;
    private Definition definition;

    // Returns all fields, including BlockFieldOverrides and Dropdowns.
    public AbstractField[] getFields()
    {
        return fields;
    }

    // Sets the EditArea for this block and for all its children
    public void setEditArea(EditArea area)
    {
        // Sets this block's area first, then the child group's for wrappers and events, then each
        // field's, so every part of the subtree points at the same area.
        editor = area;
        if(isWrapper())
        {
            children.changeEditArea(area);
        }

        for(AbstractField field : fields)
        {
            if(field != null)
            {
                field.setEditArea(area);
            }
        }
    }

    public void setPalette(Palette p)
    {
        palette = p;
    }

    // Visual State
    private boolean isBottom = false;
    /**
     * isCommented and isMarkedForTrash mirror bits of visualState; isAttached marks blocks made
     * from attached definitions, which refreshContext leaves with their parent's flag instead of
     * checking them again.
     */
    private boolean isCommented = false;
    private boolean isAttached = false;
    private boolean isMarkedForTrash = false;

    /**
     * Bitmask read by prepareGraphics: HAS_ERROR adds a red overlay or tint, and OUT_OF_CONTEXT,
     * OVER_TRASH and COMMENTED each multiply alpha by 0.33, so a commented block over the trash
     * paints at about 0.33 * 0.33 = 0.11 opacity.
     */
    private int visualState = 0;
    private final static int COMMENTED      = 1 << 0;
    private final static int OVER_TRASH     = 1 << 1;
    private final static int HAS_ERROR      = 1 << 2;
    private final static int SEARCH_RESULT  = 1 << 3;
    private final static int OUT_OF_CONTEXT = 1 << 4;

    // Keeps track of a blocks line-position for console error reporting.
    private CodeRange codeRange;
    /**
     * Null until setCodeRange is called, in which case getBlockForHXSourceLocation finds nothing
     * in this block or anything below it.
     */
    public CodeRange getCodeRange()
    {
        return codeRange;
    }

    public void setCodeRange(CodeRange range)
    {
        this.codeRange = range;
    }

    /**
     * Returns the most deeply nested block (this block, a nested block or a child)
     * whose code range contains the given source reference, or null if this block's
     * range does not contain it.
     */
    public Block getBlockForHXSourceLocation(HXSourceReference err)
    {
        // The deepest match wins: nested field blocks are searched first, then wrapper children,
        // and this block is returned only when neither contains the reference; nothing below is
        // searched unless this block's own range contains it.
        if((codeRange != null) && codeRange.contains(err))
        {
            // Check inner-blocks for possible match
            for(AbstractField a : fields)
            {
                // Only BlockFieldOverride fields can hold nested blocks; the nested block is
                // searched whenever getNested is non-null, whether or not the field is marked
                // overridden.
                if(a instanceof BlockFieldOverride)
                {
                    BlockFieldOverride bfo = (BlockFieldOverride) a;

                    if(bfo.getBlockField().getNested() != null)
                    {
                        Block b = bfo.getBlockField().getNested().getBlockForHXSourceLocation(err);
                        if(b != null)
                        {
                            return b;
                        }
                    }
                }
            }

            // Check Children
            if(isWrapper())
            {
                Block b = children.getBlockForHXSourceLocation(err);
                if(b != null)
                {
                    return b;
                }
            }

            return this;
        }

        return null;
    }

    /**
     * Brace, bottom cap and their bounds exist only for WRAPPER and EVENT blocks; the constructor
     * leaves them null for the other types.
     */
    public Brace getBrace(){
        return brace;
    }
    public BottomCap getBottomCap(){
        return bottomCap;
    }
    public Rectangle getBraceBounds()
    {
        return brace.getBounds();
    }

    public Rectangle getBottomCapBounds(){
        return bottomCap.getBounds();
    }
    /**
     * Full area of a wrapper: head, brace and bottom cap joined, each rectangle taken in its own
     * parent's coordinates.
     */
    public Rectangle getWrapperBounds()
    {
        return getBounds().union(brace.getBounds()).union(bottomCap.getBounds());
    }

    // Returns the points where other blocks can snap onto this block.
    public BlockSnapSpot[] getSnapSpots()
    {
        // Snap x is the horizontal centre of the block. Example: an action at (100, 40), 60 wide
        // and 20 high, yields TOP at (130, 40) and BOTTOM at (130, 60); a wrapper yields
        // INSIDE_WRAPPER under the head, BOTTOM under the bottom cap and TOP at the head.
        int xSnap = getX() + getWidth() / 2;

        if(isAction())
        {
            // A bottom action ends a stack, so it gets only the TOP spot.
            snapSpots = new BlockSnapSpot[isBottom() ? 1 : 2];

            BlockSnapSpot snap = snapSpots[0] = new BlockSnapSpot();
            snap.x = xSnap;
            snap.y = getY();
            snap.type = BlockSnapSpot.BlockSnapType.TOP;

            if(!isBottom)
            {
                snap = snapSpots[1] = new BlockSnapSpot();
                snap.x = xSnap;
                snap.y = getY() + getHeight();
                snap.type = BlockSnapSpot.BlockSnapType.BOTTOM;
            }
        }
        else if(isWrapper())
        {
            // Events take only INSIDE_WRAPPER, so blocks can snap into them but not above or below
            // them.
            snapSpots = new BlockSnapSpot[isEvent() ? 1 : 3];

            BlockSnapSpot snap = snapSpots[0] = new BlockSnapSpot();
            snap.x = xSnap;
            snap.y = getY() + getHeight();
            snap.type = BlockSnapSpot.BlockSnapType.INSIDE_WRAPPER;

            if(!isEvent())
            {
                snap = snapSpots[1] = new BlockSnapSpot();
                snap.x = xSnap;
                // The BOTTOM spot sits under the bottom cap, not under the head, so a following
                // block lands below the whole wrapper.
                snap.y = bottomCap.getY() + bottomCap.getHeight();
                snap.type = BlockSnapSpot.BlockSnapType.BOTTOM;

                snap = snapSpots[2] = new BlockSnapSpot();
                snap.x = xSnap;
                snap.y = getY();
                snap.type = BlockSnapSpot.BlockSnapType.TOP;
            }
        }

        return snapSpots;
    }

    /**
     * Every size change in this class goes through here, keeping the cached fields that
     * getPreferredSize returns in step with the value Swing stores.
     */
    private void setPreferredSize(int w, int h)
    {
        preferredWidth = w;
        preferredHeight = h;
        super.setPreferredSize(new Dimension(w, h));
    }

    /**
     * Built from the cached fields on each call, so a caller changing the returned Dimension does
     * not resize the block.
     */
    @Override
    public Dimension getPreferredSize()
    {
        return new Dimension(preferredWidth, preferredHeight);
    }

    // Height of the block including brace and bottom cap for wrappers
    public int getPreferredHeight()
    {
        // Head height plus brace and bottom cap for wrappers. Example: head 20, brace 21 and cap
        // 12 give 53; maxFieldHeight uses this, so a wrapper nested in a field counts at its full
        // height.
        int toReturn = preferredHeight;

        if(isWrapper() && brace != null)
        {
            toReturn += brace.getPreferredSize().height;
            toReturn += bottomCap.getPreferredSize().height;
        }

        return toReturn;
    }

    // Wrapper data
    private BottomCap bottomCap;
    private Brace brace;
    /**
     * Child stack of a wrapper or event; fromXML replaces it with the group read from XML and
     * mounts that group on this block.
     */
    private Group children;

    /**
     * Static, so all blocks share it: getSnapSpots builds a new array for action and wrapper
     * blocks, stores it here and returns it.
     */
    private static BlockSnapSpot[] snapSpots;
    /**
     * Alpha, out of 255, given to the red error overlay in prepareGraphics, so the overlay covers
     * the block at about half opacity.
     */
    private static final int overlayAlpha = 127;

    public Group getChildGroup()
    {
        return children;
    }

    /**
     * The brace grows with the child group but never below Brace.DEFAULT_HEIGHT. Example: an empty
     * group keeps 21 px, a group 60 high gives 60 px; syncChildren then moves brace and cap to
     * match.
     */
    public void resetBraceHeight()
    {
        int h = children.getPreferredHeight();
        h = Math.max(h, Brace.DEFAULT_HEIGHT);
        brace.setPreferredSize(new Dimension(brace.getPreferredSize().width, h));

        syncChildren();
    }

    /**
     * Template blocks get a palette but no edit area, so their mouse events reach ordinary
     * listeners such as the ones added by hookPaletteMouseover.
     */
    public static Block createTemplateBlock(Definition def, BlockType type, Palette palette)
    {
        return new Block(def, type, null, palette);
    }

    private static Block createNormalBlock(Definition def, EditArea editor)
    {
        return new Block(def, BlockType.NORMAL, editor, null);
    }

    private static Block createActionBlock(Definition def, EditArea editor)
    {
        return new Block(def, BlockType.ACTION, editor, null);
    }

    private static Block createWrapperBlock(Definition def, EditArea editor)
    {
        return new Block(def, BlockType.WRAPPER, editor, null);
    }

    private static Block createEventBlock(Definition def, EditArea editor)
    {
        return new Block(def, BlockType.EVENT, editor, null);
    }

    /**
     * Checks action, event, wrapper and literal in that order, so a definition flagged as several
     * takes the first; unlike createBlock it creates no attached blocks and runs no definition
     * parsing, leaving that to the caller.
     */
    public static Block createAppropriateBlock(Definition def, EditArea editor)
    {
        Block b = null;

        if(def.isAction())
        {
            b = createActionBlock(def, editor);
        }

        else if(def.isEvent())
        {
            b = createEventBlock(def, editor);
        }

        else if(def.isWrapper())
        {
            b = createWrapperBlock(def, editor);
        }

        // Literal definitions get no block here.
        else if(def.isLiteral())
        {
            b = null;
        }

        // Default and final return is a normal block.
        else
        {
            b = createNormalBlock(def, editor);
        }

        // Null for literal definitions; fromXML checks for that before using the block.
        return b;
    }

    // Block Constructor
    private Block(Definition def, BlockType type, EditArea editor, Palette palette)
    {
        // Order matters: type-specific heights and the border are set before the fields are
        // created because initField may raise the preferred height, and vFieldPadding is only
        // computed once every field exists.
        definition = def;
        this.type = type;

        theme = def.getColorTheme();

        this.palette = palette;
        this.editor = editor;

        // Boolean blocks are drawn angled and need extra padding.
        if(definition.returnType == AttributeType.BOOLEAN)
        {
            hPadding = 13;
            // Twice the boolean padding, matching standardWidth = hPadding * 2 for the default
            // padding of 5.
            standardWidth = 26;
        }

        if(type == BlockType.ACTION)
        {
            standardHeight = ACTION_HEIGHT;
            // Decides whether this action ends a stack: bottom blocks get a single snap spot and a
            // flat bottom edge.
            isBottom = IBlock.isBottomDefinition(def);
        }

        // Wrappers and Events both receive a bottom-cap & brace area.
        if(type == BlockType.WRAPPER || type == BlockType.EVENT)
        {
            if(type == BlockType.EVENT)
            {
                standardHeight = EVENT_HEIGHT;
            }
            else
            {
                standardHeight = WRAPPER_HEIGHT;
            }

            // Blocks for which isLoop holds show the repeat icon in their bottom cap.
            boolean hasIcon = isLoop();
            brace = new Brace();
            bottomCap = new BottomCap(hasIcon);

            // Palette templates have no edit area, so their child group gets event ID -1.
            int eventID = -1;
            if(this.editor != null)
            {
                eventID = this.editor.getEventID();
            }

            // Child groups use ID -1, which setParentGroup refuses for NORMAL blocks, so a value
            // block is never taken into a wrapper's stack; the group is told its wrapper right
            // away so hasWrapper and getWrapper work for its members.
            children = new Group(-1, eventID, this.editor);
            children.mountToWrapper(this);
        }

        if(type == BlockType.NORMAL)
        {
            // Normal blocks get 2 px above and below; action, wrapper and event blocks get 3 px
            // above and 1 px below.
            setBorder(BorderFactory.createEmptyBorder(V_PADDING, hPadding, V_PADDING, hPadding));
        }
        else
        {
            setBorder(BorderFactory.createEmptyBorder(3, hPadding, 1, hPadding));
        }

        setPreferredSize(standardWidth, standardHeight);
        setOpaque(false);
        setAutoscrolls(false);
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        // initField only creates the field objects and adds none of them to the panel; visible
        // components come from later calls such as addField, addLabel and the spacing methods.
        fields = new AbstractField[def.fields.length];

        for(int i = 0; i < def.fields.length; ++i)
        {
            initField(i);
        }

        // Example: a normal block keeps 19 and gets 5, an action gets 20 - 14 = 6, and a block
        // whose dropdown raised it to 27 gets 13.
        vFieldPadding = Math.abs(preferredHeight - 14);

        // Enabling these events makes Swing call processMouseEvent and processMouseMotionEvent
        // even when no listener is registered.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    @Override
    protected void processMouseEvent(MouseEvent me)
    {
        // Inside an edit area every mouse event is converted to the area's coordinates, handed to
        // it and consumed without reaching this block's own listeners; palette blocks fall through
        // to normal dispatch.
        if(editor != null)
        {
            editor.handleMouseEvent(SwingUtilities.convertMouseEvent(me.getComponent(), me, editor));
            me.consume();
        } else
        {
            super.processMouseEvent(me);
        }
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent me)
    {
        if(editor != null)
        {
            editor.handleMouseMotionEvent(SwingUtilities.convertMouseEvent(me.getComponent(), me, editor));
            me.consume();
        } else
        {
            super.processMouseMotionEvent(me);
        }
    }

    public void close()
    {
        // Closing runs upward: after removing its components the block closes the block it is
        // nested in, then its group, and finally drops its references.
        removeAll();

        if(parentBlock != null)
        {
            // parentBlock is cleared before the call, so this block no longer points at the parent
            // while that parent closes.
            Block cb = parentBlock;
            parentBlock = null;
            cb.close();
        }

        if(parentGroup != null)
        {
            parentGroup.close();
        }

        palette = null;
        parentGroup = null;
        parentBlock = null;
        editor = null;
    }

    //help in tool-tip
    public String getHelpText()
    {
        // Text comes from the CustomBlock resource for tags of the form custom-<id>, from
        // customBlockID for other BYOB blocks, and from the language pack otherwise; deprecated
        // definitions get a note appended.
        String helpText = "";

        if(this.isCustom())
        {
            // Example: tag custom-12 gives resource ID 12; a second part that is not a number
            // throws NumberFormatException.
            int ID = Integer.parseInt(getDefinition().tag.split("-")[1]);
            Resource r = Game.getGame().getResource(ID);

            if(r instanceof CustomBlock)
            {
                CustomBlock cb = (CustomBlock) r;
                helpText = cb.getDescription();
            }
        }

        else if(this.isBYOB())
        {
            // Unlike the custom branch, the resource is cast without a type check, so
            // customBlockID must name a CustomBlock.
            CustomBlock cb = (CustomBlock) Game.getGame().getResource(this.getDefinition().customBlockID);
            helpText = cb.getDescription();
        }
        else
        {
            helpText = lang.get(getDefinition().guiHelpKey);
        }

        if(definition.deprecated)
        {
            helpText += " This block is deprecated.";
        }

        return helpText;
    }

    // Hooks help text, copy-dragging and the context menu for palette blocks
    public void hookPaletteMouseover()
    {
        // thisBlock and thisBlock_ both refer to this block; the palette is captured once here for
        // the help text, while the menu actions read the palette field when they run.
        final Block thisBlock = this;
        final Palette thisPalette = palette;

        this.addMouseMotionListener(new MouseMotionAdapter()
        {
            @Override
            public void mouseMoved(MouseEvent e)
            {
                if(thisPalette != null)
                {
                    // Moving over a palette block shows its help text in the designer's label.
                    thisPalette.getDesigner().setLabelText(getHelpText());
                }
            }

            @Override
            public void mouseDragged(MouseEvent e)
            {
                // Dragging a palette block never moves it; maybeBeginCopyDrag starts dragging a
                // fresh copy instead.
                maybeBeginCopyDrag(e);
            }
        });

        final Block thisBlock_ = this;

        this.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                int locationX = e.getX();
                int locationY = e.getY();

                // Button 3 or the platform's popup trigger; testing isPopupTrigger in mousePressed
                // covers platforms that report the trigger on press.
                if(e.getButton() == MouseEvent.BUTTON3 || e.isPopupTrigger())
                {
                    // Blocks inside a favourites palette use that palette's own menu instead of
                    // the one built below.
                    FavoritePalette fp = FavoritePalette.parentFavoritePalette(thisBlock_);
                    if(fp != null)
                    {
                        fp.rightClickMenu(thisBlock_, palette, e);
                    }
                    else
                    {
                        JPopupMenu popupMenu = new JPopupMenu();
                        JMenuItem help = new JMenuItem(lang.get("block.act.help"));
                        JMenuItem viewCode = new JMenuItem(lang.get("block.act.code"));
                        JMenuItem editCustom = new JMenuItem(lang.get("block.act.edit"));
                        JMenuItem findAll = new JMenuItem(lang.get("block.act.find.behavior"));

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
                                // Writes the code of this template block alone, using the
                                // palette's snippet, and shows it through SnippetDesigner.
                                String code = new DesignModeCodeBuilder().writeToString(palette.getSnippet(), thisBlock_);
                                SnippetDesigner.showCodeSnippet(code);
                            }
                        });

                        findAll.addActionListener(new ActionListener()
                        {
                            public void actionPerformed(ActionEvent e)
                            {
                                palette.getDesigner().findAllBlocks(thisBlock_.getDefinition());
                            }
                        });

                        if(palette.getDesigner().isOnSearchPage())
                        {
                            JMenuItem find = new JMenuItem(lang.get("block.act.find"));
                            find.addActionListener(new ActionListener()
                            {
                                public void actionPerformed(ActionEvent e)
                                {
                                    palette.getDesigner().highlightInPalette(thisBlock_);
                                }
                            });

                            popupMenu.add(find);
                        }

                        popupMenu.add(findAll);

                        popupMenu.add(help);
                        popupMenu.add(viewCode);

                        // Edit is offered only for custom blocks; when the resource is not a
                        // CustomBlock, customBlock stays null.
                        if(thisBlock_.isCustom())
                        {
                            int ID = Integer.parseInt(thisBlock_.getDefinition().tag.split("-")[1]);
                            Resource r = Game.getGame().getResource(ID);

                            CustomBlock cb = null;
                            String msg = "";

                            if(r instanceof CustomBlock)
                            {
                                cb = (CustomBlock) r;
                                msg = cb.getMessageName();
                            }

                            final CustomBlock customBlock = cb;
                            final String messageName = msg;

                            popupMenu.addSeparator();

                            editCustom.addActionListener(new ActionListener()
                            {
                                public void actionPerformed(ActionEvent e)
                                {
                                    // The dialog call is bracketed by preShowDialog and
                                    // postShowDialog, and only a result of 0 marks the edit area
                                    // dirty.
                                    TaskManager.preShowDialog();

                                    BYOBDialog dg = new BYOBDialog(SW.get(), palette.getSnippet(), customBlock, messageName, false, customBlock.isGlobal());
                                    int result = dg.getResult();

                                    if(result == 0)
                                    {
                                        palette.getDesigner().getEditArea().markDirty();
                                    }

                                    dg.dispose();

                                    TaskManager.postShowDialog();
                                }
                            });

                            popupMenu.add(editCustom);
                        }

                        // getAddMenu may return null, in which case neither a separator nor the
                        // submenu is added.
                        JMenu addFavorites = FavoritePalette.getAddMenu(thisBlock_, false);
                        if(addFavorites != null)
                        {
                            popupMenu.addSeparator();
                            popupMenu.add(addFavorites);
                        }

                        // Shown at the press point in this block's coordinates, after which the
                        // event is consumed.
                        popupMenu.show(thisBlock_, locationX, locationY);
                        e.consume();
                    }
                }
            }
        });
    }

    // Starts dragging a new copy of this palette block, placed in its own group.
    public void maybeBeginCopyDrag(MouseEvent e)
    {
        // A copy drag starts only for palette blocks, on a drag event, when no drag is running and
        // once shouldBeginDrag accepts the movement.
        if(palette != null && (e.getID() == MouseEvent.MOUSE_DRAGGED) && (!BlockDragManager.get().isDragging()) && BlockDragManager.shouldBeginDrag(e))
        {
            // The copy has no edit area, gets default field values and is placed in the palette at
            // this block's position, so the drag starts where the template is.
            Block newBlock = createBlock(definition, null);
            newBlock.setFieldDefaults();
            palette.addElement(newBlock, this.getX(), this.getY());

            // Group ID 0 rather than -1, so setParentGroup accepts even a NORMAL block as member.
            Group newGroup = new Group(0, -1, null);
            newGroup.insertBlockAtTop(newBlock);

            if(newBlock.isWrapper())
            {
                // Wrapper copies also place brace and bottom cap as sub-elements, offset by the
                // head height and by the brace height minus 1, so cap and brace overlap by one
                // pixel.
                palette.addSubElement(newBlock, newBlock.getBrace(), 0, newBlock.getPreferredSize().height);

                newBlock.getBottomCap().setPreferredSize(new Dimension(newBlock.getPreferredSize().width, SHORT_HEIGHT));
                palette.addSubElement(newBlock.getBrace(), newBlock.getBottomCap(), 0, newBlock.getBrace().getPreferredSize().height - 1);
            }

            // Drag coordinates are the mouse position relative to this template block.
            BlockDragManager.get().beginDrag(palette, newBlock, e.getX(), e.getY());
        }
    }

    // Flags this block (and its nested and child blocks) when required context is missing
    public void refreshContext(ContextSet outerContext)
    {
        // Three checks set missingContext: a required context absent from outerContext, no block
        // above when immediate context is required inside a wrapper, or a block above whose
        // immediateContext lacks something required. Example: requiring A in an outer set of A and
        // B passes the first check.
        boolean missingContext = false;

        for(Context c : this.getDefinition().requiredContext)
        {
            if(!outerContext.contains(c))
            {
                missingContext = true;
                break;
            }
        }

        // If no context is missing yet and the block has some required
        // immediate context, check the block logically above this one.
        if(!missingContext && getDefinition().requiredImmediateContext.length > 0)
        {
            Block previousLogicalBlock = getPreviousLogicalBlock();

            // No preceding logical block inside a wrapper means the
            // immediate context is missing.
            if(previousLogicalBlock == null)
            {
                // At the top of a wrapper's stack the required immediate context counts as
                // missing; at the top of a free group it is accepted.
                if(getParentGroup().hasWrapper())
                {
                    missingContext = true;
                }
            }

            // Compare the context provided above with the context this block requires
            else
            {
                // Both sides become ContextSets so containsAll can compare them; only the
                // immediateContext of the block above counts, not what that block inherits.
                ContextSet aboveContext = new ContextSet();

                for(Context c : previousLogicalBlock.getDefinition().immediateContext)
                {
                    aboveContext.add(c);
                }

                ContextSet thisRequiredContext = new ContextSet();

                for(Context c : this.getDefinition().requiredImmediateContext)
                {
                    thisRequiredContext.add(c);
                }

                if(!aboveContext.containsAll(thisRequiredContext))
                {
                    missingContext = true;
                }
            }
        }

        // Only this block's bit and its nested blocks' bits are set here; nested and child blocks
        // are then checked again below and overwrite that with their own result.
        setErrorFlag(missingContext, false);

        if(this.hasChildBlocks())
        {
            for(AbstractField f : fields)
            {
                if(f instanceof BlockFieldOverride && (((BlockFieldOverride)f).isOverridden()))
                {
                    BlockField field = ((BlockFieldOverride)f).getBlockField();

                    // Attached nested blocks are skipped, so they keep the flag just copied from
                    // this block.
                    if(field.hasNested() && !field.getNested().isAttached())
                    {
                        field.getNested().refreshContext(outerContext);
                    }
                }
            }
        }

        if(this.isWrapper())
        {
            // Children see the outer context plus this wrapper's innerContext, built in a new set
            // so outerContext stays unchanged for the blocks after this one.
            ContextSet passContext = new ContextSet();
            passContext.addAll(outerContext);

            for(Context c: definition.innerContext)
            {
                passContext.add(c);
            }

            for(Block b: this.getChildGroup().getBlocks())
            {
                b.refreshContext(passContext);
            }
        }
    }

    // Returns the nearest preceding block that is not a comment, or null
    public Block getPreviousLogicalBlock()
    {
        // Normal blocks have no preceding block
        if(this.isNormal())
        {
            return null;
        }

        int thisBlockIndex = getParentGroup().getBlocks().indexOf(this);

        // At the top of a comment-wrapper the search continues with the block above that wrapper,
        // so comments stay transparent; at the top of any other group there is nothing before.
        if(thisBlockIndex == 0)
        {
            if(parentGroup.hasWrapper() && parentGroup.getWrapper().getDefinition().tag.equals("comment-wrapper"))
            {
                return parentGroup.getWrapper().getPreviousLogicalBlock();
            }
            else
            {
                return null;
            }
        }

        Block aboveBlock = this.getParentGroup().get(thisBlockIndex - 1);

        /*
         Walk backwards past comment blocks, which are treated as no-op's.
         For a non-empty comment-wrapper, continue with the last child inside it.
         */
        while(aboveBlock != null && aboveBlock.getDefinition().tag.startsWith("comment-"))
        {
            // Example: in a stack of A, a comment-wrapper holding B and C, then D, the block
            // before D is C; were the comment-wrapper empty, the walk would continue to A. A plain
            // comment block is passed by asking it for its own previous block.
            if (aboveBlock.getDefinition().tag.equals("comment-wrapper") && aboveBlock.getChildGroup().getNumBlocks() > 0)
            {
                aboveBlock = aboveBlock.getChildGroup().getLast();
            }
            else
            {
                aboveBlock = aboveBlock.getPreviousLogicalBlock();
            }
        }

        return aboveBlock;
    } // end getPreviousLogicalBlock

    public boolean isCommented()
    {
        return isCommented;
    }

    public void setCommented(boolean state)
    {
        setCommented(state, true);
    }

    public void setCommented(boolean state, boolean setChildren)
    {
        // Sets the flag, the COMMENTED bit and the label colour; children follow only when
        // setChildren is true, nested field blocks always follow, and their own children too since
        // setCommented(state) passes true.
        isCommented = state;

        if(state)
        {
            visualState |= COMMENTED;
        }
        else
        {
            visualState &= ~COMMENTED;
        }

        // Only AALabel texts are recoloured; icon labels are plain JLabels and stay as they are,
        // while fields recolour themselves through refreshColor below.
        for(Component c : this.getComponents())
        {
            if(c instanceof AALabel)
            {
                if(!state)
                {
                    c.setForeground(Color.WHITE);
                }
                else
                {
                    c.setForeground(Color.WHITE.darker());
                }
            }
        }

        // fromXML calls this form with false at the end, so children loaded from their own
        // elements keep their own comment state.
        if(children != null && setChildren)
        {
            for(Block b : children.getBlocks())
            {
                b.setCommented(state);
            }
        }

        for(AbstractField f : fields)
        {
            if(f instanceof BlockFieldOverride && ((BlockFieldOverride) f).isOverridden() && ((BlockFieldOverride) f).getBlockField().getNested() != null)
            {
                ((BlockFieldOverride) f).getBlockField().getNested().setCommented(state);
            }

            // Dropdowns and scene object choosers are redrawn with a darker grey pair when
            // commented and the normal light grey pair otherwise.
            if(f instanceof BlockDropdown)
            {
                if(!state) //is uncommented
                {
                    ((BlockDropdown) f).refreshColor(Color.LIGHT_GRAY, Color.LIGHT_GRAY.brighter());
                }
                else
                {
                    ((BlockDropdown) f).refreshColor(Color.LIGHT_GRAY.darker(), Color.LIGHT_GRAY);
                }
            }

            if(f instanceof BlockSceneObjectChooser)
            {
                if(!state) //is uncommented
                {
                    ((BlockSceneObjectChooser) f).refreshColor(Color.LIGHT_GRAY, Color.LIGHT_GRAY.brighter());
                }
                else
                {
                    ((BlockSceneObjectChooser) f).refreshColor(Color.LIGHT_GRAY.darker(), Color.LIGHT_GRAY);
                }
            }
        }
    } // end setCommented

    public boolean isMarkedForTrash()
    {
        return isMarkedForTrash;
    }

    public void setMarkedForTrash(boolean state)
    {
        setMarkedForTrash(state, true);
    }

    /**
     * Same pattern as setCommented: the bit, children when asked, and nested field blocks with
     * setChildren false.
     */
    public void setMarkedForTrash(boolean state, boolean setChildren)
    {
        isMarkedForTrash = state;

        if(state)
        {
            visualState |= OVER_TRASH;
        }
        else
        {
            visualState &= ~OVER_TRASH;
        }

        if(children != null && setChildren)
        {
            for(Block b : children.getBlocks())
            {
                b.setMarkedForTrash(state, true);
            }
        }

        for(AbstractField f : fields)
        {
            if(f instanceof BlockFieldOverride && ((BlockFieldOverride) f).isOverridden() && ((BlockFieldOverride) f).getBlockField().getNested() != null)
            {
                ((BlockFieldOverride) f).getBlockField().getNested().setMarkedForTrash(state, false);
            }
        }
    }

    /**
     * The single-argument form sets the whole subtree and repaints; the two-argument form only
     * changes bits and leaves painting to the caller.
     */
    public void setErrorFlag(boolean state)
    {
        setErrorFlag(state, true);
        repaint();
    }

    public void setErrorFlag(boolean state, boolean setChildren)
    {
        if(state)
        {
            visualState |= HAS_ERROR;
        }
        else
        {
            visualState &= ~HAS_ERROR;
        }

        if(children != null && setChildren)
        {
            for(Block b : children.getBlocks())
            {
                b.setErrorFlag(state, true);
            }
        }

        for(AbstractField f : fields)
        {
            if(f instanceof BlockFieldOverride && ((BlockFieldOverride) f).isOverridden() && ((BlockFieldOverride) f).getBlockField().getNested() != null)
            {
                ((BlockFieldOverride) f).getBlockField().getNested().setErrorFlag(state, false);
            }
        }
    }

    /**
     * Like setErrorFlag: the whole subtree plus a repaint here, bits only in the two-argument
     * form.
     */
    public void setOutOfContextFlag(boolean state)
    {
        setOutOfContextFlag(state, true);
        repaint();
    }

    public void setOutOfContextFlag(boolean state, boolean setChildren)
    {
        if(state)
        {
            visualState |= OUT_OF_CONTEXT;
        }
        else
        {
            visualState &= ~OUT_OF_CONTEXT;
        }

        if(children != null && setChildren)
        {
            for(Block b : children.getBlocks())
            {
                b.setOutOfContextFlag(state, true);
            }
        }

        for(AbstractField f : fields)
        {
            if(f instanceof BlockFieldOverride && ((BlockFieldOverride) f).isOverridden() && ((BlockFieldOverride) f).getBlockField().getNested() != null)
            {
                ((BlockFieldOverride) f).getBlockField().getNested().setOutOfContextFlag(state, false);
            }
        }
    }

    /**
     * Counts enclosing wrappers that are not events. Example: an action in a repeat inside an
     * event has level 1, since the repeat's own wrapper is the event and ends the count.
     */
    public int getWrapperNestLevel()
    {
        if(parentGroup != null && parentGroup.getWrapper() != null && !parentGroup.getWrapper().isEvent())
        {
            //If the enclosing wrapper is not an event block, increase nest level by 1.
            return (1 + parentGroup.getWrapper().getWrapperNestLevel());
        }

        return 0;
    }

    /**
     * Counts how many blocks this one is nested in through fields; enclosing wrappers do not count
     * here.
     */
    public int getNestLevel()
    {
        if(parentBlock == null)
        {
            return 0;
        }

        return (1 + parentBlock.getNestLevel());
    }

    /**
     * Orders by z-order in the edit area, so editor must be set and both blocks should be in it;
     * Swing paints index 0 last, so ascending order puts the topmost block first.
     */
    public int compareTo(Block other)
    {
        int thisLayer = editor.getComponentZOrder(this);
        int otherLayer = editor.getComponentZOrder(other);

        return thisLayer - otherLayer;
    }

    public Definition getDefinition()
    {
        return definition;
    }

    public void setDefinition(Definition definition)
    {
        // Only swaps the definition; fields are not rebuilt, which resetBlock does.
        this.definition = definition;
    }

    public EditArea getEditArea()
    {
        return editor;
    }

    // Creates a copy placed 48px down and right of the original.
    public Block clone(boolean addToArea)
    {
        // The copy is built by createBlock with its attached blocks, placed 48 px down and right,
        // and added to the area only when addToArea is true; field contents and children are
        // copied afterwards.
        Block b = createBlock(definition, editor, getX() + 48, getY() + 48, addToArea);

        for(int ID = 0; ID < fields.length; ++ID)
        {
            // Attached blocks are created with the copy itself
            if(ID < definition.attachedDefs.length && definition.attachedDefs[ID] != null)
            {
                continue;
            }

            AbstractField af = fields[ID];

            // Skip nested attribute blocks that belong to another snippet
            if((af instanceof BlockFieldOverride) && (((BlockFieldOverride) af).isOverridden()))
            {
                BlockFieldOverride bfo = (BlockFieldOverride) af;

                if(bfo.getBlockField().hasNested())
                {
                    Block inner = bfo.getBlockField().getNested();
                    // -1 means the nested block has no owning snippet and is always copied; a
                    // nested block tied to a different snippet is left out and the copy's field
                    // keeps its default.
                    int snippetID = inner.getSnippetIDForAttributeBlock();

                    log.debug("SnippetID: " + snippetID);
                    log.debug("Edit Area ID: " + editor.getSnippet().getID());

                    if(snippetID != -1 && editor.getSnippet().getID() != snippetID)
                    {
                        continue;
                    }
                }
            }

            // setTo copies the original field, including any nested block, into the copy's field
            // with the same ID.
            AbstractField f = b.getField(ID);
            f.setTo(b, af);
        }

        if(isWrapper())
        {
            // Children are duplicated into a group owned by the copy and merged into the copy's
            // still empty child group.
            Group newGroup = getChildGroup().duplicate(b, true, addToArea);
            b.getChildGroup().combineAtTop(newGroup);
            // Ensures actions are actually drawn in the correct positions.
            b.getChildGroup().refreshPositions();
        }

        return b;
    } //end clone

    // Removes every block with the given tag from the fields and children of this block.
    // Returns true if this block itself was removed.
    public boolean removeAllBlocksOfType(String tag)
    {
        // Nested fields are cleaned first. If this block itself matches, it is detached from its
        // parent field and removed from the area, and its children are not scanned since they go
        // with it; true tells the caller this block is gone.
        for(AbstractField f : fields)
        {
            if(f instanceof BlockFieldOverride && ((BlockFieldOverride) f).isOverridden())
            {
                ((BlockFieldOverride) f).getBlockField().removeAllBlocksOfType(tag);
            }
        }

        if(getDefinition().tag.equals(tag))
        {
            // Detaching first switches the parent's field back to plain input and shrinks the
            // parent.
            if(hasParentBlock())
            {
                unmountFromParent();
            }
            editor.removeElement(this, true);

            return true;
        }
        else if(isWrapper() || isEvent())
        {
            getChildGroup().removeAllBlocksOfType(tag);
        }

        return false;
    }

    // Returns false if any child or nested block fails verification.
    public boolean verify()
    {
        // b.verify() is written before && result so every child is still verified after a failure
        // instead of being skipped by short-circuiting.
        boolean result = true;

        if(children != null)
        {
            for(Block b : children.getBlocks())
            {
                result = b.verify() && result;
            }
        }

        // Validates the nested blocks (if nested exist)
        for(AbstractField f : fields)
        {
            if(f instanceof BlockFieldOverride && ((BlockFieldOverride) f).isOverridden())
            {
                result = ((BlockFieldOverride) f).getBlockField().verify() && result;
            }
        }

        return result;
    }

    public void refreshChildGroup()
    {
        // Only meaningful for wrappers and events; children is null for the other types.
        children.refreshPositions();
    }

    // Clears the values of plain fields, recursing into nested blocks.
    public void cleanFields()
    {
        // Plain BlockFields without a nested block are cleared; overridden fields with a nested
        // block pass the call on to it.
        for(AbstractField a : fields)
        {
            if(a instanceof BlockFieldOverride)
            {
                BlockFieldOverride bfo = (BlockFieldOverride) a;

                if(a instanceof BlockField && !((BlockField) a).hasNested())
                {
                    BlockField bf = ((BlockField) a);
                    bf.setFieldValue("");
                }

                else if(bfo.isOverridden() && bfo.getBlockField().hasNested())
                {
                    bfo.getBlockField().getNested().cleanFields();
                }
            }
        }
    }

    public void syncChildren()
    {
        // The brace goes right under the head and the cap right under the brace, overlapping it by
        // one pixel, with the cap as wide as the head. Example: head at (50, 100) 20 high, brace
        // 40 high: brace at (50, 120), cap at y = 100 + 40 + 20 - 1 = 159.
        if(isWrapper())
        {
            if(editor != null)
            {
                editor.moveElement(brace, this.getBounds().x, this.getBounds().y + this.getPreferredSize().height);
            }

            // The cap width is updated even without an edit area; only the moves need one.
            bottomCap.setPreferredSize(new Dimension(this.getPreferredSize().width, SHORT_HEIGHT));

            if(editor != null)
            {
                editor.moveElement(bottomCap, this.getBounds().x, this.getBounds().y + brace.getPreferredSize().height + this.getPreferredSize().height - 1);
            }
        }

        // Nested blocks are synced as well, so wrappers nested in fields move their pieces too.
        if(editor != null)
        {
            for(AbstractField a : fields)
            {
                if(!(a instanceof BlockFieldOverride))
                {
                    continue;
                }

                BlockFieldOverride bfo = (BlockFieldOverride) a;

                if(bfo.isOverridden() && bfo.getBlockField().hasNested())
                {
                    Block b = bfo.getBlockField().getNested();
                    b.syncChildren();
                }
            }
        }
    }

    /**
     * Builds the block at the origin without adding it to any area.
     */
    public static Block createBlock(Definition def, EditArea area)
    {
        return createBlock(def, area, 0, 0, false);
    }

    // Creates a block of the matching type, with its attached blocks,
    // optionally adding it to the area at the given position.
    public static Block createBlock(Definition def, EditArea area, int x, int y, boolean add)
    {
        // Checks event before action, unlike createAppropriateBlock, and has no literal case, so a
        // literal definition gets a normal block here.
        Block b = null;
        {
            if(def.isEvent())
            {
                b = createEventBlock(def, area);
            }
            else if(def.isAction())
            {
                b = createActionBlock(def, area);
            }
            else if(def.isWrapper())
            {
                b = createWrapperBlock(def, area);
            }
            else
            {
                b = createNormalBlock(def, area);
            }
        }

        // Parallel lists indexed by field ID: fields holds each field object, and blocks stays
        // null except where an attached block is created.
        ArrayList<Block> blocks = new ArrayList<Block>();
        ArrayList<AbstractField> fields = new ArrayList<AbstractField>();

        for(int i = 0; i < def.fields.length; i++)
        {
            fields.add(b.getField(i));
            blocks.add(null);

            // Scene object choosers are finished before the definition parses the lists.
            if(b.getField(i) instanceof BlockSceneObjectChooser)
            {
                BlockSceneObjectChooser cb = (BlockSceneObjectChooser) b.getField(i);
                cb.finish();
            }
        }

        // Creates the attached blocks for the def and puts them into the blocks list.
        createAndAddAttachedBlocks(blocks, def, area);

        // parseForGUIStart runs before the block is added to the area and parseForGUIEnd after it,
        // so the end step sees the block in place when add is true.
        def.parseForGUIStart(b, blocks, fields, false);

        if(add)
        {
            // x and y are used only here; without add the block keeps its default bounds.
            area.addElement(b, x, y, false);
            area.refreshElement(b);
        }

        def.parseForGUIEnd(b, blocks, fields, false);

        return b;
    } //end createBlock

    // Used to only create-and-add the attached blocks for a def
    public static void createAndAddAttachedBlocks(ArrayList<Block> blocks, Definition def, EditArea area)
    {
        for(int i = 0; i < def.attachedDefs.length; ++i)
        {
            if(def.attachedDefs[i] != null)
            {
                Block attached = createBlock(def.attachedDefs[i], area);
                attached.setAttached(true);

                // Attached definitions beyond the field count are logged and dropped.
                if(i < blocks.size())
                {
                    blocks.set(i, attached);
                }
                else
                {
                    log.warn("Could not add attached block " + attached + " to definition " + def + " at position " + i + ".");
                }
            }
        }
    } // end createAndAddAttachedBlocks

    // Rebuilds the fields of this block for the given definition.
    public void resetBlock(Definition def)
    {
        // Needs an edit area for refreshElement below. Components are removed, the size returns to
        // the standard values and the fields are rebuilt, so earlier field values are lost;
        // vFieldPadding keeps its old value.
        this.definition = def;

        fields = new AbstractField[def.fields.length];
        this.removeAll();
        this.setPreferredSize(standardWidth, standardHeight);

        for(int i = 0; i < def.fields.length; ++i)
        {
            this.initField(i);
        }

        ArrayList<Block> blocks = new ArrayList<Block>();
        ArrayList<AbstractField> fields = new ArrayList<AbstractField>();

        for(int i = 0; i < def.fields.length; ++i)
        {
            fields.add(getField(i));
            blocks.add(null);

            if(getField(i) instanceof BlockSceneObjectChooser)
            {
                BlockSceneObjectChooser cb = (BlockSceneObjectChooser) getField(i);
                // Scene object choosers start by showing the actor text from the language pack.
                cb.toDisplay = lang.get("globals.actor");
                cb.updateDisplay();
                cb.finish();
            }
        }

        def.parseForGUIStart(this, blocks, fields, false);
        getEditArea().refreshElement(this);
        def.parseForGUIEnd(this, blocks, fields, false);
    }

    /**
     * Creates an appropriate block, depending on its definition.
     * @param element - XML element to get the definition for !
     * @param area - The Edit Area the block is placed in !
     * @param parent
     *            Used to keep track of parents and children when recursively
     *            calling this method
     * @param rootAncestor
     *            Used to keep track of what block is the outer parent.
     * @param headless
     *            Passed on to the definition when building the block
     * @param varE
     *            Variables of the snippet the XML was copied from, or null
     * @return the created block
     */
    public static Block fromXML(Element element, EditArea area, Block parent,
                                Block rootAncestor, boolean headless, Element varE)
    {
        // Steps: fetch the definition for the tag, remap variable blocks copied from another
        // snippet, fall back to custom, receiver and getter definitions, let Definitions convert
        // the tag, create the block, read each child element into the field it names, then parse,
        // convert, mount the child group and add top-level blocks to the area.
        String tag = element.getTagName();
        Definition def = Definitions.fetch(tag);
        Block b = null;

        ArrayList<Block> blocks = new ArrayList<Block>();
        ArrayList<AbstractField> fields = new ArrayList<AbstractField>();

        Group g = null;

        // Variable blocks carry tags get-val-<snippet>-<variable> or set-val-<snippet>-<variable>
        // and are remapped when variables were passed in varE or no definition exists. Example:
        // get-val-7-3 pasted into snippet 9 looks up variable 3 in varE and ends as get-val-9
        // followed by the ID used in snippet 9.
        if ((varE != null || def == null) && (tag.startsWith("get-val-") || tag.startsWith("set-val-")))
        {
            try
            {
                int behaviorID = Integer.parseInt(tag.split("-")[2]);
                ISnippet snip = area.getSnippet();

                if (behaviorID != snip.getID())
                {
                    // lastPart starts as the variable ID from the tag and is replaced by the ID
                    // that this snippet uses.
                    String lastPart = tag.split("-")[3];

                    if (varE != null)
                    {
                        NodeList fieldList = varE.getChildNodes();

                        for (int j = 0; j < fieldList.getLength(); ++j)
                        {
                            if (!(fieldList.item(j) instanceof Element))
                            {
                                continue;
                            }

                            Element field = (Element) fieldList.item(j);

                            // Each variable element needs numeric id and order attributes, or
                            // NumberFormatException is caught below and the remapping stops.
                            int ID = Integer.parseInt(field.getAttribute("id"));
                            AttributeType type = AttributeType.fromTag(field.getTagName());
                            String fieldName = field.getAttribute("name");
                            String fullName = field.getAttribute("fullname");

                            // Only the variable element whose id matches the tag's last part is
                            // copied.
                            if (ID == Integer.parseInt(lastPart))
                            {
                                boolean exists = false;
                                boolean renamed;

                                // A variable with the same name and type is reused and its ID
                                // replaces the copied one. A variable with the same name and another
                                // type gives the copy a "2" suffix, so "speed" becomes "speed2" and
                                // its full name gets " 2"; the new name is then checked the same way.
                                do
                                {
                                    renamed = false;

                                    for (IVariable snipVar : snip.getVariables().values())
                                    {
                                        if (snipVar.getType() == type && snipVar.getName().equals(fieldName))
                                        {
                                            exists = true;
                                            lastPart = String.valueOf(snipVar.getID());
                                            break;
                                        }

                                        else if (snipVar.getName().equals(fieldName))
                                        {
                                            fieldName += "2";
                                            fullName += " " + "2";
                                            renamed = true;
                                            break;
                                        }
                                    }
                                }
                                while (renamed);

                                // A variable with the same name and type already exists, so its ID
                                // is reused and nothing is added.
                                if (exists)
                                {
                                    break;
                                }

                                log.debug("Copying variable from copied snippet: " + fieldName);
                                // Otherwise a new variable with a fresh ID is built from the
                                // copied element and stored in the snippet under that ID.
                                ID = snip.nextVarID();
                                lastPart = String.valueOf(ID);

                                String desc = field.getAttribute("desc");
                                String dropdown = field.getAttribute("dropdown");
                                String defaultValue = field.getAttribute("default");
                                int order = Integer.parseInt(field.getAttribute("order"));
                                boolean isHidden = Boolean.parseBoolean(field.getAttribute("hidden"));

                                IVariable var = new IVariable(ID, order, fieldName, fullName, desc, type, defaultValue, isHidden, dropdown);
                                snip.getVariables().put(ID, var);

                                // List and map variables also read their stored values from the
                                // element.
                                if (type == AttributeType.LIST)
                                {
                                    var.setRealValue(ActorTypeReader.readList(field));
                                }

                                else if (type == AttributeType.MAP)
                                {
                                    var.setRealValue(ActorTypeReader.readMap(field));
                                }

                                // The panel is told about the copied variable, and the loop stops
                                // after the first matching element.
                                area.getParentPanel().addCopiedVar(var);
                                break;
                            }
                        }
                    }

                    // The tag is rebuilt with this snippet's ID; the test uses contains, so any
                    // tag containing get takes the getter form.
                    if (tag.contains("get"))
                    {
                        tag = "get-val-" + snip.getID() + "-" + lastPart;
                        def = Definitions.fetch(tag);
                    }

                    else
                    {
                        tag = "set-val-" + snip.getID() + "-" + lastPart;
                        def = Definitions.fetch(tag);
                    }
                }
            }

            catch (NumberFormatException ex)
            {
                // Malformed numbers are logged and the definition found so far, possibly null, is
                // kept.
                log.error(ex.getMessage(), ex);
            }
        }

        if (def == null)
        {
            // custom-<id> takes its definition from the CustomBlock resource and refreshes its
            // code template; any other resource leaves def null.
            if (tag.startsWith("custom"))
            {
                int ID = Integer.parseInt(tag.split("-")[1]);
                Resource r = Game.getGame().getResource(ID);

                if(r instanceof CustomBlock)
                {
                    def = ((CustomBlock)r).getSpec();
                    BYOBPanel.refreshCodeTemplate((CustomBlock) r);
                }

            } else if (tag.startsWith("receiver"))
            {
                // receiver-<id> loads the receiver and passes it through EditArea.loadBYOB, while
                // ureceiver-<id> uses the receiver as it is.
                int ID = Integer.parseInt(tag.split("-")[1]);
                def = area.getSnippet().getCustomReceiver(ID);
                def = EditArea.loadBYOB(area.getSnippet(), def, (CustomBlock) Game.getGame().getResource(def.customBlockID));

            } else if (tag.startsWith("ureceiver"))
            {
                int ID = Integer.parseInt(tag.split("-")[1]);
                def = area.getSnippet().getCustomReceiver(ID);

            } else if (tag.startsWith("get-byobval"))
            {
                // Example: get-byobval-9-12-0 gives snippet 9, custom block 12 and position 0.
                String[] parts = tag.substring("get-byobval-".length()).split("-");
                int snippetID = Integer.parseInt(parts[0]);
                int customBlockID = Integer.parseInt(parts[1]);
                int position = Integer.parseInt(parts[2]);

                // Inside a receiver the getter is built from the root receiver's field at that
                // position; otherwise the custom block must exist and belong to this snippet, or
                // null is returned and the block is dropped.
                if (parent != null && rootAncestor.getDefinition().tag.startsWith("receiver"))
                {
                    Definition parentDef = rootAncestor.getDefinition();
                    def = SnippetDesigner.createBYOBGetter(area.getSnippet(), parentDef.fieldNames[position], parentDef.fields[position], parentDef.customBlockID, position);
                }

                else
                {
                    if (snippetID != area.getSnippet().getID())
                    {
                        return null;
                    }

                    Resource r = Game.getGame().getResource(customBlockID);
                    if (r == null || !(r instanceof CustomBlock))
                    {
                        return null;
                    }

                    CustomBlock cb = (CustomBlock) r;

                    // An identity comparison: the custom block's parent snippet must be this very
                    // snippet object.
                    if (cb.getParentSnippet() != area.getSnippet())
                    {
                        return null;
                    }

                    Definition cbSpec = cb.getSpec();

                    def = SnippetDesigner.createBYOBGetter(area.getSnippet(), cbSpec.fieldNames[position], cbSpec.fields[position], customBlockID, position);
                }
            }

            if (def == null)
            {
                // Definitions.convertBlock may still produce a block for an unknown tag; its
                // definition then replaces def and tag.
                b = Definitions.get().convertBlock(tag, blocks, fields, area);

                if (b != null)
                {
                    //just to make sure b and def have the same tags
                    def = b.getDefinition();
                    tag = def.tag;
                }
            }

            if (def == null)
            {
                return null;
            }
        }

        // Conversion is tried for known tags as well, so a tag with a definition can still be
        // turned into another block.
        if (b == null)
        {
            b = Definitions.get().convertBlock(tag, blocks, fields, area);

            if (b != null)
            {
                //just to make sure b and def have the same tags
                def = b.getDefinition();
                tag = def.tag;
            }
        }

        int x = 0;
        int y = 0;

        // Anything other than true, in any letter case, reads as not commented.
        boolean isCommented = Boolean.parseBoolean(element.getAttribute("comment"));

        // Only top-level blocks carry x and y; nested blocks and literals are placed through their
        // parent.
        if (!def.isLiteral() && parent == null)
        {
            x = Integer.parseInt(element.getAttribute("x"));
            y = Integer.parseInt(element.getAttribute("y"));
        }

        if (b == null)
        {
            // Built only when no converter produced a block; null for literal definitions, in
            // which case the lists stay empty.
            b = createAppropriateBlock(def, area);

            if (b != null)
            {
                for (int i = 0; i < def.fields.length; i++)
                {
                    fields.add(b.getField(i));
                    blocks.add(null);
                }

                createAndAddAttachedBlocks(blocks, def, area);
            }
        }

        if (b != null)
        {
            b.setCommented(isCommented);
        }

        // The first call makes its own block the root, which recursive calls receive for building
        // receiver getters.
        if(rootAncestor == null)
        {
            rootAncestor = b;
        }

        NodeList itemList = element.getChildNodes();
        // realID lists the positions where the fields list is null, and XML ids below its size are
        // mapped onto them. Example: fields [f0, null, f2, null] give [1, 3], so id 0 goes to slot
        // 1 and id 1 to slot 3; with no null slots ids stay as they are.
        ArrayList<Integer> realID = new ArrayList<Integer>();

        for (int i = 0; i < fields.size(); i++)
        {
            if (fields.get(i) == null)
            {
                realID.add(i);
            }
        }

        // Old sin/cos blocks have fewer than 3 inputs; add the missing dropdown value.
        if(tag.equals("trig-master"))
        {
            int children = 0;
            for (Node childNode = element.getFirstChild(); childNode != null; childNode = childNode.getNextSibling())
            {
                if (childNode.getNodeType() == Node.ELEMENT_NODE) //count only element children
                    children++;
            }

            if(children < 3)
            {
                log.warn("Old sin/cos block in behavior " + "'" + area.getSnippet().getName() + "'" + ". Auto-converting the dropdowns. ");
                // The added element fills field 2 with value 1.
                Element dropdown = element.getOwnerDocument().createElement("int");
                dropdown.setAttribute("id", "2");
                dropdown.setAttribute("val", "1");
                element.appendChild(dropdown);
            }
        }

        // Walk through all DOM 'elements' loading whichever is expected.
        if (itemList != null)
        {
            for (int i = 0; i < itemList.getLength(); i++)
            {
                if (!(itemList.item(i) instanceof Element))
                {
                    continue;
                }

                Element c = (Element) itemList.item(i);
                String fieldTag;

                // An id that is not a number throws NumberFormatException out of fromXML.
                int id = Integer.parseInt(c.getAttribute("id"));

                if(id >= 0 && id < realID.size())
                {
                    id = realID.get(id);
                }

                // Ids past the definition's field count are ignored.
                if (id >= def.fields.length)
                {
                    continue;
                }

                fieldTag = c.getTagName();

                if (fieldTag.equals("group"))
                {
                    // A group element holds a wrapper's child stack; it is mounted only after
                    // parsing, once the final block is known.
                    g = Group.fromXML(area, c, false, b, rootAncestor, headless, varE);
                }

                else
                {
                    // Each other child element is tried as a block first; the result is recorded
                    // in blocks and the field in fields, and a null result is handled below as a
                    // plain value.
                    Block childB = fromXML(c, area, b, rootAncestor, headless, varE);

                    b.setCommented(isCommented);
                    blocks.set(id, childB);
                    fields.set(id, b.getField(id));

                    if (childB != null)
                    {
                        AbstractField field = b.getField(id);

                        if (field instanceof BlockSceneObjectChooser)
                        {
                            ((BlockSceneObjectChooser) field).finish();
                        }
                    }

                    // No block was created, so the element holds a plain field value
                    if (childB == null)
                    {
                        AbstractField field = b.getField(id);

                        if (field instanceof BlockColorChooser)
                        {
                            if (fieldTag.equals("color"))
                            {
                                // Colours are stored either as a variable ID in vid or as r, g and
                                // b components.
                                if (VerificationHelper.isInteger(c.getAttribute("vid")))
                                {
                                    int vid = Integer.parseInt(c.getAttribute("vid"));
                                    ((BlockColorChooser) field).setVariable(vid);
                                }

                                else
                                {
                                    try
                                    {
                                        int red = Integer.parseInt(c.getAttribute("r"));
                                        int green = Integer.parseInt(c.getAttribute("g"));
                                        int blue = Integer.parseInt(c.getAttribute("b"));
                                        // Components outside 0 to 255 make Color throw
                                        // IllegalArgumentException, which this catch does not
                                        // handle.
                                        Color color = new Color(red, green, blue);

                                        ((BlockColorChooser) field).setColor(color);
                                    }

                                    catch (NumberFormatException ex)
                                    {
                                        log.error("Could not set color for field.", ex);
                                    }
                                }
                            }
                            else
                            {
                                log.error("BlockColorChooser: Could not create block from xml tag: " + fieldTag);
                            }
                        }

                        else if (field instanceof BlockSceneObjectChooser)
                        {
                            // A numeric eid selects a scene element; otherwise eid is this,
                            // lastcollided, lastcreated, or var together with a numeric vid, and
                            // other values are logged.
                            if (VerificationHelper.isInteger(c.getAttribute("eid")))
                            {
                                int elementID = Integer.parseInt(c.getAttribute("eid"));

                                ((BlockSceneObjectChooser) field).setObject(AttributeType.fromTag(c.getTagName()), elementID);
                            }
                            else
                            {
                                String s = c.getAttribute("eid");

                                if(s.equals("this"))
                                {
                                    ((BlockSceneObjectChooser) field).selectThisActor();
                                }
                                else if(s.equals("lastcollided"))
                                {
                                    ((BlockSceneObjectChooser) field).selectLastCollided();
                                }
                                else if(s.equals("lastcreated"))
                                {
                                    ((BlockSceneObjectChooser) field).selectLastCreated();
                                }
                                else if(s.equals("var") && VerificationHelper.isInteger(c.getAttribute("vid")))
                                {
                                    int vID = Integer.parseInt(c.getAttribute("vid"));
                                    ((BlockSceneObjectChooser) field).setVariable(AttributeType.fromTag(c.getTagName()), vID);
                                }
                                else
                                {
                                    log.error("BlockSceneObjectChooser: Could not create block from xml tag: " + fieldTag);
                                }
                            }

                            ((BlockSceneObjectChooser) field).finish();
                        }

                        else if (field instanceof GenericObjectChooser)
                        {
                            if (VerificationHelper.isInteger(c.getAttribute("eid")))
                            {
                                int elementID = Integer.parseInt(c.getAttribute("eid"));

                                ((GenericObjectChooser) field).setObject(AttributeType.fromTag(c.getTagName()), elementID);
                            }

                            else
                            {
                                String s = c.getAttribute("eid");

                                if(s.equals("var") && VerificationHelper.isInteger(c.getAttribute("vid")))
                                {
                                    int vID = Integer.parseInt(c.getAttribute("vid"));
                                    ((GenericObjectChooser) field).setVariable(AttributeType.fromTag(c.getTagName()), vID);
                                }
                                else
                                {
                                    log.error("GenericObjectChooser: Could not create block from xml tag: " + fieldTag);
                                }
                            }
                        }

                        // Plain values for text, code and dropdown fields
                        else if (fieldTag.equals("int") && c.hasAttribute("val"))
                        {
                            String val = c.getAttribute("val");

                            // An overridden field stores the value in its inner BlockField, while
                            // text and code areas take it directly.
                            if (field instanceof BlockFieldOverride && ((BlockFieldOverride) field).isOverridden())
                            {
                                ((BlockFieldOverride) field).getBlockField().setFieldValue(val);
                            }

                            else if (field instanceof TextAreaField)
                            {
                                ((TextAreaField) field).setFieldValue(val);
                            }

                            else if (field instanceof CodeAreaField)
                            {
                                ((CodeAreaField) field).setFieldValue(val);
                            }

                            else if(field instanceof BlockDropdown)
                            {
                                // Dropdowns take the value as an element ID; a non-numeric value
                                // selects index 0, and an empty list leaves nothing selected.
                                try
                                {
                                    int elementID = Integer.parseInt(val);
                                    ((BlockDropdown) field).selectElement(elementID);
                                }
                                catch(NumberFormatException e)
                                {
                                    log.debug("Couldn't init dropdown due to OOB index. Using 0th index instead.", e);

                                    try
                                    {
                                        ((BlockDropdown)field).setSelectedIndex(0);
                                    }
                                    catch(java.lang.IndexOutOfBoundsException ex)
                                    {
                                        log.debug("This dropdown has no items. Selecting nothing.", e);
                                    }

                                }
                            }
                        }

                        else
                        {
                            log.error("Could not create block from xml tag: " + fieldTag);
                        }
                    }
                }
            } // end for
        }

        // Loading of children and fields completed.
        if (!def.isLiteral())
        {
            def.parseForGUIStart(b, blocks, fields, headless);
            def.parseForGUIEnd(b, blocks, fields, headless);

            b = Definitions.get().complexConvertBlock(tag, b, area, headless);

            if (g != null)
            {
                g.mountToWrapper(b);
                b.children = g;
            }

            // Only top-level blocks are added, at their saved position; nested ones stay attached
            // through their parent's field.
            if (parent == null && area != null)
            {
                area.addElement(b, x, y, true);
                area.refreshElement(b);
            }

            if (b != null)
            {
                // setChildren is false so children keep the comment state read from their own
                // elements.
                b.setCommented(isCommented, false);
            }
        }

        return b;
    } //end fromXML

    public Element toXML(Document document)
    {
        // x, y and comment are written for every block, although fromXML reads x and y only for
        // top-level non-literal blocks.
        Element e = document.createElement(definition.tag);

        e.setAttribute("x", String.valueOf(getX()));
        e.setAttribute("y", String.valueOf(getY()));
        e.setAttribute("comment", String.valueOf(isCommented));

        // The group is written before the fields; fromXML tells it apart by its group tag, not by
        // position.
        if(children != null)
        {
            // Saves the Group & all stored child-blocks (if present)
            Element groupNode = children.toXML(document);
            e.appendChild(groupNode);
        }

        // Collect the IDs of all fields that are not attached blocks
        ArrayList<Integer> sorted = new ArrayList<Integer>();
        for(int ID = 0; ID < fields.length; ++ID)
        {
            // Attached fields are left out since createBlock and fromXML rebuild them from the
            // definition's attachedDefs.
            if(ID < definition.attachedDefs.length && definition.attachedDefs[ID] != null)
            {
                continue;
            }

            sorted.add(ID);
        }

        Collections.sort(sorted);

        for(int ID : sorted)
        {
            // CODE_BLOCK slots hold a DummyField and are not written.
            boolean isCodeBlock = getDefinition().fields[ID] == AttributeType.CODE_BLOCK;
            if(isCodeBlock)
            {
                continue;
            }

            AbstractField f = fields[ID];

            Element c = null;
            // A nested block is written as its own element with its own tag, and fromXML rebuilds
            // it by recursion.
            if((f instanceof BlockFieldOverride) && (((BlockFieldOverride) f).isOverridden()) && (((BlockFieldOverride) f).getBlockField().hasNested()))
            {
                c = ((BlockFieldOverride) f).getBlockField().getNested().toXML(document);
            }

            else if(f instanceof BlockDropdown)
            {
                // Dropdowns store the selected element, which fromXML reads back through
                // selectElement.
                c = document.createElement("int");
                c.setAttribute("val", String.valueOf(((BlockDropdown) f).getSelectedElement()));
            }

            else if(f instanceof BlockColorChooser)
            {
                c = document.createElement("color");
                BlockColorChooser field = (BlockColorChooser) f;

                if(field.choseVariable())
                {
                    c.setAttribute("vid", String.valueOf(field.getVariableID()));
                }
                else
                {
                    c.setAttribute("r", String.valueOf(((BlockColorChooser) f).getColor().getRed()));
                    c.setAttribute("g", String.valueOf(((BlockColorChooser) f).getColor().getGreen()));
                    c.setAttribute("b", String.valueOf(((BlockColorChooser) f).getColor().getBlue()));
                }


            }

            else if(f instanceof BlockSceneObjectChooser)
            {
                BlockSceneObjectChooser chooser = ((BlockSceneObjectChooser) f);
                c = document.createElement(chooser.getTagName());

                // eid records the choice: an element ID, var with a vid, lastcreated or
                // lastcollided; with no choice made, blocks in a non-scene snippet save this, and
                // scene snippets or blocks without an edit area save lastcreated.
                if(chooser.choseElement())
                {
                    c.setAttribute("eid", String.valueOf(chooser.getElementID()));
                }
                else if(chooser.choseVariable())
                {
                    c.setAttribute("eid", "var");
                    c.setAttribute("vid", String.valueOf(chooser.getVariableID()));
                }
                else if(chooser.choseLastCreated())
                {
                    c.setAttribute("eid", "lastcreated");
                }
                else if(chooser.choseLastCollided())
                {
                    c.setAttribute("eid", "lastcollided");
                }
                else if(this.editor != null && !this.editor.getSnippet().isScene())
                {
                    c.setAttribute("eid", "this");
                }
                else
                {
                    c.setAttribute("eid", "lastcreated");
                }
            }

            else if (f instanceof GenericObjectChooser)
            {
                GenericObjectChooser chooser = ((GenericObjectChooser) f);
                c = document.createElement(chooser.getTagName());

                if(chooser.choseElement())
                {
                    c.setAttribute("eid", String.valueOf(chooser.getElementID()));
                }
                else if(chooser.choseVariable())
                {
                    c.setAttribute("eid", "var");
                    c.setAttribute("vid", String.valueOf(chooser.getVariableID()));
                }
            }

            else if(f instanceof TextAreaField)
            {
                c = document.createElement("int");
                // Text values are XML-escaped before being stored in the val attribute.
                c.setAttribute("val", StringEscapeUtils.escapeXml10(((TextAreaField) f).getFieldValue()));
            }

            else if(f instanceof CodeAreaField)
            {
                c = document.createElement("int");
                c.setAttribute("val", StringEscapeUtils.escapeXml10(((CodeAreaField) f).getFieldValue()));
            }

            else
            {
                // Any other field is treated as a BlockField.
                c = document.createElement("int");
                c.setAttribute("val", StringEscapeUtils.escapeXml10(((BlockField) f).getFieldValue()));
            }

            // The id attribute ties each element to its field slot when the block is read back.
            c.setAttribute("id", String.valueOf(ID));

            e.appendChild(c);
        }

        return e;
    } //end toXML

    @Override
    public String toString()
    {
        return "[" + getDefinition().tag + "]";
    }

    public Group getParentGroup()
    {
        return parentGroup;
    }

    //used for wrapper block expansion / action block movement
    //if block has a parent block, keeps traveling up the tree till it finds a block that has no parent block
    public Group getAncestralGroup()
    {
        // Climbs through nested blocks first and only then asks the group, so a nested block
        // reports the group of its outermost block.
        if(parentBlock != null)
        {
            return parentBlock.getAncestralGroup();
        }

        if(parentGroup != null)
        {
            return parentGroup.getAncestralGroup();
        }

        return null;
    }

    //goes up the tree and finds top-level parent group and refreshes its position
    public void refreshAncestralGroup()
    {
        Group g = getAncestralGroup();

        if(g != null)
        {
            g.refreshPositions();
        }
    }

    public boolean hasParentGroup()
    {
        return parentGroup != null;
    }

    public void setParentGroup(Group g)
    {
        // Normal blocks ignore groups with ID -1, the ID used for wrapper child groups, so they
        // stay out of wrapper stacks; null is always accepted.
        if(isNormal() && g != null && g.getID() == -1)
        {
            return;
        }

        parentGroup = g;
    }

    public boolean isNormal()
    {
        return type == BlockType.NORMAL;
    }

    public boolean isAction()
    {
        return type == BlockType.ACTION;
    }

    public boolean isJustAWrapper()
    {
        return type == BlockType.WRAPPER;
    }

    public boolean isWrapper()
    {
        return type == BlockType.WRAPPER || type == BlockType.EVENT;
    }

    public boolean isEvent()
    {
        return type == BlockType.EVENT;
    }

    public boolean isBottom()
    {
        return isBottom;
    }

    public boolean isLastBlockInGroup()
    {
        // True only for the last block inside a wrapper's stack; blocks in free groups never
        // count.
        return parentGroup != null && parentGroup.hasWrapper() && parentGroup.getLast() == this;
    }

    public void setParentBlock(Block parent, BlockFieldOverride parentField)
    {
        parentBlock = parent;
        this.parentField = parentField;
    }

    public void unmountFromParent()
    {
        // Needs parentField and parentBlock set. The parent shrinks by the field size minus this
        // block's width, then expand(null, null, 0) recomputes its height. Example: a field size
        // of 30 and a block width of 80 give dw = -50.
        parentField.setOverride(false);

        int dw = parentField.getBFOSize().width - this.getPreferredSize().width;

        parentField.getBlockField().switchToField();

        parentBlock.shrink(dw);
        parentBlock.expand(null, null, 0);

        // parentField keeps its value; only the parent link is cleared.
        parentBlock = null;
    }

    /**
     * Marks this block as an attached block, created from the attached
     * definitions of its parent's definition.
     */
    public void setAttached(boolean isAttached)
    {
        this.isAttached = isAttached;
    }

    public boolean isAttached()
    {
        return isAttached;
    }

    public Block getParentBlock()
    {
        return parentBlock;
    }

    public BlockFieldOverride getParentField()
    {
        return parentField;
    }

    public boolean hasParentBlock()
    {
        return parentBlock != null;
    }

    public Rectangle getGlobalBounds()
    {
        if(hasParentBlock())
        {
            // Nested blocks keep bounds relative to their parent block, so they are converted to
            // edit area coordinates; top-level bounds already use them.
            return SwingUtilities.convertRectangle(this, this.getBounds(), editor);
        }

        return getBounds();
    }

    public boolean hasChildBlocks()
    {
        for(AbstractField f : fields)
        {
            if((f instanceof BlockFieldOverride) && (((BlockFieldOverride) f).isOverridden()) && (((BlockFieldOverride) f).getBlockField().hasNested()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the innermost nested block at the given local point,
     * or null if no nested block is there.
     */
    public Block getChildBlockForPoint(int localX, int localY)
    {
        // The point is in this block's coordinates; when it falls on a nested block the search
        // repeats inside it, shifted by the field's origin. Example: a field at (40, 3) and point
        // (50, 10) test the nested block at (10, 7).
        for(AbstractField f : fields)
        {
            if((f instanceof BlockFieldOverride) && (((BlockFieldOverride) f).isOverridden()) && (((BlockFieldOverride) f).getBlockField().hasNested()))
            {
                BlockField field = ((BlockFieldOverride) f).getBlockField();
                Rectangle inner = field.getBounds();

                if(inner.contains(localX, localY))
                {
                    if(field.getNested().hasChildBlocks())
                    {
                        Block innerTest = field.getNested().getChildBlockForPoint(localX - inner.x, localY - inner.y);

                        if(innerTest != null)
                        {
                            return innerTest;
                        }
                    }

                    return field.getNested();
                }
            }
        }

        return null;
    }

    //Returns a list of all the fields (and their BFOs) intersecting with the given bounds
    public List<BlockFieldOverride> getIntersectingFields(Rectangle bounds)
    {
        // bounds is in edit area coordinates. Empty fields are moved by this block's global
        // origin, and a field holding a nested block is replaced by that block's own intersecting
        // fields, so the result holds only fields without a nested block.
        int x = getGlobalBounds().x;
        int y = getGlobalBounds().y;
        List<BlockFieldOverride> list = new ArrayList<>();

        for(AbstractField f : fields)
        {
            if(f instanceof BlockFieldOverride)
            {
                BlockFieldOverride field = (BlockFieldOverride) f;
                Rectangle bfoBounds = null;

                if(field.isOverridden() && field.getBlockField().hasNested())
                {
                    bfoBounds = field.getBlockField().getNested().getGlobalBounds();
                }
                else
                {
                    bfoBounds = field.getBFOBounds();
                    bfoBounds.translate(x, y);
                }

                if(bfoBounds.intersects(bounds))
                {
                    if(field.isOverridden() && field.getBlockField().hasNested())
                    {
                        list.addAll(field.getBlockField().getNested().getIntersectingFields(bounds));
                    }
                    else
                    {
                        list.add(field);
                    }
                }
            }
        }

        return list;
    }

    public AbstractField getField(int id)
    {
        return fields[id];
    }

    public void disableFields()
    {
        // Every slot must hold a field; initField fills all of them.
        for(AbstractField b : fields)
        {
            b.disableField();
        }
    }

    // Sets the fields of this block to their default values.
    public void setFieldDefaults()
    {
        setFieldDefaults(this.getDefinition(), this);
    }

    // Fields without nested blocks have their default values set
    public static void setFieldDefaults(Definition def, Block block)
    {
        // Only plain BlockFields without a nested block change: numbers become 0, the other listed
        // types get their localized placeholder, and types not listed keep their value.
        for(int i = 0; i < def.fields.length; ++i)
        {
            AbstractField field = block.getField(i);

            if(!(field instanceof BlockField))
            {
                continue;
            }

            BlockField blockField = (BlockField)field;

            if(blockField.hasNested())
            {
                continue;
            }

            if(def.fields[i] == AttributeType.NUMBER || def.fields[i] == AttributeType.INT)
            {
                blockField.setFieldValue(0);
            } else if(def.fields[i] == AttributeType.TEXT)
            {
                blockField.setFieldValue(lang.get("blockfield.default.text"));
            } else if(def.fields[i] == AttributeType.LIST)
            {
                blockField.setFieldValue(lang.get("blockfield.default.list"));
            } else if(def.fields[i] == AttributeType.MAP)
            {
                blockField.setFieldValue(lang.get("blockfield.default.map"));
            } else if(def.fields[i] == AttributeType.IMAGE)
            {
                blockField.setFieldValue(lang.get("blockfield.default.image"));
            } else if(def.fields[i] == AttributeType.IMAGE_INSTANCE)
            {
                blockField.setFieldValue(lang.get("blockfield.default.imageinst"));
            } else if(def.fields[i] == AttributeType.ANIMATION)
            {
                blockField.setFieldValue(lang.get("blockfield.default.anim"));
            } else if(def.fields[i] == AttributeType.CONTROL)
            {
                blockField.setFieldValue(lang.get("blockfield.default.control"));
            } else if(def.fields[i] == AttributeType.OBJECT)
            {
                blockField.setFieldValue(lang.get("blockfield.default.any"));
            } else if(def.fields[i] == AttributeType.FILTER)
            {
                blockField.setFieldValue(lang.get("blockfield.default.filter"));
            } else if(def.fields[i] == AttributeType.SHADER)
            {
                blockField.setFieldValue(lang.get("blockfield.default.shader"));
            } else if(def.fields[i] == AttributeType.COLLISION_SHAPE)
            {
                blockField.setFieldValue(lang.get("blockfield.default.colshape"));
            }
        }
    }

    public boolean canAddBlock(Block b, BlockFieldOverride c)
    {
        // Finds the slot of c and refuses fields of other blocks. VOID never fits, OBJECT on
        // either side fits anything, and a few conversions pass. Example: an INT block fits a
        // NUMBER field and a NUMBER block fits a TEXT field, but a TEXT block does not fit a
        // NUMBER field.
        int i = 0;

        for(i = 0; i < fields.length; ++i)
        {
            if(c == fields[i])
            {
                break;
            }
        }

        // The field does not belong to this block
        if(i == fields.length)
        {
            return false;
        }

        AttributeType returnType = b.definition.getReturnType();
        AttributeType fieldType = definition.fields[i];

        //there has to be an input field and the block has to return something
        if(returnType == AttributeType.VOID || fieldType == AttributeType.VOID)
        {
            return false;
        }

        if(fieldType == AttributeType.OBJECT || returnType == AttributeType.OBJECT)
        {
            return true;
        }

        if(fieldType == AttributeType.ANIMATION && (returnType == AttributeType.TEXT || returnType == AttributeType.NUMBER || returnType == AttributeType.INT))
        {
            return true;
        }

        else if(fieldType == AttributeType.TEXT && (returnType == AttributeType.ANIMATION || returnType == AttributeType.NUMBER || returnType == AttributeType.INT))
        {
            return true;
        }

        else if((fieldType == AttributeType.INT || fieldType == AttributeType.NUMBER) && (returnType == AttributeType.INT || returnType == AttributeType.NUMBER))
        {
            return true;
        }

        return returnType == fieldType;
    }

    public void addBlock(Block b, BlockFieldOverride c)
    {
        // Only acts when c belongs to this block. The width change is taken before setNested from
        // the field's current size. Example: a block 60 wide going into a field 30 wide gives dw =
        // 30.
        for(AbstractField f : fields)
        {
            if(c != f)
            {
                continue;
            }

            c.setOverride(true);
            b.setParentBlock(this, c);

            int dw = b.preferredWidth - c.getBFOSize().width;

            // setNested runs before expand, so maxFieldHeight already counts the new block.
            c.getBlockField().setNested(b);
            expand(b, c, dw);

            return;
        }
    }

    private int maxFieldHeight()
    {
        // Starts at 14, so a block with no nested blocks is sized 14 plus vFieldPadding.
        int maxFieldHeight = 14;

        for(AbstractField f : fields)
        {
            if((f instanceof BlockFieldOverride) && (((BlockFieldOverride) f).isOverridden()) && (((BlockFieldOverride) f).getBlockField().hasNested()))
            {
                maxFieldHeight = Math.max(maxFieldHeight, ((BlockFieldOverride) f).getBlockField().getNested().getPreferredHeight());
            }
        }

        return maxFieldHeight;
    }

    /**
     * dw is usually negative. Width changes by dw, height becomes the tallest field plus
     * vFieldPadding, and the same dw goes up the nested chain; the top block refreshes in the edit
     * area, and action or wrapper blocks relayout their group.
     */
    public void shrink(int dw)
    {
        int maxFieldHeight = maxFieldHeight();

        setPreferredSize(preferredWidth + dw, maxFieldHeight + vFieldPadding);

        if(hasParentBlock())
        {
            parentBlock.shrink(dw);
        }
        else
        {
            if(editor != null)
            {
                editor.refreshElement(this);

                if((isAction() || isWrapper()) && parentGroup != null)
                {
                    this.getParentGroup().refreshPositions();
                }
            }
        }
    }

    /**
     * Grows the width by dw and sets the height from the tallest field plus vFieldPadding.
     * Example: a nested block 25 high with vFieldPadding 6 gives 31; the same dw then goes to the
     * parent, and the top block refreshes in the edit area.
     */
    public void expand(Block b, BlockFieldOverride c, int dw)
    {
        int maxFieldHeight = maxFieldHeight();

        if(b != null)
        {
            // b's head height is compared as well, so an incoming block that is taller sets the
            // height.
            maxFieldHeight = Math.max(maxFieldHeight, b.preferredHeight);
        }

        if(c != null)
        {
            // Switches the field to show its nested block instead of a typed value.
            c.getBlockField().switchToNested();
        }

        setPreferredSize(preferredWidth + dw, maxFieldHeight + vFieldPadding);

        if(hasParentBlock())
        {
            if(c == null)
            {
                parentBlock.expand(this, null, dw);
            }
            else
            {
                // Passing this block's own parentField makes the parent switch that field to
                // nested display as well.
                parentBlock.expand(this, parentField, dw);
            }

            // After the parent chain is resized, the field holding this block recomputes its size
            // and both relayout.
            parentField.getBlockField().refreshFieldSize();
            parentField.getBlockField().revalidate();
            this.revalidate();
        }
        else
        {
            if(editor != null)
            {
                editor.refreshElement(this);

                if((isAction() || isWrapper()) && this.getParentGroup() != null)
                {
                    this.getParentGroup().refreshPositions();
                }
            }
        }
    }

    public void addLabel(String s)
    {
        // Labels are white AALabels in the block font; width grows by the label width, height
        // stays.
        JLabel l = new AALabel(s);
        l.setFont(BLOCK_FONT);
        l.setForeground(Color.WHITE);
        l.setAlignmentX(CENTER_ALIGNMENT);

        add(l);
        setPreferredSize(preferredWidth + l.getPreferredSize().width, preferredHeight);
    }

    public void addLabel(Icon ico)
    {
        // Icon labels are plain JLabels, so setCommented does not dim them.
        JLabel l = new JLabel(ico);
        l.setAlignmentX(CENTER_ALIGNMENT);

        add(l);
        setPreferredSize(preferredWidth + l.getPreferredSize().width, preferredHeight);
    }

    public JButton addButton(String s)
    {
        // Buttons come from HudWidgetFactory and are returned so the caller can attach listeners.
        JButton l = HudWidgetFactory.createHudButton(s);
        l.setFont(BLOCK_FONT);
        l.setForeground(Color.WHITE);
        l.setAlignmentX(CENTER_ALIGNMENT);

        add(l);
        setPreferredSize(preferredWidth + l.getPreferredSize().width, preferredHeight);

        return l;
    }

    // Creates the field component (dropdown, chooser, text field, ...) for the field with the given ID
    public void initField(int ID)
    {
        // Picks the field object for slot ID from the field type. BYOB blocks and slots with an
        // attached definition always get a plain BlockField, and dropdowns and choosers raise the
        // height to at least 27 with a 3 px top and 2 px bottom border.
        AttributeType t = definition.fields[ID];
        Definition[] attachedDefs = definition.attachedDefs;

        AbstractField f;
        if(!isBYOB() && (ID >= attachedDefs.length || (attachedDefs[ID] == null)))
        {
            //dropdowns
            if(t == AttributeType.DROPDOWN)
            {
                // The definition's dropdown data is copied for this block, bound to the edit
                // area's snippet when it lists variables, and initialised before use.
                DropdownData data = definition.dropdowns[ID].copy();
                if(data.containsVariable() && editor != null)
                {
                    data.setSnippet(editor.getSnippet());
                }
                data.initList();

                f = new BlockDropdown(this, data, editor);

                setPreferredSize(preferredWidth, Math.max(preferredHeight, 27));
                setBorder(BorderFactory.createEmptyBorder(3, hPadding, 2, hPadding));
            }

            else if(t == AttributeType.COLOR)
            {
                // The snippet comes from the edit area, else from the palette, else stays null.
                ISnippet snip = null;

                if(editor != null)
                {
                    snip = editor.getSnippet();
                }
                else if(palette != null)
                {
                    snip = palette.getSnippet();
                }

                String[] choices = {lang.get("block.ccolor"), lang.get("block.actorvar")};

                // These two scene colour tags start with black.
                if(definition.tag.equals("scene-reload-color") || definition.tag.equals("scene-change-color"))
                {
                    f = new BlockColorChooser(this, snip, editor, choices, Color.BLACK);
                }
                else
                {
                    f = new BlockColorChooser(this, snip, editor, choices);
                }

                setPreferredSize(preferredWidth, Math.max(preferredHeight, 27));
                setBorder(BorderFactory.createEmptyBorder(3, hPadding, 2, hPadding));
            }

            else if(t == AttributeType.ACTORTYPE || t == AttributeType.ACTORGROUP || t == AttributeType.CONTROL || t == AttributeType.SOUND || t == AttributeType.SCENE || t == AttributeType.FONT)
            {
                ISnippet snip = null;

                if(editor != null)
                {
                    snip = editor.getSnippet();
                }
                else if(palette != null)
                {
                    snip = palette.getSnippet();
                }

                AttributeType type = AttributeType.ACTORTYPE;
                String[] choices = null;

                // ACTORTYPE keeps the default type set above; each other type sets its own type
                // and choice labels.
                if(t == AttributeType.ACTORTYPE)
                {
                    choices = new String[]{lang.get("block.catype"), lang.get("block.actorvar")};
                }
                if(t == AttributeType.ACTORGROUP)
                {
                    type = AttributeType.ACTORGROUP;
                    choices = new String[]{lang.get("block.cgroup"), lang.get("block.actorvar")};
                }
                else if(t == AttributeType.SOUND)
                {
                    type = AttributeType.SOUND;
                    choices = new String[]{lang.get("block.csound"), lang.get("block.actorvar")};
                }
                else if(t == AttributeType.FONT)
                {
                    type = AttributeType.FONT;
                    choices = new String[]{lang.get("block.cfont"), lang.get("block.actorvar")};
                }
                else if(t == AttributeType.CONTROL)
                {
                    type = AttributeType.CONTROL;
                    choices = new String[]{lang.get("block.ccontrol"), lang.get("block.actorvar")};
                }
                else if(t == AttributeType.SCENE)
                {
                    type = AttributeType.SCENE;
                    choices = new String[]{lang.get("block.cscene"), lang.get("block.actorvar")};
                }

                f = new GenericObjectChooser(this, snip, editor, type, choices);

                setPreferredSize(preferredWidth, Math.max(preferredHeight, 27));
                setBorder(BorderFactory.createEmptyBorder(3, hPadding, 2, hPadding));
            }

            // Scene object choosers for actors, joints and regions
            else if(t == AttributeType.ACTOR || t == AttributeType.JOINT || t == AttributeType.REGION)
            {
                ISnippet snip = null;

                if(editor != null)
                {
                    snip = editor.getSnippet();
                }
                else if(palette != null)
                {
                    snip = palette.getSnippet();
                }

                f = new BlockSceneObjectChooser(this, snip, editor, t);

                setPreferredSize(preferredWidth, Math.max(preferredHeight, 27));
                setBorder(BorderFactory.createEmptyBorder(3, hPadding, 2, hPadding));
            }

            //fields where you type stuff
            else
            {
                // comment-long gets an 80 px multi-line text area, while the code areas are 190 px
                // high on Windows and 160 px elsewhere.
                if(definition.tag.equals("comment-long"))
                {
                    f = new TextAreaField(editor, this);
                    setPreferredSize(preferredWidth, Math.max(preferredHeight, 80));
                }
                // shader-text & code-long use a multi-line code area
                else if(definition.tag.equals("shader-text") || definition.tag.equals("code-long"))
                {
                    f = new CodeAreaField(editor, this);
                    setPreferredSize(preferredWidth, Math.max(preferredHeight, (Util.isWindows() ? 190 : 160)));
                }
                else if(t == AttributeType.CODE_BLOCK)
                {

                    // CODE_BLOCK slots get a placeholder that toXML skips.
                    f = new DummyField();
                }
                else
                {
                    //defaults
                    f = new BlockField(editor, this, t, ID);
                }
            }
        }

        else
        {
            f = new BlockField(editor, this, t, ID);
        }

        // Loads the field into the fields array
        fields[ID] = f;
    } //end initField

    public void addField(AbstractField f)
    {
        ((JComponent) f).setAlignmentX(CENTER_ALIGNMENT);

        // Field components are centred and widen the block by their preferred width.
        add((JComponent) f);
        setPreferredSize(preferredWidth + ((JComponent) f).getPreferredSize().width, preferredHeight);
    }

    //spacing
    public void addCenterSpacing()
    {
        // The strut and the cached width grow by the same amount, so layout and preferred size
        // stay in step.
        add(Box.createHorizontalStrut(SPACING));
        setPreferredSize(preferredWidth + SPACING, preferredHeight);
    }

    public void addBigCenterSpacing()
    {
        add(Box.createHorizontalStrut(BIG_SPACING));
        setPreferredSize(preferredWidth + BIG_SPACING, preferredHeight);
    }

    public BlockTheme getTheme()
    {
        return theme;
    }

    public void switchThemeForWrapper()
    {
        // Orange wrappers alternate by nest level parity: level 0 ORANGE, level 1 ORANGE2, level 2
        // ORANGE again; since this runs while painting, a moved wrapper changes colour on its next
        // paint.
        if(isWrapper() && (theme == BlockTheme.ORANGE || theme == BlockTheme.ORANGE2))
        {
            boolean alternate = ((getWrapperNestLevel() % 2) != 0);
            theme = (alternate ? BlockTheme.ORANGE2 : BlockTheme.ORANGE);
        }
    }

    public void setNoClip(boolean noClip)
    {
        this.noClip = noClip;
    }

    // Paints using JPanel's own paintComponent
    public void originalPaintComponent(Graphics g)
    {
        // Lets callers paint the plain JPanel background without the block shape.
        super.paintComponent(g);
    }

    /**
     * Private hint key that carries the overlay colour from prepareGraphics to the painters
     * through the Graphics object; only null or a Color is accepted.
     */
    private static final RenderingHints.Key OVERLAY_COLOR = new RenderingHints.Key(0)
    {
        public boolean isCompatibleValue(Object val)
        {
            return (val == null) || (val instanceof Color);
        }
    };

    // Applies transparency, tint or overlay according to the visual state
    private void prepareGraphics(Graphics g)
    {
        float alpha = 1f;

        Color overlay = null;
        Color tint = null;

        // Errors become an overlay on macOS or Linux with Java 7 or newer, and a red tint through
        // ColorizeComposite elsewhere.
        if((visualState & HAS_ERROR) == HAS_ERROR)
        {
            if((Util.isMacOSX() || Util.isLinux()) && Util.isJava7orNewer())
            {
                overlay = Color.RED;
            }
            else
            {
                tint = Color.RED;
            }
        }

        if((visualState & SEARCH_RESULT) == SEARCH_RESULT)
            ;

        // Each state multiplies alpha, so states combine: out of context and commented together
        // give 0.33 * 0.33, about 0.11.
        if((visualState & OUT_OF_CONTEXT) == OUT_OF_CONTEXT)
        {
            alpha *= 0.33f;
        }
        if((visualState & OVER_TRASH) == OVER_TRASH)
        {
            alpha *= 0.33f;
        }
        if((visualState & COMMENTED) == COMMENTED)
        {
            alpha *= 0.33f;
        }

        // A tint composite carries the alpha itself; without a tint an AlphaComposite is set only
        // when alpha changed, so fully visible blocks keep the current composite.
        if(tint != null)
        {
            ((Graphics2D) g).setComposite(ColorizeComposite.getInstance(tint, alpha));
        }
        else if(alpha != 1f)
        {
            ((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        }

        if(overlay != null)
        {
            // The overlay colour is rebuilt with overlayAlpha so it covers the block at about half
            // opacity.
            overlay = new Color(overlay.getRed(), overlay.getGreen(), overlay.getBlue(), overlayAlpha);
            ((Graphics2D) g).setRenderingHint(OVERLAY_COLOR, overlay);
        }
    } //end prepareGraphics

    @Override
    public void paintComponent(Graphics g)
    {
        // The body is painted in its normal colours; the composite is saved first and restored
        // after, so the state alpha does not reach later painting, while paintChildren clears the
        // overlay hint.
        Graphics2D g2 = (Graphics2D) g;
        Composite composite = g2.getComposite();

        prepareGraphics(g);

        //Notch Block.
        if(isAction() || isWrapper())
        {
            switchThemeForWrapper();
            paintNotchBlock(g, null);
        }

        //Angled boolean block.
        else if(definition.returnType == AttributeType.BOOLEAN)
        {
            paintAngledBlock(g, null);
        }

        else
        {
            paintBlock(g, null);
        }

        g2.setComposite(composite);
    } //end paintComponent

    @Override
    public void paintChildren(Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g;
        Composite composite = g2.getComposite();

        prepareGraphics(g);

        Color overlay = (Color) g2.getRenderingHint(OVERLAY_COLOR);

        // Children paint under the same composite; if an overlay is set, the block shape is
        // painted again in the translucent colour on top of them, so fields are tinted too.
        super.paintChildren(g);

        if(overlay != null)
        {
            //Notch Block.
            if(isAction() || isWrapper())
            {
                switchThemeForWrapper();
                paintNotchBlock(g, overlay);
            }

            //Angled boolean block.
            else if(definition.returnType == AttributeType.BOOLEAN)
            {
                paintAngledBlock(g, overlay);
            }

            else
            {
                paintBlock(g, overlay);
            }
        }

        g2.setComposite(composite);
        // Clearing the hint keeps the overlay from reaching other components painted with this
        // Graphics.
        g2.setRenderingHint(OVERLAY_COLOR, null);
    } // end paintChildren

    //simple block
    //one of the three paint block methods that deal with overlays
    public void paintBlock(Graphics g, Color override)
    {
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

        int dx, dy, x, y, w, h;
        // The shape is centred in the actual size. Example: size 100 x 30 with preferred 80 x 20
        // draws at (10, 5).
        dx = this.getSize().width - this.getPreferredSize().width;
        dy = this.getSize().height - this.getPreferredSize().height;

        Rectangle rect = new Rectangle(dx / 2, dy / 2, this.getPreferredSize().width, this.getPreferredSize().height);
        x = rect.x;
        y = rect.y;
        w = rect.width;
        h = rect.height;

        // Width and height drop by one so the right and bottom edges land on the last pixel of the
        // shape.
        w--;
        h--;

        //fill main color
        g.setColor(theme.main);

        if(override != null)
        {
            g.setColor(override);
        }

        // Corner pixels are left out of the fill and border lines, which rounds the corners.
        g.fillRect(x+2, y+2, w - 3, h - 3);
        g.drawLine(x + w - 1, y+2, x + w - 1, y + h - 2);

        g.drawLine(x+3, y + h-1, x + w - 3, y + h-1);
        g.fillRect(x+1, y + h-1, 2, 1);

        //border color 1 - top
        g.setColor(theme.light1);

        if(override != null)
        {
            g.setColor(override);
        }

        g.drawLine(x + 2, y  , x + w - 3, y);

        //border color 2 - top
        g.setColor(theme.light2);

        if(override != null)
        {
            g.setColor(override);
        }

        g.drawLine(x + 1, y +1, x + w - 2, y+1);
        g.drawLine(x, y+2, x, y + h - 2);
        g.drawLine(x+1, y+2, x+1, y + h - 2);

        //border color - bottom
        g.setColor(theme.shadow);

        if(override != null)
        {
            g.setColor(override);
        }

        g.drawLine(x + 2, y + h    , x + w - 3, y + h);
        g.drawLine(x + w   , y+3, x + w, y + h - 3);
        g.drawLine(x + w - 3, y + h, x + w, y + h - 3);
    } //end paintBlock

    //boolean block
    //one of the three paint block methods that deal with overlays
    public void paintAngledBlock(Graphics g, Color override)
    {
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

        int dx, dy, x, y, w, h;
        dx = this.getSize().width - this.getPreferredSize().width;
        dy = this.getSize().height - this.getPreferredSize().height;

        Rectangle rect = new Rectangle(dx / 2, dy / 2, this.getPreferredSize().width, this.getPreferredSize().height);
        x = rect.x;
        y = rect.y;
        w = rect.width;
        h = rect.height;

        w--;
        h--;

        //border color 1 - top
        g.setColor(theme.light1);

        if(override != null)
        {
            g.setColor(override);
        }

        // Slant offsets come from half the height. Example: preferred height 20 gives h = 19,
        // start = 11, start2 = 10 and start3 = 9, so the straight top and bottom run from x +
        // start to x + w - start.
        int start = h/2 + 2;
        int start2 = h/2 + 1;
        int start3 = h/2;

        g.drawLine(x + start, y    , x + w - start, y);
        g.drawLine(x + start3, y+2, x + 3, y + start3 - 1);

        //border color 2 - top
        g.setColor(theme.light2);

        if(override != null)
        {
            g.setColor(override);
        }

        g.drawLine(x + start2, y +1, x + w - start2, y+1);

        //fill main color
        g.setColor(theme.main);

        if(override != null)
        {
            g.setColor(override);
        }

        // The middle is filled row by row; the loops after it fill the pointed left and right ends
        // column by column.
        for(int i = 2; i < h; ++i)
        {
            g.drawLine(x + start, y+i, x + w - start, y+i);
        }

        //start part
        for(int i = 0; i < start3; ++i)
        {
            g.drawLine(x + i + 2, y + h/2, x + i + 2, y + h - h/2 + i);
        }

        for(int i = 0; i < start3-1; ++i)
        {
            g.drawLine(x + i + 3, y + h/2, x + i + 3, y + (start3 - i));
        }

        //end part
        for(int i = 0; i < start3; ++i)
        {
            g.drawLine(x + i + w - start3 - 1, y + h/2 + (start3 - i) - 1, x + i + w - start3 - 1, y + h/2);
        }

        for(int i = 0; i < start3; ++i)
        {
            g.drawLine(x + i + w - start3 - 1, y + i + 1, x + i + w - start3 - 1, y + h/2);
        }

        //border color - bottom
        g.setColor(theme.shadow);

        if(override != null)
        {
            g.setColor(override);
        }

        g.drawLine(x + start, y + h    , x + w - start, y + h);
        g.drawLine(x + 3, y+start2, x + start3 + 2, y + h);
        g.drawLine(x + w - start, y + h, x + w - 3, y + start2);
        g.drawLine(x + w - 3, y + start2 - 2, x + w - start2 + 1, y+2);
    } //end paintAngledBlock

    //action block, or container block
    //one of the three paint block methods that deal with overlays
    public void paintNotchBlock(Graphics g, Color override)
    {
        try
        {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

            int dx, dy, x, y, w, h;
            dx = this.getSize().width - this.getPreferredSize().width;
            dy = this.getSize().height - this.getPreferredSize().height;

            Rectangle rect = new Rectangle(dx / 2, dy / 2, this.getPreferredSize().width, this.getPreferredSize().height);
            x = rect.x;
            y = rect.y;
            w = rect.width;
            h = rect.height;

            // Wrappers draw their bottom notch further right, past the brace
            int dNotch = 0;

            if(isWrapper())
            {
                dNotch += 11;
            }

            w--;
            h--;

            //fill main color
            g.setColor(theme.main);

            if(override != null)
            {
                g.setColor(override);
            }

            // Top-strip
            if(isEvent())
            {
                g.fillRect(x+2, y+2, w - 2, 3);
            }
            // Area above the "notch"
            else
            {
                // The top edge leaves a gap between about x + 13 and x + 22, the cut-out matching
                // the lower notch of the block above.
                g.fillRect(x+2, y+2, 10, 1);
                g.fillRect(x+2, y+3, 11, 2);

                g.fillRect(x+24, y+2, w - 24, 1);
                g.fillRect(x+23, y+3, w - 23, 2);
            }

            g.fillRect(x + 2, y + 5, w - 2, h - 7);

            g.fillRect(x + 2, h - 2, w - 3, 1);
            g.fillRect(x + 2, h - 1, w - 4, 1);

            if(isWrapper())
            {
                g.fillRect(x + 2, y + h, 10, 1);
            }
            else
            {
                g.fillRect(x + 1, y + h - 1, 1, 1);
            }

            //border color 1 - top
            g.setColor(theme.light1);

            if(override != null)
            {
                g.setColor(override);
            }

            if(isEvent())
            {
                g.drawLine(x + 2, y, x + w - 3, y);
            }
            else
            {
                g.drawLine(x + 2, y, x + 10, y);
                g.drawLine(x + 25, y, x + w - 3, y);

                g.fillRect(x+13, y+4, 10, 1);
            }

            //border color 2 - top
            g.setColor(theme.light2);

            if(override != null)
            {
                g.setColor(override);
            }

            if(isEvent())
            {
                g.drawLine(x + 1, y + 1, x + w - 2, y+1);
            }
            else
            {
                g.drawLine(x + 1, y +1, x + 10, y+1);
                g.drawLine(x + 25, y +1, x + w - 2, y+1);
            }

            if(isWrapper())
            {
                g.fillRect(x, y+2, 2, h - 1);
            }
            else
            {
                g.fillRect(x, y+2, 2, h - 3);
            }

            //border color - bottom
            g.setColor(theme.shadow);

            if(override != null)
            {
                g.setColor(override);
            }

            g.drawLine(x + w   , y + 3, x + w, y + h - 3);
            g.drawLine(x + w - 2, y + h - 1, x + w - 1, y + h - 2);

            // Bottom actions end with a flat edge; other blocks draw a notch below h, so the clip
            // is widened to getClip for it and restored afterwards.
            if(isBottom)
            {
                g.drawLine(x + 2, y + h, x + w - 3, y + h);
            }
            else
            {
                if(isWrapper())
                {
                    g.drawLine(x + 12, y + h, x + 10 + dNotch, y + h);
                }
                else
                {
                    g.drawLine(x + 2, y + h, x + 10 + dNotch, y + h);
                }

                g.drawLine(x + 25 + dNotch, y + h, x + w - 3, y + h);

                Rectangle r = g.getClipBounds();

                // getClip may return null, which removes clipping while the notch is drawn.
                g.setClip(this.getClip());

                g.fillRect(x + 11 + dNotch, y + h + 1, 1, 2);
                g.fillRect(x + 12 + dNotch, y + h + 3, 1, 1);
                g.fillRect(x + 13 + dNotch, y + h + 4, 10, 1);
                g.fillRect(x + 23 + dNotch, y + h + 3, 1, 1);
                g.fillRect(x + 24 + dNotch, y + h + 1, 1, 2);

                g.setColor(theme.main);

                if(override != null)
                {
                    g.setColor(override);
                }

                g.fillRect(x + 11 + dNotch, y + h    , 14, 1);
                g.fillRect(x + 12 + dNotch, y + h + 1, 12, 2);
                g.fillRect(x + 13 + dNotch, y + h + 3, 10, 1);

                g.setClip(r);
            }
        }
        catch(InternalError e)
        {
            // An InternalError from the graphics pipeline is logged so one failed paint does not
            // stop the rest.
            log.error("Could not paint a block because of an error in the JDK", e);
        }
    } //end paintNotchBlock

    // Returns the visible area to clip the notch to, or null for no clipping
    public Rectangle getClip()
    {
        // Order: noClip gives no clip; then the edit area's or the palette's scroll area; while
        // dragging on the glass pane, the pane's clip converted to this block's coordinates.
        if(noClip)
        {
            return null;
        }

        if(editor != null)
        {
            return editor.getScrollArea(this);
        }
        else if(palette != null)
        {
            return palette.getScrollArea(this);
        }
        else if(BlockDragManager.get().isDragging() && this.getParent() == BlockDragManager.get().getGlassPane())
        {
            BlockDragManager.BlockGlassPane pane = BlockDragManager.get().getGlassPane();

            if(pane.getClip() == null)
            {
                return null;
            }

            return SwingUtilities.convertRectangle(pane, pane.getClip(), this);
        }

        return null;
    }

    // Label painted without anti-aliasing
    private final static class AALabel extends JLabel
    {
        public AALabel(String s)
        {
            super(s);
        }

        public void paintComponent(Graphics g)
        {
            Graphics2D g2d = (Graphics2D) g;

            // Hints are set in paint as well as paintComponent, so the border and children painted
            // through paint are also drawn without anti-aliasing.
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

            super.paintComponent(g2d);
        }

        @Override
        public void paint(Graphics g)
        {
            Graphics2D g2d = (Graphics2D) g;

            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

            super.paint(g2d);
        }
    }

    /**
     * Inner class, so it paints with the outer block's theme and visual state.
     */
    public final class Brace extends JPanel
    {
        /**
         * Minimum brace height, also enforced by resetBraceHeight.
         */
        private final static int DEFAULT_HEIGHT = 21;
        public final static int BRACE_WIDTH = 13;

        public Brace()
        {
            setOpaque(false);
            setPreferredSize(new Dimension(BRACE_WIDTH, DEFAULT_HEIGHT));
        }

        @Override
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);

            Graphics2D g2 = (Graphics2D) g;
            Composite composite = g2.getComposite();

            // A brace has no children, so the overlay pass runs right after the normal pass here.
            prepareGraphics(g);

            Color overlay = (Color) g2.getRenderingHint(OVERLAY_COLOR);

            switchThemeForWrapper();
            paintBlock(g, null);

            if(overlay != null)
            {
                paintBlock(g, overlay);
            }

            g2.setComposite(composite);
            g2.setRenderingHint(OVERLAY_COLOR, null);
        }

        //one of the three paint block methods that deal with overlays
        public void paintBlock(Graphics g, Color override)
        {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

            int dx, dy, x, y, h;
            dx = this.getSize().width - this.getPreferredSize().width;
            dy = this.getSize().height - this.getPreferredSize().height;

            Rectangle rect = new Rectangle(dx / 2, dy / 2, this.getPreferredSize().width, this.getPreferredSize().height);
            x = rect.x;
            y = rect.y;
            h = rect.height;

            h--;

            //fill main color
            g.setColor(theme.main);

            if(override != null)
            {
                g.setColor(override);
            }

            // A 2 px light strip on the left, 8 px of main colour and a shadow line on the right,
            // with small corner pixels at top and bottom.
            g.fillRect(x + 2, y, 8, h);
            g.fillRect(x + 10, y, 1, 1);
            g.fillRect(x + 10, y + h - 2, 1, 2);
            g.fillRect(x + 11, y + h - 1, 1, 1);

            //border color 2 - left
            g.setColor(theme.light2);

            if(override != null)
            {
                g.setColor(override);
            }

            g.fillRect(x, y, 2, h);

            //border color - right
            g.setColor(theme.shadow);

            if(override != null)
            {
                g.setColor(override);
            }

            g.fillRect(x + 10, y + 1, 1, h - 3);
            g.fillRect(x + 11, y, 1, 1);
        }
    }

    public final class BottomCap extends JPanel
    {
        private ImageIcon icon;

        /**
         * Loop wrappers load the repeat icon; other caps have none.
         */
        public BottomCap(boolean hasIcon)
        {
            if(hasIcon)
            {
                icon = Loader.loadIcon("res/designer/repeat.png");
            }

            // Starts 80 px wide; syncChildren later resizes it to the head's width at
            // SHORT_HEIGHT.
            setPreferredSize(new Dimension(80, SHORT_HEIGHT));
            setOpaque(false);
        }

        @Override
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);

            Graphics2D g2 = (Graphics2D) g;
            Composite composite = g2.getComposite();

            prepareGraphics(g);

            Color overlay = (Color) g2.getRenderingHint(Block.OVERLAY_COLOR);

            // Same two-pass painting as Brace, using the outer block's theme and state.
            switchThemeForWrapper();
            paintBlock(g, null);

            if(overlay != null)
            {
                paintBlock(g, overlay);
            }

            g2.setComposite(composite);
            g2.setRenderingHint(Block.OVERLAY_COLOR, null);
        }

        //one of the three paint block methods that deal with overlays
        public void paintBlock(Graphics g, Color override)
        {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

            int dx, dy, x, y, w, h;
            dx = this.getSize().width - this.getPreferredSize().width;
            dy = this.getSize().height - this.getPreferredSize().height;

            Rectangle rect = new Rectangle(dx / 2, dy / 2, this.getPreferredSize().width, this.getPreferredSize().height);
            x = rect.x;
            y = rect.y;
            w = rect.width;
            h = rect.height;

            w--;
            h--;

            //fill main color
            g.setColor(theme.main);

            if(override != null)
            {
                g.setColor(override);
            }

            // The main colour fills the cap, with a 10 px piece at the top left beside the brace.
            g.fillRect(x + 2, y, 10, 2);
            g.fillRect(x + 2, y + 2, w - 3, h - 3);

            g.drawLine(x + w - 1, y + 2, x + w - 1, y + h - 3);
            g.drawLine(x + 1, y + h - 1, x + w - 3, y + h - 1);

            //border color 1 - top
            g.setColor(theme.light1);

            if(override != null)
            {
                g.setColor(override);
            }

            g.drawLine(x + 12, y, x + w - 3, y);

            //border color 2 - top
            g.setColor(theme.light2);

            if(override != null)
            {
                g.setColor(override);
            }

            g.drawLine(x + 12, y + 1, x + w - 2, y + 1);
            g.fillRect(x, y, 2, h - 1);

            //border color - bottom
            g.setColor(theme.shadow);

            if(override != null)
            {
                g.setColor(override);
            }

            g.drawLine(x + w, y + 3, x + w, y + h - 3);
            g.drawLine(x + w - 2, y + h - 1, x + w - 1, y + h - 2);

            // Events end with a flat edge; other wrappers draw the notch below, clipped to the
            // edit area's scroll area unless noClip is set or there is no edit area, then restore
            // the clip.
            if(isEvent())
            {
                g.drawLine(x + 2, y + h, x + w - 3, y + h);
            }
            else
            {
                g.drawLine(x + 2, y + h, x + 10, y + h);
                g.drawLine(x + 25, y + h, x + w - 3, y + h);

                Rectangle r = g.getClipBounds();
                if(editor != null && !noClip)
                {
                    g.setClip(editor.getScrollArea(this));
                }
                else
                {
                    g.setClip(null);
                }

                g.fillRect(x + 11, y + h + 1, 1, 2);
                g.fillRect(x + 12, y + h + 3, 1, 1);
                g.fillRect(x + 13, y + h + 4, 10, 1);
                g.fillRect(x + 23, y + h + 3, 1, 1);
                g.fillRect(x + 24, y + h + 1, 1, 2);

                g.setColor(theme.main);

                if(override != null)
                {
                    g.setColor(override);
                }

                g.fillRect(x + 11, y + h    , 14, 1);
                g.fillRect(x + 12, y + h + 1, 12, 2);
                g.fillRect(x + 13, y + h + 3, 10, 1);

                g.setClip(r);
            }

            if(icon != null)
            {
                // The icon is drawn 12 px in from the right edge and 1 px from the top.
                g.drawImage(icon.getImage(), x + w - 12, 1, null);
            }
        }
    }
}
