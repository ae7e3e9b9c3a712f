/*
 * Builds a null-layout page of blocks inside a scroll pane, placing each element at the GAP margin
 * and advancing nextY past it. refresh rebuilds the page. Non-blank search text lists every
 * definition whose text matches. Otherwise the chosen section lists its game-dependent blocks
 * (variables, game attributes, custom blocks), followed by its headers and tagged blocks.
 * Subclasses build their own pages by calling clearPage, then addHeader or addBlock, then
 * finishPage. shown maps each tag on the page to its block for getBlock and showBlock.
 */
package callera.sw.editors.snippet.designer.palette;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import callera.core.engine.snippet.GameAttribute;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.lib.Game;
import callera.sw.data.CustomBlock;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.Definitions;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.editors.snippet.designer.block.AbstractField;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.BlockSceneObjectChooser;
import callera.sw.editors.snippet.designer.dnd.BlockDragSource;
import callera.sw.editors.snippet.designer.palette.tree.BlockTagNode;
import callera.sw.editors.snippet.designer.palette.tree.CategoryNode;
import callera.sw.editors.snippet.designer.palette.tree.HeaderNode;
import callera.sw.editors.snippet.designer.palette.tree.PaletteNode;
import callera.sw.editors.snippet.designer.palette.tree.SectionNode;
import callera.sw.editors.snippet.designer.palette.tree.TreeNode;
import callera.sw.loc.LanguagePack;

/**
 * The block palette: one page of blocks at a time (a section of the palette tree, or the search
 * results), from which blocks are dragged onto the canvas.
 */
public class Palette extends JPanel implements BlockDragSource
{
	private static final long serialVersionUID = 1L;
	protected static final LanguagePack lang = LanguagePack.get();
	/**
	 * Pixels between blocks and around the page edge.
	 */
	private static final int GAP = 6;

	private final SnippetDesigner designer;
	private final ISnippet snippet;
	protected final JPanel page = new JPanel(null);
	protected final JScrollPane scroller = new JScrollPane(page);
	private final JComboBox<SectionNode> sections = new JComboBox<SectionNode>();
	private final JTextField search = new JTextField();
	/**
	 * Tag of each block on the current page, mapped to that block; cleared together with the page.
	 */
	private final HashMap<String, Block> shown = new HashMap<String, Block>();
	/**
	 * Top y of the next element; each addition advances it by that element's height plus spacing.
	 */
	private int nextY;

	public Palette(SnippetDesigner designer, ISnippet snippet)
	{
		this(designer, snippet, true);
	}

