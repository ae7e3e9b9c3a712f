/*
 * Moves a dragged block, and every block of its parent group, out of their containers onto a
 * transparent glass pane at the same position on screen, then shifts them by each mouse delta.
 * While a drag runs, an application-wide mouse listener drives both the movement and the release,
 * and a 10 ms timer repeats hover reports to the hover component under the mouse. beginDrag must
 * come first because it sets the block and source that mouseMoved, tickHover and drop read. drop
 * clears them in a finally block, so the drag ends even when a drop listener throws.
 */
package callera.sw.editors.snippet.designer.dnd;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.Group;

/**
 * Drags blocks between palettes and edit areas. The dragged block (with the rest of its group) is
 * lifted onto the window's glass pane and follows the mouse; the components under the mouse are
 * told about it (BlockDragListener, BlockHoverListener) and the one under the release point gets
 * the drop (BlockDropListener), or the source is told the drag was cancelled.
 */
public class BlockDragManager
{
	/**
	 * Set by the most recent constructor call; get() creates an instance only when none exists
	 * yet.
	 */
	private static BlockDragManager instance;

	private final BlockGlassPane glassPane = new BlockGlassPane();
	/**
	 * Components that report hovers through a separate listener instead of implementing
	 * BlockHoverListener themselves; consulted both when finding the hover target and when
	 * dispatching to it.
	 */
	private final Map<Component, BlockHoverListener> hoverComponents = new HashMap<Component, BlockHoverListener>();
	/**
	 * Every component moved onto the glass pane during the current drag, so each mouse move can
	 * shift them together and drop can take them off again.
	 */
	private final List<Component> lifted = new ArrayList<Component>();
	/**
	 * Grab point inside the dragged block, in the block's own coordinates.
	 */
	private final Point anchor = new Point();
	private BlockDragSource source;
	private Block block;
	private Component dragTarget;
	private Component hoverTarget;
	/**
	 * Last mouse position in glass-pane coordinates; each mouse event is applied as a delta from
	 * it.
	 */
	private Point lastMouse = new Point();
	private long hoverStart;

	/**
	 * Runs only between beginDrag and drop, which start and stop it.
	 */
	private final Timer hoverTimer = new Timer(10, e -> tickHover());

	private final AWTEventListener mouseTracker = new AWTEventListener()
	{
		public void eventDispatched(AWTEvent event)
		{
			// The listener receives every mouse event in the application, so events are ignored
			// unless a drag is active.
			if(!(event instanceof MouseEvent) || block == null)
			{
				return;
			}

			MouseEvent e = (MouseEvent) event;

			// Moves and drags are handled alike, so the blocks follow the mouse whether or not a
			// button is reported held.
			if(e.getID() == MouseEvent.MOUSE_DRAGGED || e.getID() == MouseEvent.MOUSE_MOVED)
			{
				mouseMoved(e);
			}
			else if(e.getID() == MouseEvent.MOUSE_RELEASED)
			{
				// A release anywhere ends the drag.
				drop(e);
			}
		}
	};

	public BlockDragManager()
	{
		instance = this;
	}

	public static BlockDragManager get()
	{
		if(instance == null)
		{
			instance = new BlockDragManager();
		}

		return instance;
	}

	/** A left-button press or drag, not a popup gesture. */
	public static boolean shouldBeginDrag(MouseEvent e)
	{
		return SwingUtilities.isLeftMouseButton(e) && !e.isPopupTrigger();
	}

	public boolean isDragging()
	{
		return block != null;
	}

	public Point getDragAnchor()
	{
		return new Point(anchor);
	}

	public BlockGlassPane getGlassPane()
	{
		return glassPane;
	}

	/** Restarts the hover time, so the current hover counts as new. */
	public void resetDragTimer()
	{
		hoverStart = System.currentTimeMillis();
	}

	/** Makes c report hovers to listener; a null listener unregisters c. */
	public void registerHoverComponent(Component c, BlockHoverListener listener)
	{
		if(listener == null)
		{
			hoverComponents.remove(c);
		}
		else
		{
			hoverComponents.put(c, listener);
		}
	}

