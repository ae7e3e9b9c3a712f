/*
 * Edits a code behavior's source as plain text. The text comes from the behavior's in-memory code
 * or else its source file, and each insert or removal marks the document dirty once the editor is
 * attached. save keeps the text in memory and, for a full save, writes the file. An undo manager
 * records the edits for the Edit menu, and the caret position is kept as the tab's state.
 */
package callera.sw.editors.snippet.code;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.undo.UndoManager;

import org.apache.log4j.Logger;

import callera.core.engine.snippet.ISnippet;
import callera.core.lib.Game;
import callera.sw.app.doc.AbstractEditor;
import callera.sw.app.doc.AbstractEditorComponent;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.io.write.resource.SnippetsWriter;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;

/**
 * The document tab of a behavior written as Haxe code: a plain text editor of its .hx source.
 */
public class SnippetCodeTab extends JPanel implements AbstractEditorComponent
{
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(SnippetCodeTab.class);
	private static final LanguagePack lang = LanguagePack.get();

	private final CalleraDoc doc;
	private final ISnippet snippet;
	private final JTextArea code = new JTextArea();
	private final UndoManager undo = new UndoManager();
	private AbstractEditor editor;

	public SnippetCodeTab(CalleraDoc doc, ISnippet snippet)
	{
		super(new BorderLayout());
		this.doc = doc;
		this.snippet = snippet;
		code.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
		code.setTabSize(4);
		// The text is set before the listeners are added, so loading neither becomes an undo step
		// nor marks the document dirty.
		code.setText(loadSource());
		code.setCaretPosition(0);
		code.getDocument().addUndoableEditListener(undo);
		code.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				changed();
			}

			public void removeUpdate(DocumentEvent e)
			{
				changed();
			}

			public void changedUpdate(DocumentEvent e)
			{
			}
		});
		add(new JScrollPane(code));
	}

	private String loadSource()
	{
		// Code kept in memory is used before the file, so text saved only to memory still shows
		// when the tab is reopened.
		if(snippet.getUserData() != null)
		{
			return snippet.getUserData();
		}

		File f = new File(SnippetsWriter.getSourceLocation(Game.getGame(), snippet));

		try
		{
			// A missing file gives an empty editor; a read failure is logged and also gives empty
			// text.
			return f.exists() ? FileHelper.readFileToString(f) : "";
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			return "";
		}
	}

	private void changed()
	{
		// Before init there is no editor, so changes made then do not mark the document.
		if(editor != null)
		{
			doc.markAsDirty();
		}
	}

	public JTextArea getCodeEditor()
	{
		return code;
	}

	@Override
	public CalleraDoc getDocument()
	{
		return doc;
	}

	@Override
	public AbstractEditor getEditor()
	{
		return editor;
	}

	@Override
	public void init(AbstractEditor editor)
	{
		this.editor = editor;
	}

	/** Keeps the text as the behavior's code and, unless only to memory, writes the .hx file. */
	@Override
	public void save(boolean toMemory)
	{
		// The in-memory copy is updated for both kinds of save.
		snippet.setUserData(code.getText());

		if(!toMemory)
		{
			try
			{
				FileHelper.writeStringToFile(SnippetsWriter.getSourceLocation(Game.getGame(), snippet), code.getText());
			}
			catch(IOException e)
			{
				log.error(e.getMessage(), e);
				// Rethrown unchecked so the caller's save fails instead of passing silently.
				throw new UncheckedIOException(e);
			}
		}
	}

	@Override
	public void close()
	{
		undo.discardAllEdits();
	}

	@Override
	public String exportState()
	{
		return String.valueOf(code.getCaretPosition());
	}

	@Override
	public void importState(String state)
	{
		try
		{
			// Clamped to the text length: a stored 500 on a 300-character text puts the caret at
			// 300. Text that cannot be parsed puts it at 0.
			code.setCaretPosition(Math.min(Integer.parseInt(state), code.getDocument().getLength()));
		}
		catch(NumberFormatException e)
		{
			code.setCaretPosition(0);
		}
	}

	@Override
	public void mountMenu(JMenu editMenu)
	{
		JMenuItem u = new JMenuItem(lang.get("menu.edit.undo"));
		u.addActionListener(e ->
		{
			// The checks avoid the exception UndoManager throws when there is nothing to undo or
			// redo.
			if(undo.canUndo())
			{
				undo.undo();
			}
		});
		JMenuItem r = new JMenuItem(lang.get("menu.edit.redo"));
		r.addActionListener(e ->
		{
			if(undo.canRedo())
			{
				undo.redo();
			}
		});
		editMenu.add(u);
		editMenu.add(r);
	}

	@Override
	public void mountViewMenu(JMenu viewMenu)
	{
	}
}
