// Stand-in for com.jidesoft.docking.DockContext (the commercial JIDE Docking module, served by no registry): where a
// DockableFrame starts out.
package com.jidesoft.docking;

public class DockContext
{
	public static final int DOCK_SIDE_NORTH = 1;
	public static final int DOCK_SIDE_SOUTH = 2;
	public static final int DOCK_SIDE_EAST = 4;
	public static final int DOCK_SIDE_WEST = 8;

	public static final int STATE_FRAMEDOCKED = 1;
	public static final int STATE_AUTOHIDE = 2;

	private int initSide = DOCK_SIDE_WEST;
	private int initIndex;
	private int initMode = STATE_FRAMEDOCKED;

	public int getInitSide()
	{
		return initSide;
	}

	public void setInitSide(int initSide)
	{
		this.initSide = initSide;
	}

	public int getInitIndex()
	{
		return initIndex;
	}

	public void setInitIndex(int initIndex)
	{
		this.initIndex = initIndex;
	}

	public int getInitMode()
	{
		return initMode;
	}

	/** STATE_AUTOHIDE starts the frame collapsed at its side. */
	public void setInitMode(int initMode)
	{
		this.initMode = initMode;
	}
}