	/** Starts dragging b from source; the anchor is the grab point inside the block. */
	public void beginDrag(BlockDragSource source, Block b, int anchorX, int anchorY)
	{
		// A second beginDrag during a drag is ignored, as is a block with no container, whose
		// position could not be converted to the glass pane.
		if(block != null || b.getParent() == null)
		{
			return;
		}

		this.source = source;
		block = b;
		anchor.setLocation(anchorX, anchorY);

		// A block in a group takes every block of that group with it, including wrapper children;
		// a lone block is lifted alone, with its brace and bottom cap if it is a wrapper.
		if(b.hasParentGroup())
		{
			liftGroup(b.getParentGroup());
		}
		else
		{
			lift(b);
		}

		glassPane.setVisible(true);
		// The grab point, converted to glass-pane coordinates, becomes the starting mouse
		// position: a block at (40, 100) grabbed at (5, 8) starts from (45, 108) in its parent's
		// space.
		Point p = SwingUtilities.convertPoint(b.getParent(), b.getX() + anchorX, b.getY() + anchorY, glassPane);
		lastMouse = p;
		resetDragTimer();
		Toolkit.getDefaultToolkit().addAWTEventListener(mouseTracker, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		hoverTimer.start();
		glassPane.repaint();
	}

	private void liftGroup(Group g)
	{
		// Iterates over a copy of the group's list, because blocks are removed from their
		// containers during the loop.
		for(Block b : new ArrayList<Block>(g.getBlocks()))
		{
			lift(b);

			if(b.isWrapper())
			{
				// A wrapper's children sit in their own group, which is lifted recursively.
				liftGroup(b.getChildGroup());
			}
		}
	}

	private void lift(Block b)
	{
		liftComponent(b);

		if(b.isWrapper())
		{
			liftComponent(b.getBrace());
			liftComponent(b.getBottomCap());
		}
	}

	private void liftComponent(JComponent c)
	{
		Container parent = c.getParent();

		// Skips a component that has no container or is already lifted, so nothing enters lifted
		// twice.
		if(parent == null || parent == glassPane)
		{
			return;
		}

		// The position is converted before removal, while the component still has a parent to
		// convert from.
		Point p = SwingUtilities.convertPoint(parent, c.getLocation(), glassPane);
		parent.remove(c);
		parent.repaint();
		// Index 0 places each newly lifted component in front of those lifted before it.
		glassPane.add(c, 0);
		c.setLocation(p);
		lifted.add(c);
	}

	private void mouseMoved(MouseEvent e)
	{
		Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), glassPane);
		// With a last position of (100, 50) and a new one of (104, 47), every lifted component
		// moves by (4, -3).
		int dx = p.x - lastMouse.x;
		int dy = p.y - lastMouse.y;
		lastMouse = p;

		for(Component c : lifted)
		{
			// Components that now have another container are left where they are.
			if(c.getParent() == glassPane)
			{
				c.setLocation(c.getX() + dx, c.getY() + dy);
			}
		}

		glassPane.repaint();
		// The search runs in the root pane's layered pane, not in the glass pane holding the
		// lifted blocks, so it finds what lies beneath them.
		Component over = componentAt(p);
		Component target = ancestor(over, BlockDragListener.class);

		// The previous target receives blockDraggedOut before the new target, if any, receives
		// blockDragged.
		if(target != dragTarget && dragTarget != null)
		{
			((BlockDragListener) dragTarget).blockDraggedOut(source, block);
		}

		dragTarget = target;

		if(target != null)
		{
			Point local = SwingUtilities.convertPoint(glassPane, p, target);
			((BlockDragListener) target).blockDragged(source, block, local.x, local.y);
		}

		Component hover = hoverComponentAt(over);

