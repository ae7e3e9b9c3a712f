/*
 * Wraps a read-only monospaced text area in a scroll pane; setCode replaces its text and getCode
 * returns it.
 */
package callera.sw.editors.snippet;

import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A read-only view of a piece of generated code.
 */
public class CodeSnippetViewer extends JScrollPane
{
	private static final long serialVersionUID = 1L;

	private final JTextArea text = new JTextArea(20, 70);

	public CodeSnippetViewer()
	{
		text.setEditable(false);
		text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		text.setTabSize(4);
		setViewportView(text);
	}

	public void setCode(String code)
	{
		// A null code shows as empty text.
		text.setText(code == null ? "" : code);
		// Moving the caret to the start scrolls the view back to the top for each new text.
		text.setCaretPosition(0);
	}

	public String getCode()
	{
		return text.getText();
	}
}
