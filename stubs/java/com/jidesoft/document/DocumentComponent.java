// Stand-in for com.jidesoft.document.DocumentComponent (the commercial JIDE Docking module, served by no registry): one
// document (a component under a unique name, shown with a title) of a DocumentPane.
package com.jidesoft.document;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class DocumentComponent
{
	private final JComponent component;
	private String name;
	private String title;
	private boolean closable = true;
	private boolean allowClosing = true;
	private Component defaultFocusComponent;
	private final List<DocumentComponentListener> listeners = new ArrayList<DocumentComponentListener>();

	public DocumentComponent(JComponent component, String name, String title)
	{
		this.component = component;
		this.name = name;
		this.title = title;
	}

	public JComponent getComponent()
	{
		return component;
	}

	public String getName()
	{
		return name;
	}

	void setName(String name)
	{
		this.name = name;
	}

	public String getTitle()
	{
		return title;
	}

	/** Shown after DocumentPane.updateDocument(name). */
	public void setTitle(String title)
	{
		this.title = title;
	}

	/** The title, or the name when there is none. */
	public String getDisplayTitle()
	{
		return title != null ? title : name;
	}

	public boolean isClosable()
	{
		return closable;
	}

	public void setClosable(boolean closable)
	{
		this.closable = closable;
	}

	public boolean isAllowClosing()
	{
		return allowClosing;
	}

	/** false, set by a closing listener, keeps the document open. */
	public void setAllowClosing(boolean allowClosing)
	{
		this.allowClosing = allowClosing;
	}

	public Component getDefaultFocusComponent()
	{
		return defaultFocusComponent;
	}

	public void setDefaultFocusComponent(Component c)
	{
		defaultFocusComponent = c;
	}

	public void addDocumentComponentListener(DocumentComponentListener l)
	{
		listeners.add(l);
	}

	void fire(int id)
	{
		DocumentComponentEvent e = new DocumentComponentEvent(this, id);
		for(DocumentComponentListener l : new ArrayList<DocumentComponentListener>(listeners))
		{
			switch(id)
			{
				case DocumentComponentEvent.DOCUMENT_COMPONENT_OPENED: l.documentComponentOpened(e); break;
				case DocumentComponentEvent.DOCUMENT_COMPONENT_CLOSING: l.documentComponentClosing(e); break;
				case DocumentComponentEvent.DOCUMENT_COMPONENT_CLOSED: l.documentComponentClosed(e); break;
				case DocumentComponentEvent.DOCUMENT_COMPONENT_ACTIVATED: l.documentComponentActivated(e); break;
				case DocumentComponentEvent.DOCUMENT_COMPONENT_DEACTIVATED: l.documentComponentDeactivated(e); break;
				default: break;
			}
		}
	}
}
