package callera.sw.app.doc;

import java.util.List;

import org.apache.log4j.Logger;

import callera.core.lib.AbstractResource;
import callera.sw.util.platform.haxe.sourcemap.HXSourceReference;

/**
 * Pairs a resource (the model) with the tab that edits it (the component). The Workspace tells
 * every open editor about changes to other resources through the on* methods; an editor whose
 * view shows other resources overrides the ones it needs.
 */
public abstract class AbstractEditor
{
	private static final Logger log = Logger.getLogger(AbstractEditor.class);

	public AbstractEditorComponent component;
	public AbstractResource model;

	public AbstractEditor(AbstractResource model, AbstractEditorComponent component)
	{
		this.model = model;
		this.component = component;
	}

	public CalleraDoc getDocument()
	{
		return component.getDocument();
	}

	public AbstractEditorComponent getEditorComponent()
	{
		return component;
	}

	public AbstractResource getModel()
	{
		return model;
	}

	public void onModifyGroup()
	{
		log.debug("Groups changed; " + model + " shows none.");
	}

	public void onCreateResource(AbstractResource r)
	{
		log.debug("Created " + r + "; " + model + " does not show it.");
	}

	public void onModifyResource(AbstractResource r)
	{
		log.debug("Modified " + r + "; " + model + " does not show it.");
	}

	public void onDeleteResource(AbstractResource r)
	{
		log.debug("Deleted " + r + "; " + model + " does not show it.");
	}

	/**
	 * Only the block designer maps Haxe sources back to blocks; other editors have nothing to mark.
	 */
	public void highlightDesignModeHXSources(List<HXSourceReference> sources)
	{
		log.debug(model + " has no design-mode blocks to highlight (" + sources.size() + " sources).");
	}
}
