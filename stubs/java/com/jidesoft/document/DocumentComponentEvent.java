// Stand-in for com.jidesoft.document.DocumentComponentEvent (the commercial JIDE Docking module, served by no registry).
package com.jidesoft.document;

import java.util.EventObject;

public class DocumentComponentEvent extends EventObject
{
	public static final int DOCUMENT_COMPONENT_OPENED = 5001;
	public static final int DOCUMENT_COMPONENT_CLOSING = 5002;
	public static final int DOCUMENT_COMPONENT_CLOSED = 5003;
	public static final int DOCUMENT_COMPONENT_MOVING = 5004;
	public static final int DOCUMENT_COMPONENT_MOVED = 5005;
	public static final int DOCUMENT_COMPONENT_ACTIVATED = 5006;
	public static final int DOCUMENT_COMPONENT_DEACTIVATED = 5007;

	private final int id;

	public DocumentComponentEvent(DocumentComponent source, int id)
	{
		super(source);
		this.id = id;
	}

	public int getID()
	{
		return id;
	}

	public DocumentComponent getDocumentComponent()
	{
		return (DocumentComponent) getSource();
	}
}