		// A change of hover component ends the old hover and restarts the clock, so the new
		// hover's time counts from zero.
		if(hover != hoverTarget)
		{
			endHover();
			hoverTarget = hover;
			resetDragTimer();
		}
	}

	private void tickHover()
	{
		if(block == null || hoverTarget == null)
		{
			return;
		}

		Point local = SwingUtilities.convertPoint(glassPane, lastMouse, hoverTarget);
		// Floored at 10, so the first tick of a hover reports 10 even when less time has passed.
		long millis = Math.max(10, System.currentTimeMillis() - hoverStart);
		hoverListener(hoverTarget).blockHovered(source, block, local.x, local.y, millis);
	}

	private void endHover()
	{
		if(hoverTarget != null)
		{
			hoverListener(hoverTarget).blockHoverEnded(source, block);
		}

		hoverTarget = null;
	}

	private BlockHoverListener hoverListener(Component c)
	{
		// A registered listener takes precedence; otherwise the component itself is the listener,
		// which hoverComponentAt ensures when nothing is registered for it.
		return hoverComponents.containsKey(c) ? hoverComponents.get(c) : (BlockHoverListener) c;
	}

	private void drop(MouseEvent e)
	{
		Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), glassPane);
		// Tracking stops before any listener runs, so no further mouse event reaches mouseMoved or
		// drop during the drop.
		Toolkit.getDefaultToolkit().removeAWTEventListener(mouseTracker);
		hoverTimer.stop();
		endHover();
		Block b = block;
		BlockDragSource s = source;
		// The drop target is the nearest BlockDropListener ancestor, which can differ from the
		// drag target found for BlockDragListener.
		Component target = ancestor(componentAt(p), BlockDropListener.class);

		// The drag target receives blockDraggedOut unless it is also the drop target.
		if(dragTarget != null && dragTarget != target)
		{
			((BlockDragListener) dragTarget).blockDraggedOut(s, b);
		}

		dragTarget = null;
		Point local = target == null ? null : SwingUtilities.convertPoint(glassPane, p, target);

		try
		{
			// When there is no target, or the target refuses the block, the source is told the
			// drag was cancelled.
			if(target != null && ((BlockDropListener) target).canAcceptBlock(s, b, local.x, local.y))
			{
				((BlockDropListener) target).blockDropped(s, b, local.x, local.y);
			}
			else
			{
				s.dragCancelled(b);
			}
		}
		finally
		{
			// Only components still on the glass pane are removed; those now in another container
			// keep it.
			for(Component c : lifted)
			{
				if(c.getParent() == glassPane)
				{
					glassPane.remove(c);
				}
			}

			lifted.clear();
			block = null;
			source = null;
			glassPane.setVisible(false);
		}
	}

	private Component componentAt(Point p)
	{
		// Before the pane is inside a window there is no root pane, and no component is found.
		JRootPane root = SwingUtilities.getRootPane(glassPane);

		if(root == null)
		{
			return null;
		}

		Point q = SwingUtilities.convertPoint(glassPane, p, root.getLayeredPane());
		return SwingUtilities.getDeepestComponentAt(root.getLayeredPane(), q.x, q.y);
	}

	private static Component ancestor(Component c, Class<?> type)
	{
		// Walks up from c, including c itself, to the first component of the given type; returns
		// null when there is none.
		while(c != null && !type.isInstance(c))
		{
			c = c.getParent();
		}

		return c;
	}

	private Component hoverComponentAt(Component c)
	{
		// Stops at a component that is a hover listener itself or has a registered listener.
		while(c != null && !(c instanceof BlockHoverListener) && !hoverComponents.containsKey(c))
		{
			c = c.getParent();
		}

		return c;
	}

	/**
	 * The glass pane that carries dragged blocks above the window.
	 */
	public static final class BlockGlassPane extends JComponent
	{
		private static final long serialVersionUID = 1L;

		public BlockGlassPane()
		{
			setLayout(null);
			setOpaque(false);
			setVisible(false);
		}

		/** The area dragged blocks may paint in: the whole pane. */
		public Rectangle getClip()
		{
			return new Rectangle(0, 0, getWidth(), getHeight());
		}
	}
}
