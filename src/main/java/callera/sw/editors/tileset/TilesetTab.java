/*
 * Edits one tileset. A toolbar of grid operations acts on the selected column and row, and a Grid
 * component draws every tile and sets that selection on click. The selection fields col and row
 * are shared by the buttons, selectedTile and Grid. Each button clamps them after its operation so
 * they follow a shrinking grid. An empty tileset is filled from a sheet before its images load,
 * and closeAfterOpen reports when that import was abandoned.
 */
package callera.sw.editors.tileset;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;

import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.core.lib.tile.AutotileFormat;
import callera.sw.app.TaskManager;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;
import callera.sw.data.Frame;
import callera.sw.data.TileAnimation;
import callera.sw.editors.ResourceTab;
import callera.sw.editors.font.FontPage;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;
import callera.sw.util.gfx.ImageUtil;

/**
 * The tab of a tileset: its grid of tiles, the grid operations of EditableTileset on the selected
 * cell's row or column, and an autotile template for the selected tile. A new tileset first asks
 * for its sheet image and tile size; when the user cancels, the tab closes at once.
 */
public class TilesetTab extends ResourceTab
{
	private static final Logger log = Logger.getLogger(TilesetTab.class);
	private static final LanguagePack lang = LanguagePack.get();

	private final EditableTileset tileset;
	private final Grid grid = new Grid();
	/**
	 * Set only in the constructor. It is true when the empty tileset's import was cancelled or
	 * failed.
	 */
	private boolean cancelled;
	/**
	 * Zero-based selected cell, starting at 0,0.
	 */
	private int col;
	private int row;

	public TilesetTab(CalleraDoc doc, EditableTileset tileset)
	{
		super(doc);
		this.tileset = tileset;

		if(tileset.getTiles().isEmpty())
		{
			// Only a tileset with no tiles asks for a sheet.
			cancelled = !importSheet();
		}

		// A cancelled import skips loadImages, but the tab is still built.
		if(!cancelled)
		{
			tileset.loadImages();
		}

		JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		bar.setOpaque(false);
		// Each lambda reads row and col when it is clicked, so it always acts on the current
		// selection.
		bar.add(button("tileset.row.add", () -> tileset.addRowAfter(row)));
		bar.add(button("tileset.row.copy", () -> tileset.copyRow(row)));
		bar.add(button("tileset.row.remove", () -> tileset.removeRow(row)));
		bar.add(button("tileset.col.add", () -> tileset.addColumnAfter(col)));
		bar.add(button("tileset.col.copy", () -> tileset.copyColumn(col)));
		bar.add(button("tileset.col.remove", () -> tileset.removeColumn(col)));
		bar.add(button("tileset.tile.clear", () -> tileset.clearTileAt(col, row)));
		bar.add(button("tileset.tile.autotile", this::makeAutotile));

		add(bar, BorderLayout.NORTH);
		add(new JScrollPane(grid), BorderLayout.CENTER);
	}

	public boolean closeAfterOpen()
	{
		return cancelled;
	}

	@Override
	protected void markAsMustWrite()
	{
		tileset.markAsMustWrite();
	}

	private JButton button(String key, final Runnable op)
	{
		JButton b = new JButton(lang.get(key));
		b.addActionListener(e ->
		{
			// Operations run only on a grid with at least one column and one row; otherwise the
			// click does nothing.
			if(tileset.getFramesAcross() > 0 && tileset.getFramesDown() > 0)
			{
				op.run();
				// Clamps the selection after a removal. With 4 columns and col 3, removing one
				// leaves 3 across, so col becomes 2. If no columns remain, col becomes -1.
				col = Math.min(col, tileset.getFramesAcross() - 1);
				row = Math.min(row, tileset.getFramesDown() - 1);
				changed();
				grid.revalidate();
				grid.repaint();
			}
		});
		return b;
	}

	private EditableTile selectedTile()
	{
		// Row-major index: with 8 across, row 2 col 3 gives 19. Any index outside the tile list,
		// including a negative one, gives null.
		int i = row * tileset.getFramesAcross() + col;
		return i >= 0 && i < tileset.getTiles().size() ? tileset.getTiles().get(i) : null;
	}

