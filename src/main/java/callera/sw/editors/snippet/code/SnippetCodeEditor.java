package callera.sw.editors.snippet.code;

import callera.core.engine.snippet.ISnippet;
import callera.sw.app.doc.AbstractEditor;

/**
 * The editor of a behavior written as Haxe code, around its code tab.
 */
public class SnippetCodeEditor extends AbstractEditor
{
	public SnippetCodeEditor(ISnippet snippet, SnippetCodeTab tab)
	{
		super(snippet, tab);
	}
}
