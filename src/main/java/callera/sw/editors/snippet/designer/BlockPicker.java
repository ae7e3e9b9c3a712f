/*
 * Builds the place-block menu on demand. The constructor only registers a loader, and fill runs
 * when the menu calls it, walking the primary palette tree into one submenu per category and
 * section. populateMenu lays each section out as a grid of coloured entries made by a factory.
 * Pressing an entry creates the block at the stored point, wraps a non-normal block in a new
 * group, records an undoable add and closes the whole menu chain.
 */
package callera.sw.editors.snippet.designer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.MenuSelectionManager;

import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.Group;
import callera.sw.editors.snippet.designer.palette.tree.BlockTagNode;
import callera.sw.editors.snippet.designer.palette.tree.CategoryNode;
import callera.sw.editors.snippet.designer.palette.tree.HeaderNode;
import callera.sw.editors.snippet.designer.palette.tree.PaletteNode;
import callera.sw.editors.snippet.designer.palette.tree.SectionNode;
import callera.sw.editors.snippet.designer.palette.tree.TreeNode;
import callera.sw.util.comp.GradientPanel;
import callera.sw.util.comp.menus.DelayedMenu;
import callera.sw.util.comp.menus.DelayedPopupMenu;
import callera.sw.util.comp.menus.LazyDelayedMenu;

/**
 * The "Place block" menu of an edit area: the palette as cascading menus; choosing a block puts a
 * new one at the point where the menu was opened.
 */
public class BlockPicker
{
	private final EditArea area;
	private final int x;
	private final int y;

	public BlockPicker(EditArea area, DelayedPopupMenu popup, LazyDelayedMenu menu, int x, int y)
	{
		this.area = area;
		this.x = x;
		this.y = y;
		menu.setLoader(() -> fill(popup, menu));
	}

	private void fill(DelayedPopupMenu popup, DelayedMenu menu)
	{
		// The factory ignores the parent menu and makes place entries that close the popup passed
		// to it as owner.
		MenuPanelFactory factory = (owner, parent, d) -> createPlacePanel(owner, d);

		for(CategoryNode c : PaletteNode.primaryTree.getElements())
		{
			DelayedMenu cm = new DelayedMenu(c.getTitle());
			menu.add(cm);

			for(SectionNode s : c.getElements())
			{
				ArrayList<Object> contents = new ArrayList<Object>();

				for(TreeNode n : s.getElements())
				{
					if(n instanceof HeaderNode)
					{
						// Glue before a later header ends the current row, so the header starts on
						// a fresh line; the first header needs none.
						if(!contents.isEmpty())
						{
							contents.add(Box.createGlue());
						}

						contents.add(new GradientPanel(((HeaderNode) n).getTitle(), c.getColor(), c.getColor().darker(), c.getColor().darker(), 18));
					}
					else if(n instanceof BlockTagNode)
					{
						for(String tag : ((BlockTagNode) n).getTags())
						{
							Definition d = Definitions.fetch(tag);

							// Tags with no definition and event blocks are left out of the menu.
							if(d != null && !d.isEvent())
							{
								contents.add(tag);
							}
						}
					}
				}

				// A section with no placeable block gets no submenu, while its category menu has
				// already been added.
				if(contents.isEmpty())
				{
					continue;
				}

				DelayedMenu sm = new DelayedMenu(s.getTitle());
				GridBagLayout layout = new GridBagLayout();
				// A grid bag layout on the popup lets entries sit two to a row.
				sm.getPopupMenu().setLayout(layout);
				populateMenu(layout, area, 2, popup, sm, contents.toArray(), factory);
				cm.add(sm);
			}
		}
	}

	private JPanel createPlacePanel(JComponent popup, Definition d)
	{
		JPanel p = new JPanel(new BorderLayout());
		JLabel l = new JLabel(d.parseForText());
		l.setForeground(Color.WHITE);
		p.add(l);
		p.setBackground(d.getColorTheme().main);
		p.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		p.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				Block b = Block.createBlock(d, area, x, y, true);
				b.setFieldDefaults();

				// A non-normal block gets a new group of its own, with the block at its top and
				// the group's positions refreshed.
				if(!b.isNormal())
				{
					Group g = area.createGroup(true);
					g.insertBlockAtTop(b);
					g.refreshPositions();
				}

				// The add is recorded on the edit in progress, finishEdit then closes that edit,
				// and the area is marked as changed.
				area.editInProgress.addEdit(area.new AddBlock(b, x, y));
				area.finishEdit();
				area.markDirty();
				popup.setVisible(false);

				// A DelayedPopupMenu closes its whole chain of submenus; any other owner falls
				// back to clearing Swing's selected menu path.
				if(popup instanceof DelayedPopupMenu)
				{
					((DelayedPopupMenu) popup).dismissHierarchy();
				}
				else
				{
					MenuSelectionManager.defaultManager().clearSelectedPath();
				}
			}

			@Override
			public void mouseEntered(MouseEvent e)
			{
				// Hovering shows the lighter theme colour; leaving restores the main colour.
				p.setBackground(d.getColorTheme().light1);
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				p.setBackground(d.getColorTheme().main);
			}
		});
		return p;
	}

	/**
	 * Lays out block entries in a grid of the given number of columns. contents holds tags (an
	 * entry each; unknown tags are skipped), null (an empty cell), header components (a full row)
	 * and Box glue (the end of a row block: the next entry starts a new row).
	 */
	public static void populateMenu(GridBagLayout layout, EditArea area, int columns, JComponent owner, DelayedMenu menu, Object[] contents, MenuPanelFactory factory)
	{
		// A column count below one is taken as one.
		columns = Math.max(1, columns);
		// Rows continue after any components already in the popup, so a second call appends below
		// the first.
		int row = menu.getPopupMenu().getComponentCount();
		int col = 0;

		for(Object o : contents)
		{
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(1, 2, 1, 2);
			Component comp = null;

			if(o instanceof String)
			{
				Definition d = Definitions.fetch((String) o);

				if(d == null)
				{
					continue;
				}

				comp = factory.createMenuPanel(owner, menu, d);
			}
			else if(o == null)
			{
				// A null takes up a cell without adding a component.
				col++;
			}
			else if(o instanceof Box.Filler)
			{
				// Glue starts a new row only when the current row has entries. With two columns,
				// three entries fill (r,0), (r,1) and (r+1,0); the glue then moves on to row r+2.
				if(col > 0)
				{
					row++;
					col = 0;
				}
			}
			else if(o instanceof Component)
			{
				if(col > 0)
				{
					row++;
				}

				comp = (Component) o;
				// A header spans the full width at column 0 of its own row, and the next entry
				// starts at column 0 of the row below.
				c.gridwidth = GridBagConstraints.REMAINDER;
				c.gridx = 0;
				c.gridy = row++;
				col = 0;
				layout.setConstraints(comp, c);
				menu.getPopupMenu().add(comp);
				continue;
			}

			// The wrap is checked before placing, so an entry arriving at a full row goes to
			// column 0 of the next row.
			if(col >= columns)
			{
				row++;
				col = 0;
			}

			if(comp != null)
			{
				c.gridx = col++;
				c.gridy = row;
				layout.setConstraints(comp, c);
				menu.getPopupMenu().add(comp);
			}
		}
	}
}
