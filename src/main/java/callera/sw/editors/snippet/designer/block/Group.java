package callera.sw.editors.snippet.designer.block;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.util.platform.haxe.sourcemap.HXSourceReference;

/**
 * A vertical stack of action blocks: a script on the canvas (its own ID) or the body of a wrapper
 * (ID -1). The blocks themselves sit directly on the edit area; the group lays them out.
 */
public class Group
{
	/** Children of a wrapper are indented by this much. */
	public static final int INDENT = 11;

	private int ID;
	private int eventID;
	private EditArea area;
	private Block wrapper;
	private final ArrayList<Block> blocks = new ArrayList<Block>();

	public Group(int ID, int eventID, EditArea area)
	{
		this.ID = ID;
		this.eventID = eventID;
		this.area = area;
	}

	/**
	 * Reads a group element. Its blocks are added to the area. The blocks of the area's loose group
	 * (ID -1, not top-level, no wrapper) stay loose and the returned group is empty.
	 */
	public static Group fromXML(EditArea area, Element e, boolean topLevel, Block wrapper, Block root, boolean headless, Element varE)
	{
		int ID = Integer.parseInt(e.getAttribute("id"));
		int eventID = e.hasAttribute("eventID") ? Integer.parseInt(e.getAttribute("eventID")) : (area != null ? area.getEventID() : -1);
		// A top-level group whose ID is -1 or taken in the area (pasted blocks) gets a free one.
		if(topLevel && wrapper == null && area != null && (ID == -1 || area.getGroup(ID) != null))
		{
			ID = area.nextGroupID();
		}

		Group g = new Group(wrapper != null ? -1 : ID, eventID, area);
		NodeList list = e.getChildNodes();

		for(int i = 0; i < list.getLength(); i++)
		{
			if(!(list.item(i) instanceof Element))
			{
				continue;
			}

			Block b = Block.fromXML((Element) list.item(i), area, null, wrapper != null ? root : null, headless, varE);

			if(b != null && (ID != -1 || wrapper != null))
			{
				// A normal block refuses a wrapper's group and stays loose.
				b.setParentGroup(g);

				if(b.getParentGroup() == g)
				{
					g.blocks.add(b);
				}
			}
		}

		return g;
	}

	public Element toXML(Document document)
	{
		Element e = document.createElement("group");
		e.setAttribute("id", String.valueOf(wrapper != null ? -1 : ID));

		if(wrapper == null)
		{
			e.setAttribute("eventID", String.valueOf(eventID));
		}

		for(Block b : blocks)
		{
			e.appendChild(b.toXML(document));
		}

		return e;
	}

	public int getID()
	{
		return ID;
	}

	public void setID(int ID)
	{
		this.ID = ID;
	}

	public int getEventID()
	{
		return eventID;
	}

	public void mountToWrapper(Block b)
	{
		wrapper = b;
	}

	public boolean hasWrapper()
	{
		return wrapper != null;
	}

	public Block getWrapper()
	{
		return wrapper;
	}

	public ArrayList<Block> getBlocks()
	{
		return blocks;
	}

	public Block get(int i)
	{
		return blocks.get(i);
	}

	public int getNumBlocks()
	{
		return blocks.size();
	}

	public Block getFirst()
	{
		return blocks.isEmpty() ? null : blocks.get(0);
	}

	public Block getLast()
	{
		return blocks.isEmpty() ? null : blocks.get(blocks.size() - 1);
	}

	public int indexOf(Block b)
	{
		return blocks.indexOf(b);
	}

	public boolean isFirst(Block b)
	{
		return getFirst() == b;
	}

	public boolean isLast(Block b)
	{
		return getLast() == b;
	}

	public int getPreferredHeight()
	{
		int h = 0;

		for(Block b : blocks)
		{
			h += b.getPreferredHeight();
		}

		return h;
	}

	/** The top-level group this group is (through wrappers) part of. */
	public Group getAncestralGroup()
	{
		if(wrapper != null && wrapper.getParentGroup() != null)
		{
			return wrapper.getParentGroup().getAncestralGroup();
		}

		return this;
	}

	public void refreshAncestralGroup()
	{
		getAncestralGroup().refreshPositions();
	}