	/**
	 * Without pages, no section chooser or search field is built and refresh is not called here,
	 * so the subclass fills the page itself.
	 */
	protected Palette(SnippetDesigner designer, ISnippet snippet, boolean withPages)
	{
		super(new BorderLayout());
		this.designer = designer;
		this.snippet = snippet;
		page.setBackground(new Color(0x3C3C3C));
		scroller.getVerticalScrollBar().setUnitIncrement(16);
		add(scroller);

		if(withPages)
		{
			for(CategoryNode c : PaletteNode.primaryTree.getElements())
			{
				for(SectionNode s : c.getElements())
				{
					sections.addItem(s);
				}
			}

			sections.setRenderer(new javax.swing.DefaultListCellRenderer()
			{
				private static final long serialVersionUID = 1L;

				@Override
				public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> l, Object v, int i, boolean sel, boolean focus)
				{
					// Shows the category before the section, as in "Attributes: Getters".
					String text = v == null ? "" : categoryOf((SectionNode) v).getTitle() + ": " + ((SectionNode) v).getTitle();
					return super.getListCellRendererComponent(l, text, i, sel, focus);
				}
			});
			// Choosing a section, or any insert or removal in the search text, rebuilds the page.
			sections.addActionListener(e -> refresh());
			search.getDocument().addDocumentListener(new DocumentListener()
			{
				public void insertUpdate(DocumentEvent e)
				{
					refresh();
				}

				public void removeUpdate(DocumentEvent e)
				{
					refresh();
				}

				public void changedUpdate(DocumentEvent e)
				{
				}
			});
			search.setToolTipText(lang.get("block.search"));
			JPanel top = new JPanel(new BorderLayout());
			top.add(sections);
			top.add(search, BorderLayout.SOUTH);
			add(top, BorderLayout.NORTH);
			refresh();
		}
	}

	private static CategoryNode categoryOf(SectionNode s)
	{
		for(CategoryNode c : PaletteNode.primaryTree.getElements())
		{
			if(c.getElements().contains(s))
			{
				return c;
			}
		}

		// A section outside the primary tree gets a category with a blank title, so the renderer
		// and dynamicBlocks receive "" rather than null.
		return new CategoryNode("", Color.GRAY);
	}

	public SnippetDesigner getDesigner()
	{
		return designer;
	}

	public ISnippet getSnippet()
	{
		return snippet;
	}

	public boolean isOnSearchPage()
	{
		return !search.getText().trim().isEmpty();
	}

	/** Rebuilds the current page. */
	public void refresh()
	{
		clearPage();

		if(isOnSearchPage())
		{
			// Case-insensitive substring match on parseForText; events and literals are never
			// listed.
			String text = search.getText().trim().toLowerCase();

			for(Definition d : Definitions.get().getAll())
			{
				if(!d.isEvent() && !d.isLiteral() && d.parseForText().toLowerCase().contains(text))
				{
					addBlock(d);
				}
			}
		}
		else if(sections.getSelectedItem() != null)
		{
			SectionNode s = (SectionNode) sections.getSelectedItem();

			// Dynamic blocks come before the section's fixed contents.
			for(Definition d : dynamicBlocks(categoryOf(s).getTitle(), s.getTitle()))
			{
				addBlock(d);
			}

			for(TreeNode n : s.getElements())
			{
				if(n instanceof HeaderNode)
				{
					addHeader(((HeaderNode) n).getTitle());
				}
				else if(n instanceof BlockTagNode)
				{
					for(String tag : ((BlockTagNode) n).getTags())
					{
						Definition d = Definitions.fetch(tag);

						if(d != null)
						{
							addBlock(d);
						}
					}
				}
			}
		}

		finishPage();
	}

	/** The blocks of a page that depend on the game: variables and custom blocks. */
	private List<Definition> dynamicBlocks(String category, String section)
	{
		List<Definition> list = new ArrayList<Definition>();
		boolean getters = section.equals("Getters");

		if(category.equals("Attributes") && (getters || section.equals("Setters")))
		{
			// When the snippet is the one registered in the game under its ID, variable blocks
			// come from registered definitions with tags such as "get-val-" plus the snippet ID,
			// "-", and the variable ID; otherwise they are created directly.
			if(snippet != null && Game.getGame() != null && Game.getGame().getSnippetList().get(snippet.getID()) == snippet)
			{
				for(IVariable v : snippet.getVariables().values())
				{
					list.add(Definitions.fetch((getters ? "get-val-" : "set-val-") + snippet.getID() + "-" + v.getID()));
				}
			}
			else if(snippet != null)
			{
				for(IVariable v : snippet.getVariables().values())
				{
					list.add(getters ? SnippetDesigner.createVarGetter(snippet, v) : SnippetDesigner.createVarSetter(snippet, v));
				}
			}

			if(Game.getGame() != null)
			{
				for(GameAttribute a : Game.getGame().getAttributes().values())
				{
					Definition d = Definitions.fetch((getters ? "get-gval-" : "set-gval-") + a.getID());
					// A registered game-attribute definition is used when one exists; a created
					// one fills the gap.
					list.add(d != null ? d : getters ? SnippetDesigner.createGameVarGetter(a) : SnippetDesigner.createGameVarSetter(a));
				}
			}
		}
		else if(category.equals("Custom") && Game.getGame() != null)
		{
			for(CustomBlock cb : Game.getGame().getResourcesOfType(CustomBlock.class))
			{
				// Lists only custom blocks that have a spec and are either global or owned by this
				// snippet.
				if(cb.getSpec() != null && (cb.isGlobal() || cb.getParentSnippet() == snippet))
				{
					callera.sw.editors.snippet.byob.BYOBPanel.refreshCodeTemplate(cb);
					list.add(cb.getSpec());
				}
			}
		}

		// Fetching a registered variable tag can yield null; these entries are dropped so addBlock
		// never receives null.
		list.removeIf(d -> d == null);
		return list;
	}

	protected void clearPage()
	{
		page.removeAll();
		shown.clear();
		nextY = GAP;
	}

	protected void finishPage()
	{
		// Fixed width of 260; the height ends GAP below the last element, so the scroll pane can
		// reach it.
		page.setPreferredSize(new Dimension(260, nextY + GAP));
		page.revalidate();
		page.repaint();
	}

	protected void addHeader(String title)
	{
		JLabel l = new JLabel(title);
		l.setForeground(Color.WHITE);
		l.setFont(l.getFont().deriveFont(Font.BOLD));
		l.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
		page.add(l);
		// A header at nextY 6 with height 16 is placed at y 10, and the next element starts at 30.
		l.setBounds(GAP, nextY + 4, 240, l.getPreferredSize().height);
		nextY += l.getPreferredSize().height + 8;
	}

	protected Block addBlock(Definition d)
	{
		Block b = createPaletteBlock(d, this);
		addElement(b, GAP, nextY);
		shown.put(d.tag, b);

		// A wrapper's brace sits directly below its top, and the bottom cap overlaps the brace's
		// last pixel row; both are separate page children positioned from their parent's bounds.
		if(b.isWrapper())
		{
			addSubElement(b, b.getBrace(), 0, b.getPreferredSize().height);
			b.getBottomCap().setPreferredSize(new Dimension(b.getPreferredSize().width, Block.SHORT_HEIGHT));
			addSubElement(b.getBrace(), b.getBottomCap(), 0, b.getBrace().getPreferredSize().height - 1);
		}

		// Advances by getPreferredHeight rather than the top part's preferred size.
		nextY += b.getPreferredHeight() + GAP;
		return b;
	}

	/** A block of the palette kind for a definition, laid out and ready to be dragged. */
	public static Block createPaletteBlock(Definition d, Palette palette)
	{
		// The kind is chosen in the order event, action, wrapper, then normal, so a definition
		// that is both an event and a wrapper becomes an event.
		Block.BlockType type = d.isEvent() ? Block.BlockType.EVENT : d.isAction() ? Block.BlockType.ACTION : d.isWrapper() ? Block.BlockType.WRAPPER : Block.BlockType.NORMAL;
		Block b = Block.createTemplateBlock(d, type, palette);
		ArrayList<Block> blocks = new ArrayList<Block>();
		ArrayList<AbstractField> fields = new ArrayList<AbstractField>();

		// Builds one null attached-block slot and one field entry per field, both passed to
		// createAndAddAttachedBlocks and the parse calls.
		for(int i = 0; i < d.fields.length; i++)
		{
			fields.add(b.getField(i));
			blocks.add(null);

			if(b.getField(i) instanceof BlockSceneObjectChooser)
			{
				((BlockSceneObjectChooser) b.getField(i)).finish();
			}
		}

		Block.createAndAddAttachedBlocks(blocks, d, null);
		d.parseForGUIStart(b, blocks, fields, true);
		d.parseForGUIEnd(b, blocks, fields, true);
		Block.setFieldDefaults(d, b);

		// With a null palette, as FavoriteManager passes, the block gets no mouse-over hook.
		if(palette != null)
		{
			b.hookPaletteMouseover();
		}

		return b;
	}

	/** The block shown for a tag; a tag not on the page gets a block of its own. */
	public Block getBlock(String tag)
	{
		if(shown.containsKey(tag))
		{
			return shown.get(tag);
		}

		Definition d = Definitions.fetch(tag);
		// A tag not on the page gets a fresh block on each call, and that block is not stored in
		// shown.
		return d == null ? null : createPaletteBlock(d, this);
	}

	/** Shows the page that holds the tag and scrolls to its block. */
	public void showBlock(String tag)
	{
		// Clearing the search leaves the search page and triggers a refresh.
		search.setText("");

		for(int i = 0; i < sections.getItemCount(); i++)
		{
			for(TreeNode n : sections.getItemAt(i).getElements())
			{
				if(n instanceof BlockTagNode)
				{
					for(String t : ((BlockTagNode) n).getTags())
					{
						if(t.equals(tag))
						{
							// Selecting the section fires the combo's action listener, which
							// rebuilds the page, so shown holds the section's blocks by the time
							// it is read.
							sections.setSelectedIndex(i);
							Block b = shown.get(tag);

							if(b != null)
							{
								page.scrollRectToVisible(b.getBounds());
							}

							// Stops at the first section that lists the tag; a tag found in no
							// section changes nothing except clearing the search.
							return;
						}
					}
				}
			}
		}
	}

	public void addElement(Block b, int x, int y)
	{
		// Index 0 draws each newly added component in front of earlier ones.
		page.add(b, 0);
		Dimension d = b.getPreferredSize();
		b.setBounds(x, y, d.width, d.height);
		b.revalidate();
		page.repaint();
	}

	public void addSubElement(JComponent parent, JComponent child, int x, int y)
	{
		page.add(child, 0);
		Dimension d = child.getPreferredSize();
		// x and y are offsets from the parent's position on the page.
		child.setBounds(parent.getX() + x, parent.getY() + y, d.width, d.height);
	}

	/** The visible part of the palette, in the coordinates of relativeTo. */
	public Rectangle getScrollArea(JComponent relativeTo)
	{
		return SwingUtilities.convertRectangle(scroller.getViewport(), new Rectangle(scroller.getViewport().getSize()), relativeTo);
	}

	/** A block dragged out of the palette and dropped nowhere is simply dropped. */
	@Override
	public void dragCancelled(Block block)
	{
		page.repaint();
	}
}
