package callera.sw.editors.snippet;

import java.util.List;

import callera.core.engine.snippet.ISnippet;
import callera.sw.app.doc.AbstractEditor;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.editors.snippet.designer.codebuilder.DesignModeCodeBuilder;
import callera.sw.util.platform.haxe.sourcemap.HXSourceReference;

/**
 * The editor of a design-mode behavior, around its designer tab.
 */
public class SnippetDesignEditor extends AbstractEditor
{
	private final SnippetDesignTab tab;

	public SnippetDesignEditor(ISnippet snippet, SnippetDesignTab tab)
	{
		super(snippet, tab);
		this.tab = tab;
	}

	public SnippetDesigner getSnippetDesigner()
	{
		return tab.getSnippetDesigner();
	}

	public void updateFavorites()
	{
		getSnippetDesigner().updateFavorites();
	}

	/**
	 * Marks the blocks that produced the given places of the generated code. The code is written
	 * again from the blocks on screen so each block knows its lines.
	 */
	@Override
	public void highlightDesignModeHXSources(List<HXSourceReference> sources)
	{
		SnippetDesigner sd = getSnippetDesigner();
		new DesignModeCodeBuilder(sd).writeClass((ISnippet) model, sd.getEditAreas().values());

		for(EditArea area : sd.getEditAreas().values())
		{
			if(area.highlightHXSources(sources))
			{
				sd.getEventsPane().select(area.getEventID());
			}
		}
	}
}
