// Stand-in for com.jidesoft.docking.DockableFrame (the commercial JIDE Docking module, served by no registry): a titled
// panel that a DockingManager lays out at one side of its workspace.
package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DockableFrame extends JPanel
{
	private final DockContext context = new DockContext();
	private final JLabel titleBar = new JLabel();
	private final JPanel contentPane = new JPanel(new BorderLayout());
	private String tabTitle;
	private String sideTitle;
	private int availableButtons = -1;
	private boolean floatable = true, hidable = true, autohidable = true, showContextMenu = true;

	public DockableFrame(String key)
	{
		this(key, null);
	}

	public DockableFrame(String key, Icon icon)
	{
		super(new BorderLayout());
		setName(key);
		titleBar.setText(key);
		titleBar.setIcon(icon);
		titleBar.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 0));
		add(titleBar, BorderLayout.NORTH);
		add(contentPane, BorderLayout.CENTER);
	}

	public DockContext getContext()
	{
		return context;
	}

	public Container getContentPane()
	{
		return contentPane;
	}

	public void setTitle(String title)
	{
		titleBar.setText(title);
	}

	public String getTitle()
	{
		return titleBar.getText();
	}

	void setShowTitleBar(boolean show)
	{
		titleBar.setVisible(show);
	}

	/** The title on the tab when frames share a side. */
	public String getTabTitle()
	{
		return tabTitle != null ? tabTitle : getTitle();
	}

	public void setTabTitle(String tabTitle)
	{
		this.tabTitle = tabTitle;
	}

	public void setSideTitle(String sideTitle)
	{
		this.sideTitle = sideTitle;
	}

	/** The title bar buttons, 0 for none (this stand-in's title bar has none). */
	public void setAvailableButtons(int buttons)
	{
		availableButtons = buttons;
	}


	public void setFloatable(boolean floatable)
	{
		this.floatable = floatable;
	}


	public void setHidable(boolean hidable)
	{
		this.hidable = hidable;
	}


	public void setAutohidable(boolean autohidable)
	{
		this.autohidable = autohidable;
	}


	public void setShowContextMenu(boolean show)
	{
		showContextMenu = show;
	}

}
