package callera.sw.editors.actor;

import java.io.IOException;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.apache.log4j.Logger;

import callera.core.engine.actor.ActorGroup;
import callera.core.engine.actor.IActorType;
import callera.core.lib.Game;
import callera.core.lib.io.IOHelper;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.editors.ResourceTab;
import callera.sw.editors.actor.appearance.AppearancePage;
import callera.sw.editors.scene.SceneTab;
import callera.sw.editors.snippet.AttachedEventsPanel;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;

/**
 * The tab of an actor type: its appearance (the animations of its sprite), its properties
 * (collision group) and its events.
 */
public class ActorTab extends ResourceTab
{
	private static final Logger log = Logger.getLogger(ActorTab.class);
	private static final LanguagePack lang = LanguagePack.get();

	private final IActorType actor;
	private final JTabbedPane pages = new JTabbedPane();
	private final AppearancePage appearance;
	private final AttachedEventsPanel events;

	public ActorTab(CalleraDoc doc, final IActorType actor)
	{
		super(doc);
		this.actor = actor;

		if(actor.getSprite() != null)
		{
			actor.getSprite().loadImages();
		}

		appearance = new AppearancePage(this, actor.getSprite());

		final JComboBox<ActorGroup> group = new JComboBox<ActorGroup>(Game.getGame().getActorGroups().values().toArray(new ActorGroup[0]));
		group.setSelectedItem(Game.getGame().getActorGroups().get(actor.getGroupID()));
		group.addActionListener(e ->
		{
			if(group.getSelectedItem() != null)
			{
				actor.setGroupID(((ActorGroup) group.getSelectedItem()).getID());
				changed();
			}
		});

		JPanel properties = new JPanel();
		properties.add(new JLabel(lang.get("actor.group")));
		properties.add(group);

		pages.addTab(lang.get("actor.tab.appearance"), appearance);
		pages.addTab(lang.get("actor.tab.properties"), properties);
		events = new AttachedEventsPanel(this, actor);
		pages.addTab(lang.get("actor.tab.events"), events);
		pages.addChangeListener(e ->
		{
			if(pages.getSelectedComponent() == events)
			{
				events.open();
			}
		});
		add(pages);
	}

	public void flipToAppearance()
	{
		pages.setSelectedComponent(appearance);
	}

	public AppearancePage getAppearancePage()
	{
		return appearance;
	}

	@Override
	protected void markAsMustWrite()
	{
		actor.getSprite().markAsMustWrite();
	}

	/**
	 * The sprite is a resource of its own: a save to disk writes its images as well. The event
	 * behavior is saved with the actor type.
	 */
	@Override
	public void save(boolean toMemory)
	{
		super.save(toMemory);
		events.save(toMemory);

		if(!toMemory)
		{
			try
			{
				IOHelper.write(actor.getSprite(), FileHelper.newDocument());
			}
			catch(IOException e)
			{
				log.error(e.getMessage(), e);
			}
		}
	}

	@Override
	public void close()
	{
		events.close();
		super.close();
	}

	/**
	 * Places an instance of the actor type in the middle of the visible part of a scene the user
	 * picks.
	 */
	public static void attach(final IActorType actor)
	{
		SceneTab.openChosenScene(tab -> tab.getCanvas().addActorInView(actor));
	}
}
