// Stand-in for com.jidesoft.document.DocumentPane (the commercial JIDE Docking module, served by no registry): documents
// kept by unique name and shown as the tabs of one JideTabbedPane, with vetoable closing and activation events.
package com.jidesoft.document;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.jidesoft.swing.JideTabbedPane;

public class DocumentPane extends JPanel
{
	/** Sets up each tabbed pane the DocumentPane makes. */
	public interface TabbedPaneCustomizer
	{
		void customize(JideTabbedPane tabbedPane);
	}

	private final Map<String, DocumentComponent> documents = new LinkedHashMap<String, DocumentComponent>();
	private TabbedPaneCustomizer customizer;
	private JideTabbedPane tabs;
	private DocumentComponent active;

	public DocumentPane()
	{
		super(new BorderLayout());
	}

	/** Whether documents may be split into several tab groups: this pane keeps a single group. */
	public void setGroupsAllowed(boolean groupsAllowed)
	{
	}

	public void setTabbedPaneCustomizer(TabbedPaneCustomizer customizer)
	{
		this.customizer = customizer;
		if(tabs != null && customizer != null)
			customizer.customize(tabs);
	}

	/** The tabbed pane, made (and customized) when the first document opens. */
	private JideTabbedPane tabs()
	{
		if(tabs == null)
		{
			tabs = new JideTabbedPane();
			tabs.addChangeListener(e -> selectionChanged());
			add(tabs, BorderLayout.CENTER);
			if(customizer != null)
				customizer.customize(tabs);
			revalidate();
		}
		return tabs;
	}

	public void openDocument(DocumentComponent dc)
	{
		if(documents.containsKey(dc.getName()))
			throw new IllegalArgumentException("A document named " + dc.getName() + " is already open.");
		documents.put(dc.getName(), dc);
		dc.fire(DocumentComponentEvent.DOCUMENT_COMPONENT_OPENED);
		tabs().addTab(dc.getDisplayTitle(), dc.getComponent());
		selectionChanged();
	}

	public boolean isDocumentOpened(String name)
	{
		return documents.containsKey(name);
	}

	public DocumentComponent getDocument(String name)
	{
		return documents.get(name);
	}

	public void setActiveDocument(String name)
	{
		DocumentComponent dc = documents.get(name);
		if(dc == null)
			throw new IllegalArgumentException("No document named " + name);
		tabs().setSelectedComponent(dc.getComponent());
		selectionChanged();
	}

	public DocumentComponent getActiveDocument()
	{
		return active;
	}

	public String getActiveDocumentName()
	{
		return active == null ? null : active.getName();
	}

	/** The name of the document whose component is c or holds c; null if none does. */
	public String getNameOf(Component c)
	{
		for(; c != null; c = c.getParent())
			for(DocumentComponent dc : documents.values())
				if(dc.getComponent() == c)
					return dc.getName();
		return null;
	}

	public void renameDocument(String oldName, String newName)
	{
		DocumentComponent dc = documents.get(oldName);
		if(dc == null || oldName.equals(newName))
			return;
		if(documents.containsKey(newName))
			throw new IllegalArgumentException("A document named " + newName + " is already open.");
		Map<String, DocumentComponent> copy = new LinkedHashMap<String, DocumentComponent>(documents);
		documents.clear();
		for(Map.Entry<String, DocumentComponent> e : copy.entrySet())
			documents.put(e.getKey().equals(oldName) ? newName : e.getKey(), e.getValue());
		dc.setName(newName);
	}

	/** Shows the document's current title on its tab. */
	public void updateDocument(String name)
	{
		DocumentComponent dc = documents.get(name);
		if(dc == null || tabs == null)
			return;
		int i = tabs.indexOfComponent(dc.getComponent());
		if(i != -1)
			tabs.setTitleAt(i, dc.getDisplayTitle());
	}

	/** Closes the document unless it is not closable or a closing listener vetoes it. */
	public void closeSingleDocument(String name)
	{
		DocumentComponent dc = documents.get(name);
		if(dc == null || !dc.isClosable())
			return;
		dc.setAllowClosing(true);
		dc.fire(DocumentComponentEvent.DOCUMENT_COMPONENT_CLOSING);
		if(!dc.isAllowClosing() || documents.get(name) != dc)
		{
			dc.setAllowClosing(true);
			return;
		}
		documents.remove(name);
		if(active == dc)
		{
			active = null;
			dc.fire(DocumentComponentEvent.DOCUMENT_COMPONENT_DEACTIVATED);
		}
		tabs.remove(dc.getComponent());
		dc.fire(DocumentComponentEvent.DOCUMENT_COMPONENT_CLOSED);
		selectionChanged();
	}

	/** Closes every closable document (each may veto). */
	public void closeAll()
	{
		for(String name : new ArrayList<String>(documents.keySet()))
			closeSingleDocument(name);
	}

	public void nextDocument()
	{
		step(1);
	}

	public void prevDocument()
	{
		step(-1);
	}

	private void step(int d)
	{
		int n = tabs == null ? 0 : tabs.getTabCount();
		if(n > 1)
			tabs.setSelectedIndex((tabs.getSelectedIndex() + d + n) % n);
	}

	private void selectionChanged()
	{
		Component c = tabs == null ? null : tabs.getSelectedComponent();
		DocumentComponent now = null;
		for(DocumentComponent dc : documents.values())
			if(dc.getComponent() == c)
				now = dc;
		if(now == active)
			return;
		DocumentComponent old = active;
		active = now;
		if(old != null)
			old.fire(DocumentComponentEvent.DOCUMENT_COMPONENT_DEACTIVATED);
		if(now != null)
		{
			now.fire(DocumentComponentEvent.DOCUMENT_COMPONENT_ACTIVATED);
			Component focus = now.getDefaultFocusComponent();
			if(focus != null)
				SwingUtilities.invokeLater(focus::requestFocusInWindow);
		}
	}
}
