// Stand-in for com.jidesoft.docking.DockingManager (the commercial JIDE Docking module, served by no registry): lays its
// DockableFrames out around a Workspace in split panes and keeps the divider positions in a layout file.
package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import org.apache.log4j.Logger;

public class DockingManager
{
	private static final Logger log = Logger.getLogger(DockingManager.class);

	private static final int[] SIDES = {DockContext.DOCK_SIDE_WEST, DockContext.DOCK_SIDE_EAST, DockContext.DOCK_SIDE_NORTH, DockContext.DOCK_SIDE_SOUTH};

	private final Container contentContainer;
	private final Workspace workspace = new Workspace();
	private final List<DockableFrame> frames = new ArrayList<DockableFrame>();
	private final Properties layout = new Properties();
	private String layoutDirectory = ".";
	private String profileKey = "";
	private String layoutKey;
	private short version;
	private boolean usePref = true, easyTabDock, continuousLayout, showTitleBar = true, showContextMenu = true, loading;
	private int outlineMode, initSplitPriority;

	/** Frames and workspace are laid out in contentContainer. */
	public DockingManager(Container contentContainer)
	{
		this.contentContainer = contentContainer;
	}

	public Workspace getWorkspace()
	{
		return workspace;
	}

	public void addFrame(DockableFrame frame)
	{
		frames.add(frame);
		if(!loading)
			layOut();
	}

	/** Several frames on one side share it as tabs (else they are stacked). */
	public void setEasyTabDock(boolean easyTabDock)
	{
		this.easyTabDock = easyTabDock;
	}

	/** true keeps the layout in java.util.prefs, false in a file in the layout directory. */
	public void setUsePref(boolean usePref)
	{
		this.usePref = usePref;
	}

	public void setLayoutDirectory(String dir)
	{
		layoutDirectory = dir;
	}

	public void setProfileKey(String profileKey)
	{
		this.profileKey = profileKey;
	}

	/** How a dragged frame is drawn; frames here are not dragged, so it only is remembered. */
	public void setOutlineMode(int mode)
	{
		outlineMode = mode;
	}

	/** Even: the west and east frames lie inside the north and south ones; odd: the other way round. */
	public void setInitSplitPriority(int priority)
	{
		initSplitPriority = priority;
	}

	public void setContinuousLayout(boolean continuous)
	{
		continuousLayout = continuous;
	}

	/** This manager shows no context menus on its frames. */
	public void setShowContextMenu(boolean show)
	{
		showContextMenu = show;
	}

	public void setShowTitleBar(boolean show)
	{
		showTitleBar = show;
	}

	/** A stored layout of another version is ignored. */
	public void setVersion(short version)
	{
		this.version = version;
	}

	/** Frames added from now until loadLayoutDataFrom are laid out together then. */
	public void beginLoadLayoutData()
	{
		loading = true;
	}

	public void loadLayoutDataFrom(String key)
	{
		loading = false;
		layoutKey = key;
		layout.clear();
		try
		{
			if(usePref)
			{
				String s = java.util.prefs.Preferences.userNodeForPackage(DockingManager.class).get(profileKey + "." + key, null);
				if(s != null)
					layout.load(new java.io.StringReader(s));
			}
			else if(layoutFile().exists())
			{
				try(InputStream in = new FileInputStream(layoutFile()))
				{
					layout.load(in);
				}
			}
		}
		catch(IOException e)
		{
			log.warn("Could not read the layout " + key, e);
		}
		if(!String.valueOf(version).equals(layout.getProperty("version")))
			layout.clear();
		layOut();
	}

	private File layoutFile()
	{
		return new File(layoutDirectory, (profileKey.isEmpty() ? "" : profileKey + ".") + layoutKey + ".layout");
	}

	private void saveLayout()
	{
		if(layoutKey == null)
			return;
		layout.setProperty("version", String.valueOf(version));
		try
		{
			if(usePref)
			{
				java.io.StringWriter w = new java.io.StringWriter();
				layout.store(w, null);
				java.util.prefs.Preferences.userNodeForPackage(DockingManager.class).put(profileKey + "." + layoutKey, w.toString());
			}
			else
			{
				layoutFile().getParentFile().mkdirs();
				try(OutputStream out = new FileOutputStream(layoutFile()))
				{
					layout.store(out, "DockingManager layout");
				}
			}
		}
		catch(IOException e)
		{
			log.warn("Could not write the layout " + layoutKey, e);
		}
	}

	/**
	 * Frames stay where their context puts them: this stub builds fixed nested split panes from
	 * each frame's init side, index and mode, and an auto-hide side only starts with its divider
	 * at the edge. JIDE, by contrast, lets the user drag, float and auto-hide frames at run time.
	 */
	private void layOut()
	{
		Component inner = workspace;
		boolean eastWestFirst = initSplitPriority % 2 == 0;
		for(int i = 0; i < SIDES.length; i++)
		{
			int side = SIDES[eastWestFirst ? i : (i + 2) % 4];
			List<DockableFrame> onSide = new ArrayList<DockableFrame>();
			for(DockableFrame f : frames)
				if(f.getContext().getInitSide() == side)
					onSide.add(f);
			if(onSide.isEmpty())
				continue;
			onSide.sort(Comparator.comparingInt(f -> f.getContext().getInitIndex()));
			inner = split(side, sidePanel(onSide), inner, onSide.stream().allMatch(f -> f.getContext().getInitMode() == DockContext.STATE_AUTOHIDE));
		}
		contentContainer.removeAll();
		contentContainer.setLayout(new BorderLayout());
		contentContainer.add(inner, BorderLayout.CENTER);
		contentContainer.revalidate();
		contentContainer.repaint();
	}

	private Component sidePanel(List<DockableFrame> onSide)
	{
		for(DockableFrame f : onSide)
			f.setShowTitleBar(showTitleBar);
		if(onSide.size() == 1)
			return onSide.get(0);
		if(easyTabDock)
		{
			JTabbedPane tabs = new JTabbedPane();
			for(DockableFrame f : onSide)
				tabs.addTab(f.getTabTitle(), f);
			return tabs;
		}
		JPanel stack = new JPanel();
		stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
		for(DockableFrame f : onSide)
			stack.add(f);
		return stack;
	}

	private Component split(int side, Component frame, Component inner, boolean collapsed)
	{
		boolean horizontal = side == DockContext.DOCK_SIDE_WEST || side == DockContext.DOCK_SIDE_EAST;
		boolean first = side == DockContext.DOCK_SIDE_WEST || side == DockContext.DOCK_SIDE_NORTH;
		JSplitPane sp = new JSplitPane(horizontal ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT, continuousLayout,
			first ? frame : inner, first ? inner : frame);
		sp.setResizeWeight(first ? 0 : 1);
		sp.setOneTouchExpandable(true);
		sp.setBorder(null);
		String stored = layout.getProperty("divider." + side);
		if(stored != null)
			sp.setDividerLocation(Integer.parseInt(stored));
		else if(collapsed)
			sp.addComponentListener(new java.awt.event.ComponentAdapter()
			{
				public void componentResized(java.awt.event.ComponentEvent e)
				{
					sp.removeComponentListener(this);
					sp.setDividerLocation(first ? 0.0 : 1.0);
				}
			});
		sp.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, e ->
		{
			layout.setProperty("divider." + side, String.valueOf(sp.getDividerLocation()));
			saveLayout();
		});
		return sp;
	}
}
