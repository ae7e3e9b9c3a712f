/*
 * Provides the editable value slot inside a snippet-designer block. It is a transparent text field
 * that draws its own rounded or boolean-shaped frame, checks its text against its attribute type,
 * and resizes itself and its block to fit the text. Each text change becomes a mergeable undo
 * edit. A press on the dropdown arrow records the current area, block and field in static fields
 * and builds a popup of blocks whose return type fits the field. Per-type submenus are cached
 * after the first build, and only the variable and favourite lists are refilled later. Choosing an
 * entry in that popup adds the chosen block into this field.
 */
package callera.sw.editors.snippet.designer.block;

import com.jidesoft.swing.OverlayableUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

import misc.gfx.GraphicsUtilities;

import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.app.issues.Issue;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.BlockPicker;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.Definitions;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.editors.snippet.designer.MenuPanelFactory;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.editors.snippet.designer.errors.DuplicateIdentifierError;
import callera.sw.editors.snippet.designer.palette.FavoriteManager;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Loader;
import callera.sw.util.Util;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.GradientPanel;
import callera.sw.util.comp.SwingUtilities4;
import callera.sw.util.comp.menus.DelayedMenu;
import callera.sw.util.comp.menus.DelayedMenuItem;
import callera.sw.util.comp.menus.DelayedMenuItemUI;
import callera.sw.util.comp.menus.DelayedPopupMenu;
import callera.sw.util.comp.menus.FilterableMenu;
import callera.sw.util.comp.menus.Gradient;
import callera.sw.util.gfx.ImageUtil;

public class PlainField extends JTextField implements FocusListener, MouseListener, MouseMotionListener, DocumentListener 
{	
	/**
	 * One shared language pack for every field; all menu titles and tooltips are looked up in it
	 * by key.
	 */
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Cached submenus, one array per value type. Each build*Menu method fills its array once, at
	 * fixed slot positions, and on later openings adds the same menu objects to the new popup
	 * again.
	 */
	private DelayedMenu[] numberMenu;
	private DelayedMenu[] textMenu;
	private DelayedMenu[] booleanMenu;
	private DelayedMenu[] listMenu;
	private DelayedMenu[] mapMenu;
    private DelayedMenu[] imageMenu;
    private DelayedMenu[] imageInstanceMenu;
    private DelayedMenu[] animationMenu;
    private DelayedMenu[] effectsMenu;
    private DelayedMenu[] shadersMenu;
    private DelayedMenu[] collisionShapeMenu;
	
	/**
	 * Each flag is true until its menu array has been built once. From then on the build method
	 * only refreshes the variable and favourite submenus. Nothing in the class ever sets a flag
	 * back to true.
	 */
	private boolean rebuildNumberMenu = true;
	private boolean rebuildTextMenu = true;
	private boolean rebuildBooleanMenu = true;
	private boolean rebuildListMenu = true;
	private boolean rebuildMapMenu = true;
    private boolean rebuildImageMenu = true;
    private boolean rebuildImageInstanceMenu = true;
    private boolean rebuildAnimationMenu = true;
    private boolean rebuildEffectsMenu = true;
    private boolean rebuildShadersMenu = true;
    private boolean rebuildCollisionShapeMenu = true;
	
	/**
	 * Targets of the most recent dropdown press. They are static because MenuPanel is a static
	 * nested class, and its press handler needs to know which area, block and field receive the
	 * chosen block. All fields share them, so only the last press counts.
	 */
	private static EditArea currArea = null;
	private static Block currBlock = null;
    private static BlockField currField = null;
	
	/**
	 * Fixed field height in pixels. It is used for the preferred size, and paintNormal uses it to
	 * centre the rounded frame.
	 */
	public static final int HEIGHT = 14;
	private static final int ARC_SIZE = 6;
	private static final int X_DRAW_OFFSET = 4;
	/**
	 * Width rules. A boolean field is fixed at 25. Any other field gets the larger of
	 * MIN_TOTAL_WIDTH and the text width plus padding. Example: with a dropdown, the starting
	 * width is max(18, 3 + 10 + 10) = 23; without one it is max(18, 3 + 10) = 18.
	 */
	private static final int BOOLEAN_BASE_WIDTH = 25;
	private static final int BASE_PADDING = 10;
	private static final int ARROW_PADDING = 10;
	private static final int MIN_CHARS_WIDTH = 3;
    private static final int MIN_TOTAL_WIDTH = 18;
	/**
	 * Font, colours and the warning overlay are static, so every field shares one instance of
	 * each.
	 */
	private static final Font FONT = SW.get().getFonts().getBlockFieldFont();
	private static final Color FONT_COLOR = new Color(50, 50, 50);
	private static final Color INNER_SHADOW_COLOR = new Color(128, 128, 128);
	
	/**
	 * The error overlay is converted to a display-compatible image once, so repeated drawImage
	 * calls in the paint methods can draw it directly.
	 */
	private static final Image WARNING_ICON = GraphicsUtilities.toCompatibleImage(ImageUtil.getBufferedImage(((ImageIcon) OverlayableUtils.getPredefinedOverlayIcon("icons/overlay_error.png")).getImage()));
	
	/**
	 * Orders block tags by their definitions' display text, lower-cased with English rules. A
	 * TreeSet built on this comparator treats two tags whose texts differ only in case as equal,
	 * so it keeps only one of them.
	 */
	public static final Comparator<String> blockSorter = new Comparator<String>() 
	{
        @Override
        public int compare(String o1, String o2) 
        {    
            String s1 = Definitions.get().get(o1).parseForText();
            String s2 = Definitions.get().get(o2).parseForText();
            
            return s1.toLowerCase(Locale.ENGLISH).compareTo(s2.toLowerCase(Locale.ENGLISH));
        }    
	};
	
	/**
	 * May be null, for example for a field whose block is not placed in an editing area. In that
	 * case no dropdown is drawn and drags are forwarded to the parent block instead. setEditArea
	 * can supply the area later.
	 */
	private EditArea editArea;
		
	/**
	 * Selects the validation rule in verifyText, the painting shape, and which popup menu
	 * mousePressed builds.
	 */
	private final AttributeType type;
	private final Block parentBlock;
	/**
	 * Set by verify(). While true, the frame is drawn red and the warning icon is painted.
	 */
	private boolean error = false;
	private boolean isCustomEvent = false;
	
