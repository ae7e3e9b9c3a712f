package callera.sw.editors.snippet.designer.search;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.Logger;

import callera.core.engine.snippet.ISnippet;
import callera.core.lib.Game;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.editors.snippet.designer.block.Block;

/**
 * Finds blocks: marks found blocks on their canvas with a translucent frame for a few seconds,
 * and searches the design-mode behaviors of the game for blocks a pattern picks.
 */
public class BlockFinder
{
	private static final Logger log = Logger.getLogger(BlockFinder.class);

	private final List<Marker> markers = new ArrayList<Marker>();
	private final Timer fade = new Timer(6000, e -> clearHighlights());

	public BlockFinder()
	{
		fade.setRepeats(false);
	}

	/** Marks b on its edit area and scrolls the first mark into view. */
	public void addHighlight(Block b)
	{
		EditArea area = b.getEditArea();

		if(area == null)
		{
			return;
		}

		Rectangle r = SwingUtilities.convertRectangle(b.getParent(), b.getBounds(), area);
		r.grow(3, 3);
		Marker m = new Marker(area);
		area.add(m, 0);
		m.setBounds(r);
		area.repaint(r);

		if(markers.isEmpty())
		{
			area.scrollRectToVisible(r);
		}

		markers.add(m);
		fade.restart();
	}

	public void clearHighlights()
	{
		for(Marker m : markers)
		{
			Container parent = m.getParent();

			if(parent != null)
			{
				parent.remove(m);
				parent.repaint(m.getX(), m.getY(), m.getWidth(), m.getHeight());
			}
		}

		markers.clear();
	}

	/** The design-mode behaviors that have a block the pattern picks. */
	public List<ISnippet> findBehaviors(BlockPattern pattern)
	{
		List<ISnippet> found = new ArrayList<ISnippet>();

		if(Game.getGame() == null)
		{
			return found;
		}

		for(ISnippet s : Game.getGame().getSnippets())
		{
			if(!s.isDesignMode())
			{
				continue;
			}

			try
			{
				EditArea area = new EditArea(-1, null, null, s, null, true);

				if(area.hasPattern(pattern))
				{
					found.add(s);
				}
			}
			catch(RuntimeException e)
			{
				log.warn("Could not search behavior " + s.getName(), e);
			}
		}

		return found;
	}

	private static final class Marker extends JComponent
	{
		private static final long serialVersionUID = 1L;

		Marker(EditArea area)
		{
			setOpaque(false);
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			g.setColor(new Color(255, 230, 0, 90));
			g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
			g.setColor(new Color(255, 200, 0));
			g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
		}
	}
}