	/** Stacks the blocks under the first one (or inside the wrapper) and resizes wrappers. */
	public void refreshPositions()
	{
		if(blocks.isEmpty() && wrapper == null)
		{
			return;
		}

		int x;
		int y;

		if(wrapper != null)
		{
			x = wrapper.getX() + INDENT;
			y = wrapper.getY() + wrapper.getPreferredSize().height;
		}
		else
		{
			x = getFirst().getX();
			y = getFirst().getY();
		}

		for(Block b : blocks)
		{
			if(area != null)
			{
				area.moveElement(b, x, y);
			}
			else
			{
				b.setBounds(x, y, b.getPreferredSize().width, b.getPreferredSize().height);
			}

			if(b.isWrapper())
			{
				b.getChildGroup().refreshPositions();
			}

			y += b.getPreferredHeight();
		}

		if(wrapper != null && wrapper.getBrace() != null)
		{
			wrapper.resetBraceHeight();
		}
	}

	public void insertBlockAtTop(Block b)
	{
		blocks.add(0, b);
		b.setParentGroup(this);
	}

	public void removeBlock(Block b)
	{
		if(blocks.remove(b) && b.getParentGroup() == this)
		{
			b.setParentGroup(null);
		}
	}

	private Group newGroup()
	{
		return new Group(area != null ? area.nextGroupID() : -1, eventID, area);
	}

	/** Takes block b alone out of this group into a new group. */
	public Group extract(Block b)
	{
		Group g = newGroup();
		blocks.remove(b);
		g.blocks.add(b);
		b.setParentGroup(g);
		return g;
	}

	/** Takes block b and every block below it out of this group into a new group. */
	public Group split(Block b)
	{
		Group g = newGroup();
		int i = blocks.indexOf(b);

		while(i >= 0 && i < blocks.size())
		{
			Block moved = blocks.remove(i);
			g.blocks.add(moved);
			moved.setParentGroup(g);
		}

		return g;
	}

	/** Moves all blocks of g into this group at position pos; g is left empty and unregistered. */
	public void combineAt(Group g, int pos)
	{
		if(g == null || g == this)
		{
			return;
		}

		pos = Math.max(0, Math.min(pos, blocks.size()));
		blocks.addAll(pos, g.blocks);

		for(Block b : g.blocks)
		{
			b.setParentGroup(this);
		}

		g.blocks.clear();

		if(g.area != null && g.area.getGroup(g.ID) == g)
		{
			g.area.removeGroup(g.ID);
		}
	}

	public void combineAtTop(Group g)
	{
		combineAt(g, 0);
	}

	public void combineAtBottom(Group g)
	{
		combineAt(g, blocks.size());
	}

	/** A copy of this group with copies of its blocks (registered in the area when top-level). */
	public Group duplicate(Block newWrapper, boolean withValues, boolean addToArea)
	{
		Group g = newWrapper == null ? newGroup() : new Group(-1, eventID, area);

		for(Block b : blocks)
		{
			Block c = b.clone(addToArea);
			g.blocks.add(c);
			c.setParentGroup(g);
		}

		if(newWrapper == null && addToArea && area != null)
		{
			area.addGroup(g);
		}

		return g;
	}

	/** Removes the blocks from the area; the group keeps them so an undo can put them back. */
	public void deleteAll()
	{
		if(area != null)
		{
			for(Block b : new ArrayList<Block>(blocks))
			{
				area.removeElement(b, false);
			}

			if(area.getGroup(ID) == this)
			{
				area.removeGroup(ID);
			}
		}
	}

	public void removeAllBlocksOfType(String tag)
	{
		for(Block b : new ArrayList<Block>(blocks))
		{
			b.removeAllBlocksOfType(tag);
		}
	}

	public void changeEditArea(EditArea area)
	{
		this.area = area;
		eventID = area != null ? area.getEventID() : eventID;

		for(Block b : blocks)
		{
			b.setEditArea(area);
		}
	}

	public Block getBlockForHXSourceLocation(HXSourceReference ref)
	{
		for(Block b : blocks)
		{
			Block found = b.getBlockForHXSourceLocation(ref);

			if(found != null)
			{
				return found;
			}
		}

		return null;
	}

	public void close()
	{
		blocks.clear();
		area = null;
		wrapper = null;
	}
}
