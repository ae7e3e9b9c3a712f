// Stand-in for com.jidesoft.document.DocumentComponentListener (the commercial JIDE Docking module, served by no registry):
// told of a document's life in a DocumentPane.
package com.jidesoft.document;

import java.util.EventListener;

public interface DocumentComponentListener extends EventListener
{
	void documentComponentOpened(DocumentComponentEvent e);

	/** Calling setAllowClosing(false) on the document here keeps it open. */
	void documentComponentClosing(DocumentComponentEvent e);

	void documentComponentClosed(DocumentComponentEvent e);

	void documentComponentMoving(DocumentComponentEvent e);

	void documentComponentMoved(DocumentComponentEvent e);

	void documentComponentActivated(DocumentComponentEvent e);

	void documentComponentDeactivated(DocumentComponentEvent e);
}
