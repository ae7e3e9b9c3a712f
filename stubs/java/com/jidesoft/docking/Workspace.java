// Stand-in for com.jidesoft.docking.Workspace (the commercial JIDE Docking module, served by no registry): the central area
// of a DockingManager, which the docked frames surround.
package com.jidesoft.docking;

import javax.swing.JPanel;

public class Workspace extends JPanel
{
	/** Whether frames may be docked inside the workspace itself: this DockingManager never docks them there. */
	public void setAcceptDockableFrame(boolean accept)
	{
	}
}