	/**
	 * Fills the new tileset from a sheet image cut into tiles of the size the user gives.
	 */
	private boolean importSheet()
	{
		TaskManager.preShowDialog();
		File f = UI.showOpenImageChooser(lang.get("tileset.import"));
		TaskManager.postShowDialog();

		if(f == null)
		{
			return false;
		}

		JSpinner tw = FontPage.createSpinner(1024, 1);
		JSpinner th = FontPage.createSpinner(1024, 1);
		// The spinners start at the tileset's current tile size.
		tw.setValue(tileset.getTileWidth());
		th.setValue(tileset.getTileHeight());
		JPanel p = new JPanel();
		p.add(new JLabel(lang.get("tileset.tilesize")));
		p.add(tw);
		p.add(th);

		// Any answer but OK, including closing the dialog, abandons the import.
		if(JOptionPane.showConfirmDialog(this, p, lang.get("tileset.import"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
		{
			return false;
		}

		try
		{
			BufferedImage sheet = ImageUtil.readRasterImage(f);
			int w = (Integer) tw.getValue();
			int h = (Integer) th.getValue();
			// Only whole tiles count. A 100x64 sheet with 32x32 tiles gives 3 across and 2 down,
			// and the leftover strip is dropped. A sheet smaller than one tile still gives 1.
			int across = Math.max(1, sheet.getWidth() / w);
			int down = Math.max(1, sheet.getHeight() / h);

			tileset.setTileWidth(w);
			tileset.setTileHeight(h);
			tileset.setFramesAcross(across);
			tileset.setFramesDown(down);
			// Loading the sized tileset while it has no tiles marks its images as loaded, so the
			// new tiles keep their images.
			tileset.loadImages();

			Map<Scale, BufferedImage[]> images = new EnumMap<Scale, BufferedImage[]>(Scale.class);
			// The map is built once and handed to every tile's animation.
			images.put(Scale.X1, ImageUtil.readSpriteSheet(sheet, across, down, across * down));

			for(int i = 0; i < across * down; i++)
			{
				TileAnimation anim = new TileAnimation(tileset, i, i, "", new HashMap<>(), true, false, null, new int[] {100}, images);
				tileset.addTile(new EditableTile(tileset, i, i, anim, -1, "", null));
			}

			tileset.memoryUsageUpdated();
			return true;
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			// A read failure is only logged; the constructor then treats it like a cancel.
			return false;
		}
	}

	/**
	 * Makes the selected tile an autotile of a format the user picks, from a template image of
	 * that format's layout.
	 */
	private void makeAutotile()
	{
		EditableTile tile = selectedTile();

		// Needs a selected tile and at least one autotile format from the open game.
		if(tile == null || Game.getGame().getAutotileFormats().isEmpty())
		{
			return;
		}

		JComboBox<AutotileFormat> formats = new JComboBox<AutotileFormat>(Game.getGame().getAutotileFormats().values().toArray(new AutotileFormat[0]));
		// Shows each format by its name field; a null value shows an empty label.
		formats.setRenderer((list, value, index, selected, focus) -> new JLabel(value == null ? "" : value.name));

		// The format is chosen before the image. Cancelling either dialog leaves the tile
		// unchanged.
		if(JOptionPane.showConfirmDialog(this, formats, lang.get("tileset.tile.autotile"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
		{
			return;
		}

		TaskManager.preShowDialog();
		File f = UI.showOpenImageChooser(lang.get("tileset.tile.autotile"));
		TaskManager.postShowDialog();

		try
		{
			if(f != null)
			{
				BufferedImage image = ImageUtil.readRasterImage(f);
				TileAnimation anim = tile.getAnimation();
				// The order is: take out the old frame 0, unload the scaled images, add the
				// template as the X1 frame, set the format, and finally call
				// loadAutotileAnimations.
				anim.removeFrame(0);
				anim.unloadScaledImages();
				anim.addFrame(new Frame(image, 100), Scale.X1);
				anim.setAutotileFormat((AutotileFormat) formats.getSelectedItem());
				tile.loadAutotileAnimations();
			}
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * The tiles drawn at X1 in their grid; a click selects a cell.
	 */
	private final class Grid extends JComponent
	{
		Grid()
		{
			addMouseListener(new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					// Integer division maps pixels to cells. With 32-pixel tiles a cell is 33
					// wide, so x 70 is column 2. Clicks past the last column or row keep the old
					// selection.
					int c = e.getX() / cellWidth();
					int r = e.getY() / cellHeight();

					if(c < tileset.getFramesAcross() && r < tileset.getFramesDown())
					{
						col = c;
						row = r;
						repaint();
					}
				}
			});
		}

		private int cellWidth()
		{
			// The extra pixel leaves a one-pixel gap between cells. The max keeps a zero tile size
			// from dividing by zero in the click handler.
			return Math.max(1, tileset.getTileWidth()) + 1;
		}

		private int cellHeight()
		{
			return Math.max(1, tileset.getTileHeight()) + 1;
		}

		@Override
		public Dimension getPreferredSize()
		{
			// The scroll pane sizes itself from this, so revalidate after a grid operation updates
			// the scrollable area.
			return new Dimension(tileset.getFramesAcross() * cellWidth(), tileset.getFramesDown() * cellHeight());
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			for(int i = 0; i < tileset.getTiles().size(); i++)
			{
				EditableTile t = tileset.getTiles().get(i);
				// Position comes from the tile's list index. With 4 across and 33-pixel cells,
				// index 10 lands at 66,66. The max avoids dividing by zero when there are no
				// columns.
				int x = (i % Math.max(1, tileset.getFramesAcross())) * cellWidth();
				int y = (i / Math.max(1, tileset.getFramesAcross())) * cellHeight();
				// A null tile or missing image leaves its cell empty. Images are drawn at the cell
				// size minus the gap pixel.
				Image img = t == null ? null : t.getDefaultAnimation().getImage(0);

				if(img != null)
				{
					g.drawImage(img, x, y, cellWidth() - 1, cellHeight() - 1, null);
				}
			}

			g.setColor(Color.YELLOW);
			// The frame sits inside the selected cell, covering the image area.
			g.drawRect(col * cellWidth(), row * cellHeight(), cellWidth() - 1, cellHeight() - 1);
		}
	}
}
