/*
 * Builds the behavior event tree from the event sections that Definitions loads: a category node
 * for each run of sections with the same category, a section node for each section, and an event
 * node for each block tag.
 */
package callera.sw.editors.snippet.designer;

import callera.sw.editors.snippet.designer.Definitions.PaletteSection;

/**
 * The tree of behavior events, built from the event sections ("@Category/Section") of the block
 * data.
 */
public class EventListingRegister
{
	private final EventTree calleraBehaviorEvents = new EventTree();

	public EventListingRegister()
	{
		EventTree.CategoryNode category = null;

		for(PaletteSection s : Definitions.get().getEventSections())
		{
			// Only adjacent sections merge, so a category that comes back after another one gets a
			// second node with the same title.
			if(category == null || !category.title.equals(s.category))
			{
				category = new EventTree.CategoryNode(s.category, s.icon);
				calleraBehaviorEvents.getElements().add(category);
			}

			EventTree.SectionNode section = new EventTree.SectionNode(s.title);
			category.getElements().add(section);

			for(String tag : s.items)
			{
				if(!tag.startsWith("##"))
				{
					section.getElements().add(new EventTree.EventNode(tag));
				}
			}
		}
	}

	public EventTree getCalleraBehaviorEvents()
	{
		return calleraBehaviorEvents;
	}
}