	/**
	 * Applied in paintComponent when the parent block is commented out, so the field is drawn at
	 * one-third opacity.
	 */
	private static final AlphaComposite ALPHA = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.33f);
    private final BlockField parentField;
    
    /**
     * True while the pointer is over the arrow zone, or anywhere over a boolean field. While true,
     * the arrow is painted black.
     */
    private boolean rollover = false;
    /**
     * hasDropdown is false only for custom-code and code-short blocks. drawsDropdown also requires
     * an edit area, and setEditArea can turn it on later.
     */
    private boolean hasDropdown = true;
    private boolean drawsDropdown = true;

    /*
     * ID is the position of this field in the block
     */
    public PlainField(EditArea editArea, Block parent, AttributeType type, BlockField parentField, int ID)
    {
        // Every parameter is stored before anything else, because the width rule and the document
        // choice below depend on the parent definition and the type.
        this.parentField = parentField;
        this.editArea = editArea;
        parentBlock = parent;
        this.type = type;
        
        // Blocks that hold raw code never offer the block picker, so their fields neither reserve
        // arrow space nor react to presses.
        if(parent.getDefinition().tag.equals("custom-code") 
        || parent.getDefinition().tag.equals("code-short"))
        {
            hasDropdown = false;
        }
        
        if(editArea == null || !hasDropdown)
        {
            drawsDropdown = false;
        }
        
        // A boolean field cannot be typed into; its value only changes through setText, for
        // example from the picker.
        if(type == AttributeType.BOOLEAN)
        {
            setEditable(false);
            setEnabled(false);
        }
        
        // In these blocks, the field at the given position holds an event or message name, which
        // must not contain typed spaces. Example: for a "say" block, only the field with ID 2 gets
        // the trimming document. For "shout", "scene-say" and "sceneshout" it is ID 1, and for the
        // other listed tags it is ID 0.
        switch(parent.getDefinition().tag)
        {
            case "scene-shout":
            case "say-this":
            case "event-custom":
            case "receive-message":
                
                if(ID == 0)
                {
                    // The document is swapped before any listener is attached further down. That
                    // way both document listeners end up on the document the field actually uses.
                    setDocument(new NoWhitespace());
                }
                
                break;
                
            case "shout":
            case "scene-say":
            case "sceneshout":

                if(ID == 1)
                {
                    setDocument(new NoWhitespace());
                }
                
                break;
                
            case "say":
                
                if(ID == 2)
                {
                    setDocument(new NoWhitespace());
                }
                
                break;
        }
        
        isCustomEvent = parent.getDefinition().tag.equals("event-custom");
        // The field is fully transparent and borderless because paintComponent draws its own frame
        // before the text.
        setBackground(new Color(0, 0, 0, 0));
        setOpaque(false);
        setBorder(null);
        setFont(FONT);
        setForeground(FONT_COLOR);
        setDisabledTextColor(FONT_COLOR);
        
        // Initial width before any text is known. setText and setEditArea later recompute it
        // through updateDimensions.
        int width = type == AttributeType.BOOLEAN ? BOOLEAN_BASE_WIDTH : Math.max(MIN_TOTAL_WIDTH, MIN_CHARS_WIDTH + BASE_PADDING + (hasDropdown ? ARROW_PADDING : 0));
        setDimensions(width, HEIGHT);
        
        // This field's own listener handles undo recording and resizing. The second, anonymous
        // listener below handles validation.
        getDocument().addDocumentListener(this);
        addMouseListener(this);
        addMouseMotionListener(this);
        
        // Rechecks validity after every insert or removal so the red frame appears or disappears
        // while typing. undo and redo leave this listener attached, so restored text is checked
        // too.
        getDocument().addDocumentListener(new DocumentListener() 
        {
            @Override
            public void changedUpdate(DocumentEvent e) {}

            @Override
            public void insertUpdate(DocumentEvent e) 
            {
                verify();
                repaint();
            }

            @Override
            public void removeUpdate(DocumentEvent e) 
            {
                verify();
                repaint();
            }
            
        });
        
        addFocusListener(this);
        setAutoscrolls(false);
        
        // On Windows, triple-clicking normally triggers the caret's select-line action. It is
        // remapped to select-all here, so a triple click selects the whole value.
        if(Util.isWindows())
        {
            Action selectAllAction = getActionMap().get("select-all");
            getActionMap().put("select-line", selectAllAction);
        }
    }
    
    /**
     * Section title panel, 19 pixels high, placed inside the tag arrays that are passed to
     * buildMenu.
     */
    private GradientPanel createHeader(String title) 
    {
        return new GradientPanel(title, Theme.BUTTON_BAR_START, Theme.BUTTON_BAR_END, Theme.BORDER_COLOR, 19);
    }

    /**
     * Top-level type submenu used by the OBJECT popup. It has a full one-pixel outline plus 3
     * pixels of bottom padding, matching the popup itself.
     */
    private DelayedMenu createMenu(String title)
    {
        DelayedMenu menu = new DelayedMenu(title);
        menu.setPopupBorder(new CompoundBorder(new MatteBorder(1, 1, 1, 1, Theme.BORDER_COLOR), new EmptyBorder(0, 0, 3, 0)));
        return menu;
    }

    /**
     * Category submenu with an icon. Its popup border omits the top line.
     */
    private DelayedMenu createMenu(String title, String icon)
    {
        DelayedMenu menu = new DelayedMenu(title);
        menu.setIcon(Loader.loadIcon(icon));
        menu.setPopupBorder(new MatteBorder(0, 1, 1, 1, Theme.BORDER_COLOR));
        return menu;
    }

    /**
     * Searchable submenu used for the attribute-name and behaviour-name lists in the text menu.
     */
    private <E> FilterableMenu.DelayedFilterableMenu<E> createFilterableMenu(String title, String icon)
    {
        FilterableMenu.DelayedFilterableMenu<E> menu = new FilterableMenu.DelayedFilterableMenu<E>(title);
        menu.setIcon(Loader.loadIcon(icon));
        return menu;
    }
    
    /**
     * Supplying an area after construction turns the dropdown on and widens non-boolean fields to
     * make room for the arrow, because boolean fields have a fixed width. Passing null later does
     * not turn the dropdown off again.
     */
    public void setEditArea(EditArea editArea)
    {
        this.editArea = editArea;
        
        if(editArea != null && hasDropdown && !drawsDropdown)
        {
            drawsDropdown = true;
            
            if(type != AttributeType.BOOLEAN)
            {
                updateDimensions();
            }
        }
    }
    
    /**
     * Trims each inserted chunk, not the whole text. Typing "a b" one key at a time drops the
     * space, because a lone space trims to an empty string. Pasting "a b" keeps the inner space.
     * An empty insert produces no document event.
     */
    private static final class NoWhitespace extends PlainDocument {

        @Override
        public void insertString(int offs, String text, AttributeSet attributes) throws BadLocationException 
        {
            if (text == null) 
            {
                return;
            }
            
            text = text.trim();
            super.insertString(offs, text, attributes);
        }
    }
    
	/**
	 * Stores the result in the error flag, which the paint methods read, and also returns it.
	 */
	public boolean verify()
	{
		error = !verifyText(getText());
		return !error;
	}

	/**
	 * Empty text fails for every type except TEXT. NUMBER and INT values are then checked by
	 * VerificationHelper. A custom-event name fails only if a duplicate-identifier issue exists
	 * for it. Any other non-empty value passes.
	 */
	public boolean verifyText(String text)
	{
		if(type != AttributeType.TEXT && VerificationHelper.isNullOrEmpty(text))
		{
			return false;
		}
		
		if(type == AttributeType.NUMBER)
		{
			return VerificationHelper.isCleanNumber(text);
		}
		
		else if(type == AttributeType.INT)
		{
			return VerificationHelper.isInteger(text);
		}
		
		else if(isCustomEvent)
		{
            // Without a parent designer, or while this area is not yet registered under its event
            // ID, there are no identifiers to compare, so the name is accepted.
            if(editArea == null || editArea.getParentPanel() == null)
            {
                return true;
            }
                    
            if(!editArea.getParentPanel().getEditAreas().containsKey(editArea.getEventID()))
            {
                return true;
            }
            
            // Identifiers are recomputed first, so the issue list below reflects the current names
            // of all events.
            editArea.getParentPanel().updateIdentifiers();
                    
			// Issues are stored per snippet under the "design" group. Example: a snippet with ID 7
			// and the name "jump" fails if an issue with ID "_customEvent_jump" exists in the
			// "snippet-7" group.
			String snipID = "snippet-" + editArea.getSnippet().getID();
            
            for (Issue issue : Game.getGame().getIssues().get(snipID, "design").list())
            {
                if(issue instanceof DuplicateIdentifierError && 
                   ((DuplicateIdentifierError) issue).ID.equals("_customEvent_" + text))
                {
                    return false;
                }
            }
		}
		
		return true;
	}
	
	/**
	 * Captures the baseline text on the first focus only. After that, the document listeners keep
	 * oldText up to date.
	 */
	@Override
	public void focusGained(FocusEvent e) 
	{
        if(oldText == null)
        {   
            oldText = getText();
        }
	}	
	
	/**
	 * Re-validates when editing ends, which also covers text that was changed without a document
	 * event.
	 */
	@Override
	public void focusLost(FocusEvent e) 
	{		
		verify();
	}	
	
	/**
	 * The original composite is saved and restored at the end, so the reduced alpha for commented
	 * blocks does not leak into later painting.
	 */
	@Override
	public void paintComponent(Graphics g) 
	{
        Graphics2D g2 = (Graphics2D) g;
		Composite composite = g2.getComposite();
        
		if(parentBlock.isCommented())
		{
			g2.setComposite(ALPHA);
		}
		
        if(type == AttributeType.BOOLEAN)
        {
            paintBool(g2);
            
            if(drawsDropdown)
            {
                // The boolean shape is drawn white with a 1-pixel extra inset so it sits inside
                // the pill. Text fields use a gray arrow at the normal position.
                paintDropdown(g2, Color.WHITE, 1);
            }
        }
        
        else
        {	
            paintNormal(g2);
            
            if(drawsDropdown)
            {
                paintDropdown(g2, Color.GRAY, 0);
            }
        }

		g2.setComposite(composite);
	}

    /**
     * Draws a downward triangle 6 pixels wide and 4 high. Example: for a field 23 wide and 14
     * high, with no inset, the points are (13,6), (19,6) and (16,10).
     */
    private void paintDropdown(Graphics2D g, Color color, int extraPadding)
    {
        if(rollover)
        {
            g.setColor(Color.BLACK);
        }
        
        else
        {
            g.setColor(color);
        }
        
        Polygon p = new Polygon();
        
        // The arrow's left edge sits ARROW_PADDING pixels from the right edge, which is the same
        // zone that mouseMoved and mousePressed test against.
        int x = getWidth() - ARROW_PADDING - extraPadding;
        int y = getHeight() / 2 - 1 - extraPadding;
        
        p.addPoint(x, y);
        p.addPoint(x + 6, y);
        p.addPoint(x + 3, y + 4);
        
        // Antialiasing is switched off again after the fill, so later text and line painting is
        // not smoothed.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.fillPolygon(p);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    }

	/**
	 * Custom paint routine. Frames the field with the rounded outline, paints the
	 * white inside, and then paints the text on the transparent background.
	 */
	private void paintNormal(Graphics2D g)
	{	
		// Geometry uses the preferred width, not the actual width, so the frame matches the size
		// computed in updateDimensions.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Centres the 14-pixel frame vertically: for a height of 14 the top is 14/2 - 7 = 0.
		Rectangle rect = new Rectangle(0, getSize().height / 2 - 7, getPreferredSize().width, HEIGHT);
		
		int x = rect.x;
		int y = rect.y;
		int w = rect.width;
		int h = HEIGHT;
			
		// Shrinks the width by one so the rightmost column of the rounded shape is not cut off.
		w--;
		
        if(error)
        {
            g.setColor(Color.RED);
        }
        
        else
        {
            g.setColor(INNER_SHADOW_COLOR);
        }

         
        Rectangle originalClip = g.getClipBounds();
        // The outer fill is clipped to the upper h - 3 rows. After the white inset is painted over
        // it, only a thin gray or red rim remains on the top and sides, which reads as an inner
        // shadow.
        g.clipRect(0, 0, w, h - 3);
        
        g.fillRoundRect(x, y, w, h, ARC_SIZE, ARC_SIZE);
        g.setClip(originalClip);
        
        int border = 1;
        
        g.setColor(Color.WHITE);
        // White interior, inset by one pixel on each side.
        g.fillRoundRect(x + border, y + border, w - border * 2, h - border * 2, ARC_SIZE, ARC_SIZE);
        g.setClip(originalClip);

        //Offset the text from the left edge
        g.translate(X_DRAW_OFFSET, 0);
        // The text is drawn 4 pixels to the right of the frame's edge, so it does not touch the
        // rounded corner.
        g.setColor(getBackground());

        // Text is painted without antialiasing, in the field's dark font colour.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        
        //do the normal paint
        super.paintComponent(g);
        // Undoes the text offset so that the warning icon below is positioned in the field's own
        // coordinates.
        g.translate(-X_DRAW_OFFSET, 0);
        
        if(error)
        {
            //Warning icon possible overflow over block, makes for weird implications
            Rectangle clip = parentBlock.getClip();

            if(clip == null)
            {
                g.setClip(null);
            }
            
            else
            {
                g.setClip(SwingUtilities.convertRectangle(parentBlock, clip, this));
            }
            
            // Places the icon so it overlaps the top-right corner of the frame, starting 6 pixels
            // left of the trimmed right edge.
            g.drawImage(WARNING_ICON, w - 6, -2, null);
            g.setClip(originalClip);
        }
        
	}
	
	/**
	 * Draws a 25-pixel hexagonal pill in the parent block's theme colours. It has darker top-left
	 * edges, light bottom-right edges and a shadow-coloured body.
	 */
	private void paintBool(Graphics2D g)
	{	
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		
		// Centres the pill when the field is given more space than it asked for. Example: a size
		// of 29x14 with a preferred size of 25x14 gives x = 2 and y = 0.
		int dx = getSize().width - getPreferredSize().width;
		int dy = getSize().height - getPreferredSize().height;
		
		Rectangle rect = new Rectangle(dx / 2, dy / 2, getPreferredSize().width, getPreferredSize().height);
		
		int x = rect.x;
		int y = rect.y;
		int w = rect.width;

		w--;
		// Shifts the drawing down one pixel, so the light lower edges at y + 12 stay inside the
		// 14-pixel height.
		y++;
		
		// Upper-left bevel lines are drawn in a darker shade of the theme's shadow colour.
		g.setColor(parentBlock.getTheme().shadow.darker());
		g.drawLine(x + 1, y + 5, x + 6, y);
		g.drawLine(x + 2, y + 5, x + 7, y);
		g.drawLine(x + 6, y, x + 18, y);
		g.drawLine(x + 6, y + 1, x + 18, y + 1);
		g.drawLine(x + 19, y + 1, x + 23, y + 5);
		
		// Lower-right bevel lines are drawn in the theme's light colour.
		g.setColor(parentBlock.getTheme().light1);
		g.drawLine(x + 0, y + 6, x + 5, y + 11);
		g.drawLine(x + 6, y + 11, x + 18, y + 11);
		g.drawLine(x + 6, y + 12, x + 18, y + 12);
		g.drawLine(x + 18, y + 11, x + 23, y + 6);
		g.drawLine(x + 19, y + 11, x + 24, y + 6);
		
		// The pill body is built from columns that grow toward the middle, then a 13-pixel-wide
		// centre block, then columns that shrink toward the right tip.
		g.setColor(parentBlock.getTheme().shadow);
		g.fillRect(x + 1, y + 6, 1, 1);
		g.fillRect(x + 2, y + 6, 1, 2);
		g.fillRect(x + 3, y + 5, 1, 4);
		g.fillRect(x + 4, y + 4, 1, 6);		
		g.fillRect(x + 5, y + 3, 1, 8);

		g.fillRect(x + 6, y + 2, 13, 9);
		
		g.fillRect(x + 19, y + 2, 1, 8);
		g.fillRect(x + 20, y + 3, 1, 6);
		g.fillRect(x + 21, y + 4, 1, 4);
		g.fillRect(x + 22, y + 5, 1, 2);
        
        if(error)
        {
            // Same widened clip as in paintNormal, so the warning icon can overlap the pill's
            // edge.
            Rectangle originalClip = g.getClipBounds();
            
            //Warning icon possible overflow over block, makes for weird implications
            Rectangle clip = parentBlock.getClip();

            if(clip == null)
            {
                g.setClip(null);
            }
            
            else
            {
                g.setClip(SwingUtilities.convertRectangle(parentBlock, clip, this));
            }
            
            g.drawImage(WARNING_ICON, w - 8, -2, null);
            g.setClip(originalClip);
        }
	}
	
    /**
     * Updates the cursor and arrow highlight only when a dropdown is shown. A boolean field is
     * clickable over its whole area. Other fields are clickable only in the last ARROW_PADDING
     * pixels; for example, in a field 23 wide that means x > 13.
     */
    @Override
    public void mouseMoved(MouseEvent e) 
    {
        if(!drawsDropdown)
        {
            return;
        }
        
        if(type == AttributeType.BOOLEAN)
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            rollover = true;
            repaint();
        }
        
        else
        {
            if(e.getX() > getWidth() - ARROW_PADDING)
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                rollover = true;
                repaint();
            }

            else
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
                rollover = false;
                repaint();
            }
        }
    }

    /**
     * Without an edit area, a drag on the field is passed to the parent block in the block's
     * coordinates, so the whole block can be dragged as a copy.
     */
    @Override
    public void mouseDragged(MouseEvent e) 
    {
        if(editArea == null)
        {
            parentBlock.maybeBeginCopyDrag(SwingUtilities.convertMouseEvent(this, e, parentBlock));
        }
    }
    
    @Override
    public void mouseReleased(MouseEvent e) 
    {
    }
    
    /**
     * Nothing happens without a visible dropdown and an edit area. The static targets are set on
     * every qualifying press, before the menu is built, because the menu panels read them when an
     * entry is chosen.
     */
    @Override
    public void mousePressed(MouseEvent e) 
    {
        if(!drawsDropdown || editArea == null)
        {
            return;
        }
        
        currArea = this.editArea;
        currBlock = parentBlock;
        currField = parentField;
        
        // The menu opens on a right press, on the platform popup trigger, on a left press inside
        // the arrow zone, or on any press on a boolean field.
        boolean leftMouseTrigger = e.getButton() == MouseEvent.BUTTON1 && e.getX() > getWidth() - ARROW_PADDING;
        if(e.getButton() == MouseEvent.BUTTON3 || e.isPopupTrigger() || leftMouseTrigger || type == AttributeType.BOOLEAN)
        {
            DelayedPopupMenu popupMenu = new DelayedPopupMenu(60, 360, 20);
            popupMenu.setBorder(new CompoundBorder(new MatteBorder(1, 1, 1, 1, Theme.BORDER_COLOR), new EmptyBorder(0, 0, 3, 0)));

            // INT shares the number menu, so integer fields are offered the same number-returning
            // blocks.
            if(type == AttributeType.NUMBER || type == AttributeType.INT)
            {
                buildNumberMenu(popupMenu, null);
            }
            
            else if(type == AttributeType.TEXT)
            {
                buildTextMenu(popupMenu, null);
            }
            
            else if(type == AttributeType.BOOLEAN)
            {
                buildBooleanMenu(popupMenu, null);
            }

            else if(type == AttributeType.LIST)
            {
                buildListMenu(popupMenu, null);
            }

            else if(type == AttributeType.MAP)
            {
                buildMapMenu(popupMenu, null);
            }

            else if(type == AttributeType.IMAGE)
            {
                buildImageMenu(popupMenu, null);
            }

            else if(type == AttributeType.IMAGE_INSTANCE)
            {
               buildImageInstanceMenu(popupMenu, null);
            }

            else if(type == AttributeType.ANIMATION)
            {
               buildAnimationMenu(popupMenu, null);
            }

            else if(type == AttributeType.FILTER)
            {
               buildEffectMenu(popupMenu, null);
            }

            else if(type == AttributeType.SHADER)
            {
               buildShaderMenu(popupMenu, null);
            }

            else if(type == AttributeType.COLLISION_SHAPE)
            {
               buildCollisionShapeMenu(popupMenu, null);
            }

            else if(type == AttributeType.OBJECT)
            {
                popupMenu.setBorder(new CompoundBorder(new MatteBorder(1, 1, 1, 1, Theme.BORDER_COLOR), new EmptyBorder(3, 0, 3, 0)));
                DelayedMenu number = createMenu(lang.get("cat.variables.type.number"));
                DelayedMenu text = createMenu(lang.get("cat.variables.type.text"));
                DelayedMenu bool = createMenu(lang.get("cat.variables.type.boolean"));
                DelayedMenu list = createMenu(lang.get("cat.variables.type.list"));
                DelayedMenu map = createMenu(lang.get("cat.variables.type.map"));
                DelayedMenu image1 = createMenu(lang.get("cat.variables.type.image"));
                DelayedMenu image2 = createMenu(lang.get("cat.variables.type.image_instance"));
                DelayedMenu anim = createMenu(lang.get("cat.variables.type.animation"));
                DelayedMenu fx = createMenu(lang.get("cat.graphics.filter"));
                DelayedMenu other = createMenu(lang.get("globals.other"));
                
                popupMenu.add(number);
                popupMenu.add(text);
                popupMenu.add(bool);
                popupMenu.addSeparator();
                popupMenu.add(list);
                popupMenu.add(map);
                popupMenu.addSeparator();
                popupMenu.add(image1);
                popupMenu.add(image2);
                popupMenu.addSeparator();
                popupMenu.add(anim);
                popupMenu.add(fx);
                popupMenu.addSeparator();
                popupMenu.add(other);

                buildNumberMenu(popupMenu, number);
                buildTextMenu(popupMenu, text);
                buildBooleanMenu(popupMenu, bool);
                buildListMenu(popupMenu, list);
                buildMapMenu(popupMenu, map);
                buildImageMenu(popupMenu, image1);
                buildImageInstanceMenu(popupMenu, image2);
                buildAnimationMenu(popupMenu, anim);
                buildEffectMenu(popupMenu, fx);
                
                // Mixes header panels, block tags, null and glue entries. BlockPicker.populateMenu
                // turns these into the grid of the "other" submenu.
                Object[] tags =
                {
                    createHeader(lang.get("cat.variables.get")), "get-attribute", null,
                    "scene-get-attribute", Box.createGlue(), createHeader(lang.get("cat.scene.objs.get")), "getatype",
                    "getgroup", Box.createGlue(), createHeader(lang.get("globals.other")), "get-item", "region",
                    "actor-get-prop", "scenebyname", "code-short", "null", null
                };

                buildMenu(popupMenu, other, tags);
            }
            
            // Forces a heavyweight popup window, so the menu can extend past the bounds of the
            // designer window.
            popupMenu.setLightWeightPopupEnabled(false);
            // The menu is shown first so it has a real size. getIdealPopupLocation returns a point
            // in field coordinates, which is converted to screen coordinates for setLocation.
            popupMenu.show(this, e.getX(), e.getY());
            
            // Snap the popup menu back into view, if we can.
            Point p = SwingUtilities4.getIdealPopupLocation(this, e.getX(), e.getY(), popupMenu);
            SwingUtilities.convertPointToScreen(p, this);
            popupMenu.setLocation(p);
            // Consuming the press stops the text field from also handling it, for example by
            // moving the caret.
            e.consume();
        }
    }
    
    /**
     * The first call creates twelve category menus, lays them out, and fills them with tags, using
     * two columns. Later calls reuse the cached menus. On those calls only the variable,
     * game-variable and favourite submenus are refilled, with refresh set to true, because those
     * lists change as variables and favourites change.
     */
    private void buildNumberMenu(DelayedPopupMenu popupMenu, DelayedMenu submenu)
    {
        // Target container for the menus: the popup itself, or the OBJECT popup's submenu when one
        // is given.
        JComponent m = popupMenu;

        if (submenu != null) {
            m = submenu;
        }

        if (!rebuildNumberMenu) {

            // Slots 5, 6 and 11 are the local-variable, game-variable and favourite menus. Their
            // contents are rebuilt before the cached menus are added again.
            generateAttAndGameAttMenus(popupMenu, numberMenu[5], numberMenu[6], AttributeType.NUMBER, true);
            generateFavoritesMenu(popupMenu, numberMenu[11], AttributeType.NUMBER, true);

            // A fresh title item is made on every opening because the popup that held the previous
            // one is discarded.
            HeaderMenuItem title = new HeaderMenuItem(lang.get("cat.variables.type.number"));

            if (submenu != null) {
                submenu.add(title);
                submenu.addSpacing(2);
                submenu.add(numberMenu[0]);
                submenu.add(numberMenu[1]);
                submenu.addSeparator();
                submenu.add(numberMenu[2]);
                submenu.addSeparator();
                submenu.add(numberMenu[3]);
                submenu.add(numberMenu[4]);
                submenu.addSeparator();
                submenu.add(numberMenu[5]);
                submenu.add(numberMenu[6]);
                submenu.addSeparator();
                submenu.add(numberMenu[7]);
                submenu.add(numberMenu[8]);
                submenu.addSeparator();
                submenu.add(numberMenu[9]);
                submenu.add(numberMenu[10]);
                submenu.addSeparator();
                submenu.add(numberMenu[11]);
            } else {
                popupMenu.add(title);
                popupMenu.addSpacing(2);
                popupMenu.add(numberMenu[0]);
                popupMenu.add(numberMenu[1]);
                popupMenu.addSeparator();
                popupMenu.add(numberMenu[2]);
                popupMenu.addSeparator();
                popupMenu.add(numberMenu[3]);
                popupMenu.add(numberMenu[4]);
                popupMenu.addSeparator();
                popupMenu.add(numberMenu[5]);
                popupMenu.add(numberMenu[6]);
                popupMenu.addSeparator();
                popupMenu.add(numberMenu[7]);
                popupMenu.add(numberMenu[8]);
                popupMenu.addSeparator();
                popupMenu.add(numberMenu[9]);
                popupMenu.add(numberMenu[10]);
                popupMenu.addSeparator();
                popupMenu.add(numberMenu[11]);
            }

            return;
        }

        // The flag is cleared before the menus are built, so a later call takes the cached path
        // even if this build added nothing to a category.
        rebuildNumberMenu = false;

        // Slot layout: 0 and 1 arithmetic, 2 controls, 3 actor, 4 scene, 5 local variables, 6 game
        // variables, 7 web, 8 mobile, 9 text, 10 other, 11 favourites. The cached path above
        // relies on these positions.
        numberMenu = new DelayedMenu[12];

        DelayedMenu math = createMenu(lang.get("cat.numbers.arith"), "res/snippet/events/attributes.png");
        DelayedMenu math2 = createMenu(lang.get("cat.numbers.arith2"), "res/snippet/events/attributes.png");
        DelayedMenu input = createMenu(lang.get("cat.controls"), "res/designer/mouse-select.png");
        DelayedMenu actor = createMenu(lang.get("cat.variables.type.actor"), "res/snippet/events/actor.png");
        DelayedMenu scene = createMenu(lang.get("cat.variables.type.scene"), "res/designer/scene.png");
        DelayedMenu atts = createMenu(lang.get("cat.variables"), "res/designer/vars.png");
        DelayedMenu gatts = createMenu(lang.get("cat.variables.game"), "res/snippet/events/att-bool.png");
        DelayedMenu web = createMenu(lang.get("globals.web"), "res/designer/web.png");
        DelayedMenu mobile = createMenu(lang.get("globals.mobile"), "res/designer/mobile.png");
        DelayedMenu text = createMenu(lang.get("cat.variables.type.text"), "res/designer/font.png");
        DelayedMenu misc = createMenu(lang.get("globals.other"), "res/designer/create.png");
        DelayedMenu favs = createMenu(lang.get("cat.fav"), "res/libraries/favorite.png");

        numberMenu[0] = math;
        numberMenu[1] = math2;
        numberMenu[2] = input;
        numberMenu[3] = actor;
        numberMenu[4] = scene;
        numberMenu[5] = atts;
        numberMenu[6] = gatts;
        numberMenu[7] = web;
        numberMenu[8] = mobile;
        numberMenu[9] = text;
        numberMenu[10] = misc;
        numberMenu[11] = favs;

        HeaderMenuItem title = new HeaderMenuItem(lang.get("cat.variables.type.number"));

        if (submenu != null) {
            submenu.add(title);
            submenu.addSpacing(2);
            submenu.add(math);
            submenu.add(math2);
            submenu.addSeparator();
            submenu.add(input);
            submenu.addSeparator();
            submenu.add(actor);
            submenu.add(scene);
            submenu.addSeparator();
            submenu.add(atts);
            submenu.add(gatts);
            submenu.addSeparator();
            submenu.add(web);
            submenu.add(mobile);
            submenu.addSeparator();
            submenu.add(text);
            submenu.add(misc);
            submenu.addSeparator();
            submenu.add(favs);
        } else {
            popupMenu.add(title);
            popupMenu.addSpacing(2);
            popupMenu.add(math);
            popupMenu.add(math2);
            popupMenu.addSeparator();
            popupMenu.add(input);
            popupMenu.addSeparator();
            popupMenu.add(actor);
            popupMenu.add(scene);
            popupMenu.addSeparator();
            popupMenu.add(atts);
            popupMenu.add(gatts);
            popupMenu.addSeparator();
            popupMenu.add(web);
            popupMenu.add(mobile);
            popupMenu.addSeparator();
            popupMenu.add(text);
            popupMenu.add(misc);
            popupMenu.addSeparator();
            popupMenu.add(favs);
        }

        Object[] tags =
        {
            createHeader(lang.get("cat.numbers.arith.arith")), "plus", "minus", "times", "div", "mod", "neg",
            createHeader(lang.get("cat.numbers.arith.oper")), "randint", "random", "roundnew", "abs", "minmax", null,
            Box.createGlue(), createHeader(lang.get("cat.numbers.expt.expt")), "sqrt", "pow"
        };

        // Category menus are filled once here, with the default of two columns, and are not
        // refreshed later.
        buildMenu(m, math, tags);

        tags = new Object[]
        {
            createHeader(lang.get("cat.numbers.trig.func")), "pi", "to-degreesradians", "trig-master",
            "atan2", Box.createGlue(), createHeader(lang.get("cat.numbers.expt.log")), "e", "lnexp",
            Box.createGlue(), createHeader(lang.get("globals.other")), "as-number", null
        };

        buildMenu(m, math2, tags);

        tags = new Object[]
        {
            createHeader(lang.get("cat.controls.mouse")), "mousexy", null, Box.createGlue(),
            createHeader(lang.get("cat.controls.mobile.accel")), "accelerometer", null
        };

        buildMenu(m, input, tags);

        tags = new Object[]
        {
            createHeader(lang.get("globals.basics")), "get-xy", "get-wh", "getdir", "getlayer", "zindex",
            "actorswithinlayer2", Box.createGlue(), createHeader(lang.get("cat.actor.move.speed")), "get-dxy",
            "getangvel", Box.createGlue(), createHeader(lang.get("cat.actor.draw.anim")), "get-frame",
            "get-num-frames", Box.createGlue(), createHeader(lang.get("cat.actor.props.props")),
            "get-fric-bounce", "get-opacity"
        };

        buildMenu(m, actor, tags);

        tags = new Object[]
        {
            createHeader(lang.get("globals.basics")), "screen-xy", "screen-wh", "scene-wh", "tile-wh",
            Box.createGlue(), createHeader(lang.get("cat.scene.region")), "get-region-pos",
            "get-region-size", Box.createGlue(), createHeader(lang.get("cat.scene.view.layers")),
            "numlayers", "get-layer-order", Box.createGlue(), createHeader(lang.get("cat.actor.move.phys")),
            "grav-xy", null
        };

        buildMenu(m, scene, tags);

        tags = new Object[]
        {
            createHeader(lang.get("globals.web")), "kong-userid", null
        };

        buildMenu(m, web, tags);

        tags = new Object[]
        {
            createHeader("iOS"), "iad-height", "iap-get-quantity"
        };

        buildMenu(m, mobile, tags);

        tags = new Object[]
        {
            createHeader(lang.get("globals.basics")), "str-length", null, Box.createGlue(),
            createHeader(lang.get("globals.size")), "get-font-width", "get-font-width2-new",
            "get-font-height", "get-font-height2-new"
        };

        buildMenu(m, text, tags);

        tags = new Object[]
        {
            createHeader(lang.get("cat.variables.type.list")), "length-list", "position-of-item", null,
            "get-position-channel", "get-length-channel", "get-length-sound", "text-to-sound",
            "image-get-props", "image-get-z", Box.createGlue(), createHeader(lang.get("cat.flow.adv.cons")),
            "engine-scale", "stepsize", null
        };

        buildMenu(m, misc, tags);

        // First fill of the variable and favourite submenus. refresh is false, so each gets a new
        // grid layout instead of reusing one.
        generateAttAndGameAttMenus(m, atts, gatts, AttributeType.NUMBER, false);
        generateFavoritesMenu(m, favs, AttributeType.NUMBER, false);
    }

    /**
     * Builds and caches the text menu in the same way as the number menu. The top-level popup also
     * gets an extra name picker for snippet blocks. This picker is rebuilt on every opening,
     * because the list of snippets and their variables can change.
     */
    private void buildTextMenu(DelayedPopupMenu popupMenu, DelayedMenu submenu)
    {
        JComponent m = popupMenu;

        if (submenu != null) {
            m = submenu;
        }

        if (!rebuildTextMenu) {

            generateAttAndGameAttMenus(popupMenu, textMenu[1], textMenu[2], AttributeType.TEXT, true);
            generateFavoritesMenu(popupMenu, textMenu[7], AttributeType.TEXT, true);

            HeaderMenuItem title = new HeaderMenuItem(lang.get("cat.variables.type.text"));

            if (submenu != null) {
                submenu.add(title);
                submenu.addSpacing(2);
                submenu.add(textMenu[0]);
                submenu.addSeparator();
                submenu.add(textMenu[1]);
                submenu.add(textMenu[2]);
                submenu.addSeparator();
                submenu.add(textMenu[3]);
                submenu.add(textMenu[4]);
                submenu.addSeparator();
                submenu.add(textMenu[7]);
            } else {
                popupMenu.add(title);
                popupMenu.addSpacing(2);
                popupMenu.add(textMenu[0]);
                popupMenu.addSeparator();
                popupMenu.add(textMenu[1]);
                popupMenu.add(textMenu[2]);
                popupMenu.addSeparator();
                popupMenu.add(textMenu[3]);
                popupMenu.add(textMenu[4]);

                // The name picker appears only in a stand-alone text popup, not inside the OBJECT
                // popup, and only for blocks in the snippet category.
                boolean isSnippetBlock = parentBlock.getDefinition().category == Definition.Category.SNIPPET;

                if (isSnippetBlock) {
                    boolean hasAtt = getAttributeNameField(parentBlock) != null;
                    boolean hasBhv = getBehaviorNameField(parentBlock) != null;

                    // A block with both a behaviour-name and an attribute-name field gets the
                    // two-level snippet→variable menu (slot 5). A block with only a behaviour-name
                    // field gets the flat snippet list (slot 6).
                    if (hasBhv && hasAtt) {
                        popupMenu.addSeparator();
                        // Slot 5 always holds the filterable menu created in the build path, so
                        // this cast matches the object that was stored there.
                        FilterableMenu.DelayedFilterableMenu<ISnippet> menu = (FilterableMenu.DelayedFilterableMenu<ISnippet>) textMenu[5];
                        popupMenu.add(menu);
                        generateAttNameMenus(menu);
                    } else if (hasBhv) {
                        popupMenu.addSeparator();
                        popupMenu.add(textMenu[6]);
                        generateBehaviorNameMenus(textMenu[6]);
                    }
                }

                popupMenu.addSeparator();
                popupMenu.add(textMenu[7]);
            }

            return;
        }

        rebuildTextMenu = false;

        // Slot layout: 0 basics, 1 local variables, 2 game variables, 3 web, 4 mobile, 5 attribute
        // names, 6 behaviour names, 7 favourites.
        textMenu = new DelayedMenu[8];

        DelayedMenu common = createMenu(lang.get("globals.basics"), "res/designer/create.png");
        DelayedMenu atts = createMenu(lang.get("cat.variables"), "res/designer/vars.png");
        DelayedMenu gatts = createMenu(lang.get("cat.variables.game"), "res/snippet/events/att-bool.png");
        DelayedMenu web = createMenu(lang.get("globals.web"), "res/designer/web.png");
        DelayedMenu mobile = createMenu(lang.get("globals.mobile"), "res/designer/mobile.png");
        FilterableMenu.DelayedFilterableMenu<ISnippet> menu = createFilterableMenu(lang.get("cat.variables.attnames"), "res/designer/console.png");
        DelayedMenu behaviors = createFilterableMenu(lang.get("cat.variables.behaviornames"), "res/designer/console.png");
        DelayedMenu favs = createMenu(lang.get("cat.fav"), "res/libraries/favorite.png");

        textMenu[0] = common;
        textMenu[1] = atts;
        textMenu[2] = gatts;
        textMenu[3] = web;
        textMenu[4] = mobile;
        textMenu[5] = menu;
        textMenu[6] = behaviors;
        textMenu[7] = favs;

        HeaderMenuItem title = new HeaderMenuItem(lang.get("cat.variables.type.text"));

        if (submenu != null) {
            submenu.add(title);
            submenu.addSpacing(2);
            submenu.add(common);
            submenu.addSeparator();
            submenu.add(atts);
            submenu.add(gatts);
            submenu.addSeparator();
            submenu.add(web);
            submenu.add(mobile);
            submenu.addSeparator();
            submenu.add(favs);
        } else {
            popupMenu.add(title);
            popupMenu.addSpacing(2);
            popupMenu.add(common);
            popupMenu.addSeparator();
            popupMenu.add(atts);
            popupMenu.add(gatts);
            popupMenu.addSeparator();
            popupMenu.add(web);
            popupMenu.add(mobile);

        	boolean isSnippetBlock = parentBlock.getDefinition().category == Definition.Category.SNIPPET;

            if (isSnippetBlock) {
                boolean hasAtt = getAttributeNameField(parentBlock) != null;
                boolean hasBhv = getBehaviorNameField(parentBlock) != null;

                if (hasBhv && hasAtt) {
                    popupMenu.addSeparator();
                    popupMenu.add(menu);
                    generateAttNameMenus(menu);
                } else if (hasBhv) {
                    popupMenu.addSeparator();
                    popupMenu.add(behaviors);
                    generateBehaviorNameMenus(behaviors);
                }
            }

            popupMenu.addSeparator();
            popupMenu.add(favs);
        }

        Object[] tags =
        {
            createHeader(lang.get("cat.text.oper")), "str-combine", "str-trim", "str-toupperlower", null,
                Box.createGlue(), createHeader(lang.get("cat.text.find")), "str-replace", "str-substring",
                "str-char-at", null, Box.createGlue(), createHeader(lang.get("globals.other")), "tostring",
                "str-emptystring", "str-space", "scenename", "image-to-text", null
        };

        buildMenu(m, common, tags);

        tags = new Object[]
        {
            createHeader(lang.get("globals.web")), "kong-name"
        };

        buildMenu(m, web, tags);

        tags = new Object[]
        {
            createHeader("iOS"), "gamecenter-id-name", null, "iap-title-desc-price", null
        };

        buildMenu(m, mobile, tags);

        generateAttAndGameAttMenus(m, atts, gatts, AttributeType.TEXT, false);
        generateFavoritesMenu(m, favs, AttributeType.TEXT, false);
    }

    /**
     * Builds and caches the boolean menu in the same way. Slots 5, 6 and 9 are refilled on later
     * openings.
     */
    private void buildBooleanMenu(DelayedPopupMenu popupMenu, DelayedMenu submenu)
    {
        JComponent m = popupMenu;

        if (submenu != null) {
            m = submenu;
        }

        if (!rebuildBooleanMenu) {

            generateAttAndGameAttMenus(popupMenu, booleanMenu[5], booleanMenu[6],
                AttributeType.BOOLEAN, true);
            generateFavoritesMenu(popupMenu, booleanMenu[9], AttributeType.BOOLEAN, true);

            HeaderMenuItem title = new HeaderMenuItem(lang.get("cat.flow.cond.bool"));

            if (submenu != null) {
                submenu.add(title);
                submenu.addSpacing(2);
                submenu.add(booleanMenu[0]);
                submenu.addSeparator();
                submenu.add(booleanMenu[1]);
                submenu.add(booleanMenu[2]);
                submenu.addSeparator();
                submenu.add(booleanMenu[3]);
                submenu.add(booleanMenu[4]);
                submenu.addSeparator();
                submenu.add(booleanMenu[5]);
                submenu.add(booleanMenu[6]);
                submenu.addSeparator();
                submenu.add(booleanMenu[7]);
                submenu.add(booleanMenu[8]);
                submenu.addSeparator();
                submenu.add(booleanMenu[9]);
            } else {
                popupMenu.add(title);
                popupMenu.addSpacing(2);
                popupMenu.add(booleanMenu[0]);
                popupMenu.addSeparator();
                popupMenu.add(booleanMenu[1]);
                popupMenu.add(booleanMenu[2]);
                popupMenu.addSeparator();
                popupMenu.add(booleanMenu[3]);
                popupMenu.add(booleanMenu[4]);
                popupMenu.addSeparator();
                popupMenu.add(booleanMenu[5]);
                popupMenu.add(booleanMenu[6]);
                popupMenu.addSeparator();
                popupMenu.add(booleanMenu[7]);
                popupMenu.add(booleanMenu[8]);
                popupMenu.addSeparator();
                popupMenu.add(booleanMenu[9]);
            }

            return;
        }

        rebuildBooleanMenu = false;

        // Slot layout: 0 comparison, 1 controls, 2 basics, 3 actor, 4 scene, 5 local variables, 6
        // game variables, 7 web, 8 mobile, 9 favourites.
        booleanMenu = new DelayedMenu[10];
        DelayedMenu comparison = createMenu(lang.get("cat.text.comp"), "res/snippet/events/att-any.png");
        DelayedMenu input = createMenu(lang.get("cat.controls"), "res/designer/mouse-select.png");
        DelayedMenu common = createMenu(lang.get("globals.basics"), "res/designer/create.png");
        DelayedMenu actor = createMenu(lang.get("cat.variables.type.actor"), "res/snippet/events/actor.png");
        DelayedMenu scene = createMenu(lang.get("cat.scene.switch"), "res/designer/scene.png");
        DelayedMenu atts = createMenu(lang.get("cat.variables"), "res/designer/vars.png");
        DelayedMenu gatts = createMenu(lang.get("cat.variables.game"), "res/snippet/events/att-bool.png");
        DelayedMenu web = createMenu(lang.get("globals.web"), "res/designer/web.png");
        DelayedMenu mobile = createMenu(lang.get("globals.mobile"), "res/designer/mobile.png");
        DelayedMenu favs = createMenu(lang.get("cat.fav"), "res/libraries/favorite.png");

        booleanMenu[0] = comparison;
        booleanMenu[1] = input;
        booleanMenu[2] = common;
        booleanMenu[3] = actor;
        booleanMenu[4] = scene;
        booleanMenu[5] = atts;
        booleanMenu[6] = gatts;
        booleanMenu[7] = web;
        booleanMenu[8] = mobile;
        booleanMenu[9] = favs;

        HeaderMenuItem title = new HeaderMenuItem(lang.get("cat.flow.cond.bool"));

        if (submenu != null) {
            submenu.add(title);
            submenu.addSpacing(2);
            submenu.add(comparison);
            submenu.addSeparator();
            submenu.add(input);
            submenu.add(common);
            submenu.addSeparator();
            submenu.add(actor);
            submenu.add(scene);
            submenu.addSeparator();
            submenu.add(atts);
            submenu.add(gatts);
            submenu.addSeparator();
            submenu.add(web);
            submenu.add(mobile);
            submenu.addSeparator();
            submenu.add(favs);
        } else {
            popupMenu.add(title);
            popupMenu.addSpacing(2);
            popupMenu.add(comparison);
            popupMenu.addSeparator();
            popupMenu.add(input);
            popupMenu.add(common);
            popupMenu.addSeparator();
            popupMenu.add(actor);
            popupMenu.add(scene);
            popupMenu.addSeparator();
            popupMenu.add(atts);
            popupMenu.add(gatts);
            popupMenu.addSeparator();
            popupMenu.add(web);
            popupMenu.add(mobile);
            popupMenu.addSeparator();
            popupMenu.add(favs);
        }

        Object[] tags =
        {
            createHeader(lang.get("cat.flow.cond.bool")), "true", "false", Box.createGlue(),
            createHeader(lang.get("cat.flow.cond.equ")), "eq", "noteq", Box.createGlue(),
            createHeader(lang.get("cat.flow.cond.ops")), "and", "or", "not", null, Box.createGlue(),
            createHeader(lang.get("cat.flow.cond.inequ")), "less", "lesseq", "more", "moreeq"
        };

        buildMenu(m, comparison, tags);

        tags = new Object[]
        {
            createHeader(lang.get("cat.controls.mouse")), "mousestate", "amousestate", Box.createGlue(),
            createHeader(lang.get("cat.controls.key")), "keystate", "is-special-down", "keycode", Box.createGlue(),
            createHeader(lang.get("cat.controls.mobile.touch")), "swipe-detect", null
        };

        buildMenu(m, input, tags);

        tags = new Object[]
        {
            createHeader(lang.get("cat.flow.adv.plaf")), "is-platform", "is-device2", Box.createGlue(),
            createHeader(lang.get("cat.variables.type.list")), "is-empty", "contains-item", Box.createGlue(),
            createHeader(lang.get("cat.variables.type.text")), "str-beforeafter", "str-empty", Box.createGlue(),
            createHeader(lang.get("globals.other")), "value", "as-boolean"
        };

        buildMenu(m, common, tags);

        tags = new Object[]
        {
            createHeader(lang.get("cat.variables.type.scene")), "is-in-region", "isonscreen", Box.createGlue(),
            createHeader(lang.get("globals.status")), "isalive", "is-anim", Box.createGlue(),
            createHeader(lang.get("cat.collision")), "collision-top", "collision-left",
            "collision-bottom", "collision-right"
        };

        buildMenu(m, actor, tags);

        tags = new Object[]
        {
            createHeader(lang.get("globals.status")), "is-paused", "is-transitioning", null
        };

        buildMenu(m, scene, tags);

        tags = new Object[]
        {
            createHeader("Kongregate"), "kong-guest", null
        };

        buildMenu(m, web, tags);

        tags = new Object[]
        {
            createHeader("iOS"), "gamecenter-enabled", null, Box.createGlue(),
            createHeader(lang.get("events.defs.gpg")), "gpg-connection", null, Box.createGlue(),
            createHeader(lang.get("cat.game.money")), "iap-loaded", "iap-purchased"
        };

        buildMenu(m, mobile, tags);

        generateAttAndGameAttMenus(m, atts, gatts, AttributeType.BOOLEAN, false);
        generateFavoritesMenu(m, favs, AttributeType.BOOLEAN, false);
    }

    /**
     * Builds and caches the list menu. Slots 1 and 2 hold the variable menus, and slot 3 holds the
     * favourites.
     */
    private void buildListMenu(DelayedPopupMenu popupMenu, DelayedMenu submenu)
    {
        JComponent m = popupMenu;

        if (submenu != null) {
            m = submenu;
        }

        if (!rebuildListMenu) {

            generateAttAndGameAttMenus(popupMenu, listMenu[1], listMenu[2], AttributeType.LIST, true);
            generateFavoritesMenu(popupMenu, listMenu[3], AttributeType.LIST, true);

            HeaderMenuItem title = new HeaderMenuItem(lang.get("cat.variables.type.list"));

            if (submenu != null) {
                submenu.add(title);
                submenu.addSpacing(2);
                submenu.add(listMenu[0]);
                submenu.addSeparator();
                submenu.add(listMenu[1]);
                submenu.add(listMenu[2]);
                submenu.addSeparator();
                submenu.add(listMenu[3]);
            } else {
                popupMenu.add(title);
                popupMenu.addSpacing(2);
                popupMenu.add(listMenu[0]);
                popupMenu.addSeparator();
                popupMenu.add(listMenu[1]);
                popupMenu.add(listMenu[2]);
                popupMenu.addSeparator();
                popupMenu.add(listMenu[3]);
            }

            return;
        }

        rebuildListMenu = false;

        listMenu = new DelayedMenu[4];
        DelayedMenu common = createMenu(lang.get("globals.basics"), "res/designer/create.png");
        DelayedMenu atts = createMenu(lang.get("cat.variables"), "res/designer/vars.png");
        DelayedMenu gatts = createMenu(lang.get("cat.variables.game"), "res/snippet/events/att-bool.png");
        DelayedMenu favs = createMenu(lang.get("cat.fav"), "res/libraries/favorite.png");

        listMenu[0] = common;
        listMenu[1] = atts;
        listMenu[2] = gatts;
        listMenu[3] = favs;

        HeaderMenuItem title = new HeaderMenuItem(lang.get("cat.variables.type.list"));

        if (submenu != null) {
            submenu.add(title);
            submenu.addSpacing(2);
            submenu.add(common);
            submenu.addSeparator();
            submenu.add(atts);
            submenu.add(gatts);
            submenu.addSeparator();
            submenu.add(favs);
        } else {
            popupMenu.add(title);
            popupMenu.addSpacing(2);
            popupMenu.add(common);
            popupMenu.addSeparator();
            popupMenu.add(atts);
            popupMenu.add(gatts);
            popupMenu.addSeparator();
            popupMenu.add(favs);
        }

        Object[] tags =
        {
            createHeader(lang.get("cat.variables.lists.create")), "create-list", "copy-list",
                Box.createGlue(), createHeader(lang.get("cat.text.split")), "str-split-space",
                "str-split"
        };

        buildMenu(m, common, tags);

        generateAttAndGameAttMenus(m, atts, gatts, AttributeType.LIST, false);
        generateFavoritesMenu(m, favs, AttributeType.LIST, false);
    }

    /**
     * Builds and caches the map menu with the same four-slot layout as the list menu.
     */
    private void buildMapMenu(DelayedPopupMenu popupMenu, DelayedMenu submenu)
    {
        JComponent m = popupMenu;

        if (submenu != null) {
            m = submenu;
        }

        if (!rebuildMapMenu) {

            generateAttAndGameAttMenus(popupMenu, mapMenu[1], mapMenu[2], AttributeType.MAP, true);
            generateFavoritesMenu(popupMenu, mapMenu[3], AttributeType.MAP, true);

            HeaderMenuItem title = new HeaderMenuItem(lang.get("cat.variables.type.map"));

            if (submenu != null) {
                submenu.add(title);
                submenu.addSpacing(2);
                submenu.add(mapMenu[0]);
                submenu.addSeparator();
                submenu.add(mapMenu[1]);
                submenu.add(mapMenu[2]);
                submenu.addSeparator();
                submenu.add(mapMenu[3]);
            } else {
                popupMenu.add(title);
                popupMenu.addSpacing(2);
                popupMenu.add(mapMenu[0]);
                popupMenu.addSeparator();
                popupMenu.add(mapMenu[1]);
                popupMenu.add(mapMenu[2]);
                popupMenu.addSeparator();
                popupMenu.add(mapMenu[3]);
            }

            return;
        }

        rebuildMapMenu = false;

        mapMenu = new DelayedMenu[4];
        DelayedMenu common = createMenu(lang.get("globals.basics"), "res/designer/create.png");
        DelayedMenu atts = createMenu(lang.get("cat.variables"), "res/designer/vars.png");
        DelayedMenu gatts = createMenu(lang.get("cat.variables.game"), "res/snippet/events/att-bool.png");
        DelayedMenu favs = createMenu(lang.get("cat.fav"), "res/libraries/favorite.png");

        mapMenu[0] = common;
        mapMenu[1] = atts;
        mapMenu[2] = gatts;
        mapMenu[3] = favs;

        HeaderMenuItem title = new HeaderMenuItem(lang.get("cat.variables.type.map"));

        if (submenu != null) {
            submenu.add(title);
            submenu.addSpacing(2);
            submenu.add(common);
            submenu.addSeparator();
            submenu.add(atts);
            submenu.add(gatts);
            submenu.addSeparator();
            submenu.add(favs);
        } else {
            popupMenu.add(title);
            popupMenu.addSpacing(2);
            popupMenu.add(common);
            popupMenu.addSeparator();
            popupMenu.add(atts);
            popupMenu.add(gatts);
            popupMenu.addSeparator();
            popupMenu.add(favs);
        }

        Object[] tags =
        {
            createHeader(lang.get("cat.variables.lists.create")), "create-map", "copy-map"
        };

        buildMenu(m, common, tags);

        generateAttAndGameAttMenus(m, atts, gatts, AttributeType.MAP, false);
        generateFavoritesMenu(m, favs, AttributeType.MAP, false);
    }

    /**
     * Builds and caches the image menu. It has only local variables in slot 1, with no
     * game-variable submenu, and favourites in slot 2.
     */
    private void buildImageMenu(DelayedPopupMenu popupMenu, DelayedMenu submenu)
    {
        JComponent m = popupMenu;

        if (submenu != null) {
            m = submenu;
        }

        if (!rebuildImageMenu) {

            generateAttributesMenus(popupMenu, imageMenu[1], AttributeType.IMAGE, true);
            generateFavoritesMenu(popupMenu, imageMenu[2], AttributeType.IMAGE, true);

            HeaderMenuItem title = new HeaderMenuItem(lang.get("cat.variables.type.image"));

            if (submenu != null) {
                submenu.add(title);
                submenu.addSpacing(2);
                submenu.add(imageMenu[0]);
                submenu.addSeparator();
                submenu.add(imageMenu[1]);
                submenu.addSeparator();
                submenu.add(imageMenu[2]);
            } else {
                popupMenu.add(title);
                popupMenu.addSpacing(2);
                popupMenu.add(imageMenu[0]);
                popupMenu.addSeparator();
                popupMenu.add(imageMenu[1]);
                popupMenu.addSeparator();
                popupMenu.add(imageMenu[2]);
            }

            return;
        }

        rebuildImageMenu = false;

        imageMenu = new DelayedMenu[3];
        DelayedMenu common = createMenu(lang.get("globals.basics"), "res/designer/create.png");
        DelayedMenu atts = createMenu(lang.get("cat.variables"), "res/designer/vars.png");
        DelayedMenu favs = createMenu(lang.get("cat.fav"), "res/libraries/favorite.png");

        imageMenu[0] = common;
        imageMenu[1] = atts;
        imageMenu[2] = favs;

        HeaderMenuItem title = new HeaderMenuItem(lang.get("cat.variables.type.image"));

        if (submenu != null) {
            submenu.add(title);
            submenu.addSpacing(2);
            submenu.add(common);
            submenu.addSeparator();
            submenu.add(atts);
            submenu.addSeparator();
            submenu.add(favs);
        } else {
            popupMenu.add(title);
            popupMenu.addSpacing(2);
            popupMenu.add(common);
            popupMenu.addSeparator();
            popupMenu.add(atts);
            popupMenu.addSeparator();
            popupMenu.add(favs);
        }

        Object[] tags =
        {
            createHeader(lang.get("cat.image.create")), "image-create", "image-copy", "image-screen",
                "image-actor", "image-file", "image-subimage", "image-resize", "image-from-text",
                Box.createGlue()
        };

        buildMenu(m, common, tags);

        generateAttributesMenus(m, atts, AttributeType.IMAGE, false);
        generateFavoritesMenu(m, favs, AttributeType.IMAGE, false);
    }

    /**
     * Builds and caches the image-instance menu with the same three-slot layout as the image menu.
     */
    private void buildImageInstanceMenu(DelayedPopupMenu popupMenu, DelayedMenu submenu)
    {
        JComponent m = popupMenu;

        if (submenu != null) {
            m = submenu;
        }

        if (!rebuildImageInstanceMenu) {

            generateAttributesMenus(popupMenu, imageInstanceMenu[1], AttributeType.IMAGE_INSTANCE, true);
            generateFavoritesMenu(popupMenu, imageInstanceMenu[2], AttributeType.IMAGE_INSTANCE, true);

            HeaderMenuItem title = new HeaderMenuItem(lang.get("cat.variables.type.image_instance"));

            if (submenu != null) {
                submenu.add(title);
                submenu.addSpacing(2);
                submenu.add(imageInstanceMenu[0]);
                submenu.addSeparator();
                submenu.add(imageInstanceMenu[1]);
                submenu.addSeparator();
                submenu.add(imageInstanceMenu[2]);
            } else {
                popupMenu.add(title);
                popupMenu.addSpacing(2);
                popupMenu.add(imageInstanceMenu[0]);
                popupMenu.addSeparator();
                popupMenu.add(imageInstanceMenu[1]);
                popupMenu.addSeparator();
                popupMenu.add(imageInstanceMenu[2]);
            }

            return;
        }

        rebuildImageInstanceMenu = false;

        imageInstanceMenu = new DelayedMenu[3];
        DelayedMenu common = createMenu(lang.get("globals.basics"), "res/designer/create.png");
        DelayedMenu atts = createMenu(lang.get("cat.variables"), "res/designer/vars.png");
        DelayedMenu favs = createMenu(lang.get("cat.fav"), "res/libraries/favorite.png");

        imageInstanceMenu[0] = common;
        imageInstanceMenu[1] = atts;
        imageInstanceMenu[2] = favs;

        HeaderMenuItem title = new HeaderMenuItem(lang.get("cat.variables.type.image_instance"));

        if (submenu != null) {
            submenu.add(title);
            submenu.addSpacing(2);
            submenu.add(common);
            submenu.addSeparator();
            submenu.add(atts);
            submenu.addSeparator();
            submenu.add(favs);
        } else {
            popupMenu.add(title);
            popupMenu.addSpacing(2);
            popupMenu.add(common);
            popupMenu.addSeparator();
            popupMenu.add(atts);
            popupMenu.addSeparator();
            popupMenu.add(favs);
        }

        Object[] tags =
        {
            createHeader(lang.get("cat.image.display")), "image-inst-create", null, Box.createGlue()
        };

        buildMenu(m, common, tags);

        generateAttributesMenus(m, atts, AttributeType.IMAGE_INSTANCE, false);
        generateFavoritesMenu(m, favs, AttributeType.IMAGE_INSTANCE, false);
    }

    /**
     * Builds and caches the animation menu. The slots used are 0 (basics), 1 (local variables) and
     * 3 (favourites), and both paths must keep these same indices.
     */
    private void buildAnimationMenu(DelayedPopupMenu popupMenu, DelayedMenu submenu)
    {
        JComponent m = popupMenu;

        if (submenu != null) {
            m = submenu;
        }

        if (!rebuildAnimationMenu) {

            generateAttributesMenus(popupMenu, animationMenu[1], AttributeType.ANIMATION, true);
            generateFavoritesMenu(popupMenu, animationMenu[3], AttributeType.ANIMATION, true);

            HeaderMenuItem title = new HeaderMenuItem(lang.get("cat.actor.draw.anim"));

            if (submenu != null) {
                submenu.add(title);
                submenu.addSpacing(2);
                submenu.add(animationMenu[0]);
                submenu.addSeparator();
                submenu.add(animationMenu[1]);
                submenu.addSeparator();
                submenu.add(animationMenu[3]);
            } else {
                popupMenu.add(title);
                popupMenu.addSpacing(2);
                popupMenu.add(animationMenu[0]);
                popupMenu.addSeparator();
                popupMenu.add(animationMenu[1]);
                popupMenu.addSeparator();
                popupMenu.add(animationMenu[3]);
            }

            return;
        }

        rebuildAnimationMenu = false;

        animationMenu = new DelayedMenu[4];
        DelayedMenu common = createMenu(lang.get("globals.basics"), "res/designer/create.png");
        DelayedMenu atts = createMenu(lang.get("cat.variables"), "res/designer/vars.png");
        DelayedMenu favs = createMenu(lang.get("cat.fav"), "res/libraries/favorite.png");

        animationMenu[0] = common;
        animationMenu[1] = atts;
        animationMenu[3] = favs;

        HeaderMenuItem title = new HeaderMenuItem(lang.get("cat.actor.draw.anim"));

        if (submenu != null) {
            submenu.add(title);
            submenu.addSpacing(2);
            submenu.add(common);
            submenu.addSeparator();
            submenu.add(atts);
            submenu.addSeparator();
            submenu.add(favs);
        } else {
            popupMenu.add(title);
            popupMenu.addSpacing(2);
            popupMenu.add(common);
            popupMenu.addSeparator();
            popupMenu.add(atts);
            popupMenu.addSeparator();
            popupMenu.add(favs);
        }

        Object[] tags =
        {
            createHeader(lang.get("cat.actor.draw.anims")), "getanim"
        };

        buildMenu(m, common, tags);

        generateAttributesMenus(m, atts, AttributeType.ANIMATION, false);
        generateFavoritesMenu(m, favs, AttributeType.ANIMATION, false);
    }

    /**
     * Builds and caches the filter menu. It has only basics in slot 0 and favourites in slot 3,
     * with no variable submenus.
     */
    private void buildEffectMenu(DelayedPopupMenu popupMenu, DelayedMenu submenu)
    {
        JComponent m = popupMenu;

        if (submenu != null) {
            m = submenu;
        }

        if (!rebuildEffectsMenu) {

            generateFavoritesMenu(popupMenu, effectsMenu[3], AttributeType.FILTER, true);

            HeaderMenuItem title = new HeaderMenuItem(lang.get("cat.graphics.filter"));

            if (submenu != null) {
                submenu.add(title);
                submenu.addSpacing(2);
                submenu.add(effectsMenu[0]);
                submenu.addSeparator();
                submenu.add(effectsMenu[3]);
            } else {
                popupMenu.add(title);
                popupMenu.addSpacing(2);
                popupMenu.add(effectsMenu[0]);
                popupMenu.addSeparator();
                popupMenu.add(effectsMenu[3]);
            }

            return;
        }

        rebuildEffectsMenu = false;

        effectsMenu = new DelayedMenu[4];
        DelayedMenu common = createMenu(lang.get("globals.basics"), "res/designer/create.png");
        DelayedMenu favs = createMenu(lang.get("cat.fav"), "res/libraries/favorite.png");

        effectsMenu[0] = common;
        effectsMenu[3] = favs;

        HeaderMenuItem title = new HeaderMenuItem(lang.get("cat.graphics.filter"));

        if (submenu != null) {
            submenu.add(title);
            submenu.addSpacing(2);
            submenu.add(common);
            submenu.addSeparator();
            submenu.add(favs);
        } else {
            popupMenu.add(title);
            popupMenu.addSpacing(2);
            popupMenu.add(common);
            popupMenu.addSeparator();
            popupMenu.add(favs);
        }

        Object[] tags =
        {
            createHeader(lang.get("cat.variables.type.colors")), "filter-tint", null, "filter-hsb", null, "filter-sat", null, "filter-bright", null,
            Box.createGlue(), createHeader(lang.get("cat.graphics.filter")), "filter-grayscale", null, "filter-negative", null, "filter-sepia", null
        };

        buildMenu(m, common, tags);

        generateFavoritesMenu(m, favs, AttributeType.FILTER, false);
    }

    /**
     * Builds and caches the shader menu. The slots are 0 (basics), 3 (all shaders, shown right
     * after basics), 1 (local variables) and 4 (favourites).
     */
    private void buildShaderMenu(DelayedPopupMenu popupMenu, DelayedMenu submenu)
    {
        JComponent m = popupMenu;

        if (submenu != null) {
            m = submenu;
        }

        if (!rebuildShadersMenu) {

            generateAttributesMenus(popupMenu, shadersMenu[1], AttributeType.SHADER, true);
            generateFavoritesMenu(popupMenu, shadersMenu[4], AttributeType.SHADER, true);

            HeaderMenuItem title = new HeaderMenuItem(lang.get("cat.scene.shaders"));

            if (submenu != null) {
                submenu.add(title);
                submenu.addSpacing(2);
                submenu.add(shadersMenu[0]);
                submenu.add(shadersMenu[3]);
                submenu.addSeparator();
                submenu.add(shadersMenu[1]);
                submenu.addSeparator();
                submenu.add(shadersMenu[4]);
            } else {
                popupMenu.add(title);
                popupMenu.addSpacing(2);
                popupMenu.add(shadersMenu[0]);
                popupMenu.add(shadersMenu[3]);
                popupMenu.addSeparator();
                popupMenu.add(shadersMenu[1]);
                popupMenu.addSeparator();
                popupMenu.add(shadersMenu[4]);
            }

            return;
        }

        rebuildShadersMenu = false;

        shadersMenu = new DelayedMenu[5];
        DelayedMenu common = createMenu(lang.get("globals.basics"), "res/designer/create.png");
        DelayedMenu allShaders = createMenu(lang.get("cat.scene.shaders"), "res/designer/draw.png");
        DelayedMenu atts = createMenu(lang.get("cat.variables"), "res/designer/vars.png");
        DelayedMenu favs = createMenu(lang.get("cat.fav"), "res/libraries/favorite.png");

        shadersMenu[0] = common;
        shadersMenu[1] = atts;
        shadersMenu[3] = allShaders;
        shadersMenu[4] = favs;

        HeaderMenuItem title = new HeaderMenuItem(lang.get("cat.scene.shaders"));

        if (submenu != null) {
            submenu.add(title);
            submenu.addSpacing(2);
            submenu.add(common);
            submenu.add(allShaders);
            submenu.addSeparator();
            submenu.add(atts);
            submenu.addSeparator();
            submenu.add(favs);
        } else {
            popupMenu.add(title);
            popupMenu.addSpacing(2);
            popupMenu.add(common);
            popupMenu.add(allShaders);
            popupMenu.addSeparator();
            popupMenu.add(atts);
            popupMenu.addSeparator();
            popupMenu.add(favs);
        }

        Object[] tags =
        {
            createHeader(lang.get("globals.basics")), "shader-combine", null, "shader-combine3", null, "shader-combine4", null, "shader-file", null, "shader-text", null
        };

        buildMenu(m, common, tags);

        tags = new Object[]
        {
            createHeader(lang.get("cat.scene.shaders")), "shader-hue", "shader-csb", "shader-tint", "shader-filters", "shader-blur", "shader-sharpen", "shader-bloom", "shader-grain", "shader-scanline", null
        };

        buildMenu(m, allShaders, tags);

        generateAttributesMenus(m, atts, AttributeType.SHADER, false);
        generateFavoritesMenu(m, favs, AttributeType.SHADER, false);
    }

    /**
     * Builds and caches the collision-shape menu. The slots are 0 (basics), 1 (local variables)
     * and 2 (favourites).
     */
    private void buildCollisionShapeMenu(DelayedPopupMenu popupMenu, DelayedMenu submenu)
    {
        JComponent m = popupMenu;

        if (submenu != null) {
            m = submenu;
        }

        if (!rebuildCollisionShapeMenu) {

            generateAttributesMenus(popupMenu, collisionShapeMenu[1], AttributeType.COLLISION_SHAPE, true);
            generateFavoritesMenu(popupMenu, collisionShapeMenu[2], AttributeType.COLLISION_SHAPE, true);

            HeaderMenuItem title = new HeaderMenuItem(lang.get("cat.scene.colshape"));

            if (submenu != null) {
                submenu.add(title);
                submenu.addSpacing(2);
                submenu.add(collisionShapeMenu[0]);
                submenu.addSeparator();
                submenu.add(collisionShapeMenu[1]);
                submenu.addSeparator();
                submenu.add(collisionShapeMenu[2]);
            } else {
                popupMenu.add(title);
                popupMenu.addSpacing(2);
                popupMenu.add(collisionShapeMenu[0]);
                popupMenu.addSeparator();
                popupMenu.add(collisionShapeMenu[1]);
                popupMenu.addSeparator();
                popupMenu.add(collisionShapeMenu[2]);
            }

            return;
        }

        rebuildCollisionShapeMenu = false;

        collisionShapeMenu = new DelayedMenu[3];
        DelayedMenu common = createMenu(lang.get("globals.basics"), "res/designer/create.png");
        DelayedMenu atts = createMenu(lang.get("cat.variables"), "res/designer/vars.png");
        DelayedMenu favs = createMenu(lang.get("cat.fav"), "res/libraries/favorite.png");

        collisionShapeMenu[0] = common;
        collisionShapeMenu[1] = atts;
        collisionShapeMenu[2] = favs;

        HeaderMenuItem title = new HeaderMenuItem(lang.get("cat.scene.colshape"));

        if (submenu != null) {
            submenu.add(title);
            submenu.addSpacing(2);
            submenu.add(common);
            submenu.addSeparator();
            submenu.add(atts);
            submenu.addSeparator();
            submenu.add(favs);
        } else {
            popupMenu.add(title);
            popupMenu.addSpacing(2);
            popupMenu.add(common);
            popupMenu.addSeparator();
            popupMenu.add(atts);
            popupMenu.addSeparator();
            popupMenu.add(favs);
        }

        Object[] tags =
        {
            createHeader(lang.get("globals.basics")), "shape-last-added", null
        };

        buildMenu(m, common, tags);

        generateAttributesMenus(m, atts, AttributeType.COLLISION_SHAPE, false);
        generateFavoritesMenu(m, favs, AttributeType.COLLISION_SHAPE, false);
    }

    /**
     * Lists every snippet in the game by its informative name. The child menu of each snippet
     * lists its variables by display name. Choosing a variable writes the snippet's name into the
     * block's behaviour-name field and the variable's name into its attribute-name field. Both
     * setText calls resize those fields.
     */
    private void generateAttNameMenus(FilterableMenu.DelayedFilterableMenu<ISnippet> atts)
    {
        // Old entries are removed first, because this menu object is reused across openings.
        atts.removeAll();

        FilterableMenu<ISnippet> snippetMenu = atts.getFilterableMenu();
        snippetMenu.setTextProvider(snip -> snip.getNiceNameInformative(false));
        snippetMenu.setChildFilterable((fm, snippet) ->
                {
                    FilterableMenu<IVariable> filterableMenu = (FilterableMenu<IVariable>) fm;
                    filterableMenu.setTextProvider(v -> v.getDisplayName());
                    filterableMenu.setMenuItemAction(v ->
                            {
                                getBehaviorNameField(parentBlock).setText(snippet.getName());
                                getAttributeNameField(parentBlock).setText(v.getName());
                            });

                    filterableMenu.clearMenu();

                    for(IVariable v : snippet.getVariables().values())
                    {
                        filterableMenu.addToMenu(v);
                    }
                });

        snippetMenu.clearMenu();

        for(ISnippet s : Game.getGame().getSnippets())
        {
            snippetMenu.addToMenu(s);
        }

        atts.add(snippetMenu);
    }

    /**
     * Flat list of all snippets. Choosing one writes its name into the block's behaviour-name
     * field.
     */
    private void generateBehaviorNameMenus(DelayedMenu atts)
    {
        atts.removeAll();

        FilterableMenu<ISnippet> snippetMenu = new FilterableMenu<ISnippet>();
        snippetMenu.setTextProvider(snip -> snip.getNiceNameInformative(false));
        snippetMenu.setMenuItemAction(snip -> getBehaviorNameField(parentBlock).setText(snip.getName()));

        for(ISnippet s : Game.getGame().getSnippets())
        {
            snippetMenu.addToMenu(s);
        }

        atts.add(snippetMenu);
    }

    /**
     * Maps a block tag to the position of its behaviour-name field. Example: for "set-attribute"
     * it returns the field at position 1. For tags not listed it returns null, which buildTextMenu
     * reads as "no name picker".
     */
    private static PlainField getBehaviorNameField(Block b)
    {
        switch(b.getDefinition().tag)
        {
            case "scene-say":
            case "scene-get-attribute":
            case "scene-set-attribute":
            case "is-snippet-enabled":
            case "scene-has-snippet":
                return ((BlockField) b.getField(0)).getField();

            case "say":
            case "get-attribute":
            case "set-attribute":
            case "is-snippet-enableda":
            case "scene-enabledisable-snippet":
            case "has-snippet":
                return ((BlockField) b.getField(1)).getField();

            case "actor-enabledisable-snippet":
                return ((BlockField) b.getField(2)).getField();

            default:
                return null;
        }
    }

    /**
     * Maps a block tag to the position of its event-name field, using the same positions as the
     * constructor's switch for these tags, or returns null.
     */
    private static PlainField getEventNameField(Block b)
    {
        switch(b.getDefinition().tag)
        {
            case "scene-shout":
            case "say-this":
                return ((BlockField) b.getField(0)).getField();

            case "shout":
            case "scene-say":
                return ((BlockField) b.getField(1)).getField();
                
            case "say":
                return ((BlockField) b.getField(2)).getField();

            default:
                return null;
        }
    }

    /**
     * Maps a block tag to the position of its attribute-name field. "scene-" tags use position 1
     * and the others use position 2; any other tag gives null.
     */
    private static PlainField getAttributeNameField(Block b)
    {
        switch(b.getDefinition().tag)
        {
            case "scene-get-attribute":
            case "scene-set-attribute":
                return ((BlockField) b.getField(1)).getField();

            case "get-attribute":
            case "set-attribute":
                return ((BlockField) b.getField(2)).getField();

            default:
                return null;
        }
    }

    /**
     * Collects the tags of definitions that return this field's own type or the requested type t.
     * For an OBJECT field, t is the submenu's type. The tags are sorted with blockSorter, and the
     * menu is disabled when nothing matched. The number of columns is the floor of the square
     * root: 10 tags give 3 columns, 1 tag gives 1, and 0 tags give 0.
     */
    private void generateMenuFromDefinitions(Collection<Definition> definitions, JComponent popupMenu, DelayedMenu atts, AttributeType t, boolean refresh)
    {
        SortedSet<String> attTags = new TreeSet<String>(blockSorter);
        
        int counter = 0;
        
        for (Definition d : definitions) 
        {
            if(d.returnType != type && d.returnType != t)
            {
                continue;
            }
            
            attTags.add(d.tag);
            counter++;
        }
        
        atts.setEnabled(counter != 0);
        int cols = (int) Math.sqrt(attTags.size());
        buildMenu(cols, popupMenu, atts, attTags.toArray(), refresh);
    }

    /**
     * Uses the variable getters of the snippet being edited. It is reached only from mousePressed,
     * which returns early when editArea is null.
     */
    private void generateAttributesMenus(JComponent popupMenu, DelayedMenu atts, AttributeType t, boolean refresh) 
    {
        int snippetID = editArea.getSnippet().getID();
        Collection<Definition> definitions = Definitions.get().getVariableGetBlocks(snippetID).values();
        generateMenuFromDefinitions(definitions, popupMenu, atts, t, refresh);
    }
    
    /**
     * Uses the game-wide variable getters, which do not depend on a snippet.
     */
    private void generateGameAttributesMenus(JComponent popupMenu, DelayedMenu gatts, AttributeType t, boolean refresh) 
    {
        Collection<Definition> definitions = Definitions.get().getVariableGetGameBlocks().values();
        generateMenuFromDefinitions(definitions, popupMenu, gatts, t, refresh);
    }

    private void generateAttAndGameAttMenus(JComponent popupMenu, DelayedMenu atts, DelayedMenu gatts, AttributeType t, boolean refresh) 
    {
        generateAttributesMenus(popupMenu, atts, t, refresh);    
        generateGameAttributesMenus(popupMenu, gatts, t, refresh);
    }
    
    /**
     * Takes the favourite blocks from the picker, in the picker's order. It keeps those whose
     * definitions are normal and return a matching type. Duplicates are kept, because a list is
     * used instead of a sorted set.
     */
    private void generateFavoritesMenu(JComponent popupMenu, DelayedMenu favoritesMenu, AttributeType t, boolean refresh) 
    {
        ArrayList<String> favTags = new ArrayList<String>();
        FavoriteManager fm = SW.get().getPickerFavorites();
        
        int counter = 0;
        
        for (Block b : fm.getBlocks()) 
        {
            Definition d = b.getDefinition();
            
            if(d.isNormal() && (d.returnType == type || d.returnType == t))
            {
                favTags.add(d.tag);
                counter++;
            }
        }
        
        // On a refresh with no favourites, any open popup of this menu is dismissed and its old
        // entries are removed before it is disabled. On a first build the menu is still empty, so
        // disabling it is enough.
        if(refresh)
        {
            if(counter == 0)
            {
                favoritesMenu.getOwnDelayedPopupMenu().dismissHierarchy();
                favoritesMenu.removeAll();
                favoritesMenu.setEnabled(false);
            }
            
            else
            {
                favoritesMenu.setEnabled(true);
            }
        }
        
        else
        {
            if(counter == 0)
            {
                favoritesMenu.setEnabled(false);
            }
        }
        
        Object[] favorites = favTags.toArray();
        int cols = (int) Math.sqrt(favorites.length);
        buildMenu(cols, popupMenu, favoritesMenu, favorites, refresh);
    }

    /**
     * Fixed category menus use two columns and are always built fresh.
     */
    private void buildMenu(JComponent popupMenu, DelayedMenu menu, Object[] contents) 
    {
        buildMenu(2, popupMenu, menu, contents, false);
    }
    
    /**
     * On a refresh, old entries are removed and the popup's existing grid layout is reused when it
     * has one. Otherwise a new grid layout is installed. Either way, BlockPicker.populateMenu lays
     * out the contents, and each block entry is made by a MenuPanel factory.
     */
    private void buildMenu(int columns, JComponent popupMenu, DelayedMenu menu, Object[] contents, boolean refresh) 
    {
        GridBagLayout layout;
        
        if(refresh)
        {
            menu.removeAll();
            
            LayoutManager layoutmgr = menu.getPopupMenu().getLayout();
            
            layout = layoutmgr instanceof GridBagLayout
                    ? (GridBagLayout) layoutmgr
                    : new GridBagLayout();
        } 
        
        else
        {
            layout = new GridBagLayout();
            menu.getPopupMenu().setLayout(layout);
        }
        
        BlockPicker.populateMenu(layout, editArea, columns, popupMenu, menu, contents, new PlainFieldMenuPanelFactory());
    }
    
    /**
     * Supplies one MenuPanel per block definition placed in a menu.
     */
    private final class PlainFieldMenuPanelFactory implements MenuPanelFactory
    {
        @Override
        public JPanel createMenuPanel(JComponent popupMenu, DelayedMenu parentMenu, Definition d)
        {
            return new MenuPanel(popupMenu, parentMenu, d);
        }
    }
    
    /**
     * A menu entry that previews a block. On its first paint, it takes a snapshot of a live block,
     * then shows that snapshot in a label. A press inserts a new block of that definition into the
     * field recorded by the last dropdown press.
     */
    private static final class MenuPanel extends JPanel {

    	private boolean paintBackground = false;
		private final Block block;
        private Image img;
        private JLabel l;
        
		public MenuPanel(final JComponent popupMenu, final DelayedMenu parentMenu, final Definition d) 
        {
			super(new FlowLayout(FlowLayout.LEADING));
			setBackground(new Color(0x464646));
    		setOpaque(true);
    		setDoubleBuffered(false);
			
			addMouseListener(new MouseAdapter() {					
				@Override
				public void mousePressed(MouseEvent e)
				{
					// Creates a new block for the recorded area and attaches it to the recorded
					// field of the recorded block. It records an add edit and an attach-to-field
					// edit on the area's in-progress edit, then calls finishEdit.
					Block cloned = Block.createBlock(d, currArea);
					currArea.markDirty();
	    			currBlock.addBlock(cloned, currField);
	    			currArea.editInProgress.addEdit(currArea.new AddBlock(cloned, 0, 0));
	    			currArea.editInProgress.addEdit(currArea.new AddBlockToField(cloned, currBlock, currField));			
	    			currArea.finishEdit();
					cloned.refreshAncestralGroup();
					
					// The popup is hidden first, then the whole chain of nested popups is closed.
					// A plain popup falls back to clearing Swing's menu selection.
					popupMenu.setVisible(false);
					
					if(popupMenu instanceof DelayedPopupMenu) 
					{
						((DelayedPopupMenu) popupMenu).dismissHierarchy();
					} 
					
					else if(popupMenu instanceof DelayedMenu) 
					{
						((DelayedMenu) popupMenu).getOwnDelayedPopupMenu().dismissHierarchy();
					} 
					
					else
					{
						MenuSelectionManager.defaultManager().clearSelectedPath();
					}
					
					paintBackground = false;
				}

				@Override
				public void mouseEntered(MouseEvent e) 
				{
					// Clears the highlight on every other panel in the same menu, so only the
					// entry under the pointer is highlighted.
					for(Component c : parentMenu.getMenuComponents())
					{
						if(c instanceof MenuPanel && c != MenuPanel.this)
						{
							((MenuPanel) c).paintBackground = false;
							c.repaint();
						}
					}
					
					paintBackground = true;
					repaint();
				}

				@Override
				public void mouseExited(MouseEvent e) 
				{
					// The exit point is converted to the parent's coordinates and compared with
					// the panel's bounds. An exit into the child label therefore keeps the
					// highlight.
					Point pt = new Point(e.getX(), e.getY());
					pt = SwingUtilities.convertPoint(MenuPanel.this, pt, MenuPanel.this.getParent());
					
					if(!MenuPanel.this.getBounds().contains(pt))
					{
						paintBackground = false;
					}
					
					repaint();
				}
			});
			
			setToolTipText(lang.get(d.guiHelpKey));
			// The preview block is created with the area recorded at the time the menu was built.
			// mousePressed sets currArea before any menu building starts.
			Block b = Block.createBlock(d, currArea);
			b.setAlignmentX(Component.LEFT_ALIGNMENT);
			super.add(b);
			block = b;
		}
		
    	/**
    	 * Paints either the dark highlight background or plain white, and keeps the snapshot
    	 * label's background in step.
    	 */
    	public void paintComponent(Graphics g)
    	{
            g.clearRect(0, 0, getWidth(), getHeight());

        	if(paintBackground)
        	{
        		super.paintComponent(g);

                if(l != null)
                {
                    l.setBackground(new Color(0x464646));
                }
        	}
        	
        	else
        	{
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, getWidth(), getHeight());

                if(l != null)
                {
                    l.setBackground(new Color(0xFFFFFF));
                }
        	}

            //Replace the live block with a label showing a snapshot of it
            if(img == null)
            {
                // Takes the snapshot once, at the block's current laid-out size, with transparency
                // kept so the block's own shape shows against the panel's background.
                img = new BufferedImage(block.getWidth(), block.getHeight(),  BufferedImage.TYPE_INT_ARGB);

                Graphics2D g2 = (Graphics2D) img.getGraphics();
                SwingUtilities.paintComponent(g2, block, this, 0, 0, img.getWidth(null), img.getHeight(null));
                g2.dispose();

                // The live block is removed so that only the image label remains in the panel.
                removeAll();

                l = new JLabel(new ImageIcon(img));
                l.setOpaque(true);
                l.setAlignmentX(Component.LEFT_ALIGNMENT);

                add(l);
                
                revalidate();
                repaint();
            }
    	}
   }
    
    @Override
    public void mouseClicked(MouseEvent e) 
    {
        
    }

    @Override
    public void mouseEntered(MouseEvent e) 
    {
        
    }

    /**
     * Leaving the field drops the arrow highlight, which mouseMoved would otherwise keep on.
     */
    @Override
    public void mouseExited(MouseEvent e) 
    {
        rollover = false;
        repaint();
    }
    
	/**
	 * Last width applied by setDimensions. updateDimensions uses it to compute how much the parent
	 * block must grow or shrink.
	 */
	private int oldWidth = -1;
	/**
	 * Text before the current change. It serves as the "from" value of the next undo edit and
	 * stays null until the first focus or the first text change.
	 */
	private String oldText;

	/**
	 * super.setText already fires document events that resize the field. The extra call also
	 * covers text that is unchanged, and boolean fields.
	 */
	@Override
	public void setText(String t)
	{
		super.setText(t);
		updateDimensions();
	}
	
	/**
	 * Example with a dropdown: text 40 pixels wide gives 40 + 10 + 10 = 60. Empty text is counted
	 * as 3 pixels, giving 23. Without a dropdown, empty text gives 13, which is raised to 18.
	 */
	private void updateDimensions()
	{
        FontMetrics fm = getFontMetrics(getFont());
        int stringWidth = Math.max(fm.stringWidth(getText()), MIN_CHARS_WIDTH);
        int newWidth = stringWidth + BASE_PADDING + (drawsDropdown ? ARROW_PADDING : 0);
        
		//to at least allow the block field to click on
        newWidth = Math.max(newWidth, MIN_TOTAL_WIDTH);
		
		int dx = newWidth - oldWidth;
		
		//setDimensions calls revalidate on the parent BlockField
		setDimensions(newWidth, getPreferredSize().height);
		
		// The block is expanded by the width change only when the field's container sits directly
		// inside the parent block. Fields nested deeper are left to their own containers.
		if(getParent() != null)
		{
			if(getParent().getParent() == parentBlock)
			{
				parentBlock.expand(null, null, dx);
				parentBlock.revalidate();
				parentBlock.repaint();
			}
		}
	}
	
	/**
	 * Preferred, minimum and maximum sizes are all set to the same value, so layout managers can
	 * neither stretch nor shrink the field. The parent is assumed to be a BlockField.
	 */
	private void setDimensions(int width, int height) 
	{
		Dimension d = new Dimension(width, height);
		setPreferredSize(d);
		setMinimumSize(d);
		setMaximumSize(d);		
		
		if(getParent() != null)
		{
			((BlockField) getParent()).refreshFieldSize();
			((BlockField) getParent()).revalidate();
		}
		
		oldWidth = width;		
	}
	
	/**
	 * Each change is recorded as an undo edit from oldText to the current text. The first change
	 * before any focus only sets the baseline and records nothing. textErased is false, so
	 * consecutive insertions can merge into one edit.
	 */
	@Override
	public void insertUpdate(DocumentEvent de)
	{
        if (editArea != null) 
        {
            editArea.markDirty();

            TextChange edit = new TextChange(oldText, getText(), false);

            SnippetDesigner d = editArea.getParentPanel();
            
            if(d != null && oldText != null)
            {
                d.getUndoManager().commitEdit(edit);
            }

            oldText = getText();
        }

        updateDimensions();
        
        if (editArea != null)
        {
            editArea.repaint();
        }
	}

	/**
	 * The counterpart for deletions. A setText that replaces text fires a removal and then an
	 * insertion, which produces two edits of different kinds.
	 */
	@Override
	public void removeUpdate(DocumentEvent de)
	{
		if (editArea != null) 
		{
			editArea.markDirty();
			
			TextChange edit = new TextChange(oldText, getText(), true);
			
            SnippetDesigner d = editArea.getParentPanel();
			
            if(d != null && oldText != null)
            {
                d.getUndoManager().commitEdit(edit);
            }
			
			oldText = getText();			
		}

        updateDimensions();

		if (editArea != null)
		{
			editArea.repaint();			
		}
	}

	@Override
	public void changedUpdate(DocumentEvent e)
	{}

    /**
     * One undoable text change of this field. undo and redo detach the field's own listener while
     * setting the text. This keeps the restore from recording new edits, and the baseline is then
     * fixed up by hand.
     */
    private final class TextChange extends AbstractUndoableEdit 
    {
		private final String oldText;
		private String newText;
		private final boolean textErased;
		private final PlainField outer = PlainField.this;

		public TextChange(String oldText, String newText, boolean textErased)
		{
			this.oldText = oldText;
			this.newText = newText;
			this.textErased = textErased;
		}

		@Override 
		public void undo()
		{
			super.undo();
			// Removing only this listener keeps the anonymous verify listener active, so restored
			// text is still validated.
			getDocument().removeDocumentListener(outer);
			setText(oldText);

			if(editArea != null) 
			{
				editArea.repaint();
			}

			getDocument().addDocumentListener(outer);
			// The baseline must match the restored text. Otherwise the next typed change would
			// record the wrong "from" value.
			PlainField.this.oldText = oldText;
		}

		@Override
		public void redo()
		{
			super.redo();
			getDocument().removeDocumentListener(outer);
			setText(newText);

			if(editArea != null) 
			{
				editArea.repaint();
			}

			getDocument().addDocumentListener(outer);
			PlainField.this.oldText = newText;
		}

		@Override
		public boolean addEdit(UndoableEdit anEdit) 
		{
			// Absorbs a following edit of the same field and the same direction by taking over its
			// end text. Example: typing "a", "b", "c" into an empty field becomes one edit from ""
			// to "abc". A deletion after that starts a new edit.
			if (anEdit instanceof TextChange)
			{
				TextChange edit = (TextChange) anEdit;

				if (outer == edit.outer && textErased == edit.textErased) 
				{
					newText = edit.newText;
					return true;
				}
			}

			return false;
		}
	}

    // Our custom HeaderMenuItem class to fit our needs.
    private static class HeaderMenuItem extends DelayedMenuItem 
    {
        /**
         * A title row that cannot be selected. The menu-item mouse listeners are swapped for no-op
         * ones, so hovering or clicking neither arms nor activates it. The title is drawn by a
         * centred bold label rather than by the item's own text.
         */
        public HeaderMenuItem(String title) 
        {
            super(title);
            setUI(new HeaderMenuItemUI());
            // These are the listeners installed by the superclass constructor. They have to be
            // removed before the no-op replacements are added, or both sets would react.
            removeMouseListener(this.mouseListener);
            removeMouseMotionListener(this.mouseMotionListener);
            this.mouseListener = createMouseListener();
            this.mouseMotionListener = createMouseMotionListener();
            addMouseListener(this.mouseListener);
            addMouseMotionListener(this.mouseMotionListener);

            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            JLabel titleLabel = new JLabel(title);
            titleLabel.setForeground(Theme.BORDER_COLOR);
            titleLabel.setFont(SW.get().getFonts().getSmallBoldFont());
            add(Box.createHorizontalGlue());
            add(titleLabel);
            add(Box.createHorizontalGlue());
        }

        @Override
        protected MouseListener createMouseListener() {
            return new MouseListener() {
                @Override public void mouseClicked(MouseEvent event) { }
                @Override public void mouseEntered(MouseEvent event) { }
                @Override public void mouseExited(MouseEvent event) { }
                @Override public void mousePressed(MouseEvent event) { }
                @Override public void mouseReleased(MouseEvent event) { }
            };
        }

        @Override
        protected MouseMotionListener createMouseMotionListener() {
            return new MouseMotionListener() {
                @Override public void mouseDragged(MouseEvent event) { }
                @Override public void mouseMoved(MouseEvent event) { }
            };
        }
    }

    // Our custom HeaderMenuItemUI to work in conduction with the HeaderMenuItem class above.
    private static class HeaderMenuItemUI extends DelayedMenuItemUI {
        /**
         * Replaces the default item painting with a vertical gradient and a bottom border line.
         * The title text comes from the child label. A copy of the graphics is used and then
         * disposed, so the caller's paint settings are left unchanged.
         */
        @Override
        protected void paintMenuItem(Graphics graphics, JComponent component, Icon checkIcon,
                Icon arrowIcon, Color background, Color foreground, int defaultTextIconGap) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setPaint(new Gradient(Theme.BUTTON_BAR_START, Theme.BUTTON_BAR_END).createVerticalGradient(0, getComponent().getHeight()));
            g.fillRect(0, 0, getComponent().getWidth(), getComponent().getHeight());
            g.setPaint(Theme.BORDER_COLOR);
            g.drawLine(0, getComponent().getHeight() - 1, getComponent().getWidth() - 1, getComponent().getHeight() - 1);
            g.dispose();
        }
    }
}
