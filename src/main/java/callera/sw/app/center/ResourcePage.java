package callera.sw.app.center;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingConstants;

import org.w3c.dom.Element;

import callera.core.engine.snippet.ISnippet;
import callera.core.lib.AbstractResource;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.ResourceType;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.app.lists.AbstractList;
import callera.sw.app.lists.AbstractListModel;
import callera.sw.lnf.Theme;
import callera.sw.util.Loader;
import callera.sw.util.comp.GenQuickListFilterField;
import callera.sw.util.dg.MessageDialog;

/**
 * A Game Center page listing the resources of one type as tiles: at the top level the type's
 * folders and the resources in no folder, inside a folder its resources. Subclasses say which
 * items belong to the page and how a new one is made.
 */
@SuppressWarnings("serial")
public abstract class ResourcePage extends AbstractPage<AbstractResource>
{
	private static final int CELL_W = 110;
	private static final int CELL_H = 96;

	private final String nameKey;

	public ResourcePage(ResourceType type, String nameKey)
	{
		super(type, false, true, false);
		this.nameKey = nameKey;
		init(type, false, false, false, true, false);
	}

	/**
	 * For pages that must set their own fields before init runs.
	 */
	protected ResourcePage(String nameKey)
	{
		super(null, false, true, false);
		this.nameKey = nameKey;
	}

	public String getPageName()
	{
		return lang.get(nameKey);
	}

	public ResourceType getType()
	{
		return type;
	}

	/**
	 * Everything this page lists, folders aside.
	 */
	protected Collection<? extends AbstractResource> getItems()
	{
		return Game.getGame().getResourcesOfType(type);
	}

	/**
	 * Whether a folder of this page's type belongs on this page.
	 */
	protected boolean showsFolder(Folder f)
	{
		return true;
	}

	public int getItemCount()
	{
		return getItems().size();
	}

	@Override
	protected DefaultListModel<AbstractResource> getModel()
	{
		return new AbstractListModel<AbstractResource>()
		{
			@Override
			public void refresh()
			{
				clear();

				if(Game.getGame() == null)
				{
					return;
				}

				List<AbstractResource> items = new ArrayList<AbstractResource>();
				Folder folder = getCurrentFolder();

				for(AbstractResource r : getItems())
				{
					// A resource whose folder was deleted is back at the top level.
					if(folder == null ? r.getParentFolder() == null || !getFolders().containsKey(r.getParentFolder().getID()) : folder.getChildren().contains(r.getID()))
					{
						items.add(r);
					}
				}

				if(folder == null)
				{
					for(Folder f : sorted(getFolders().values()))
					{
						if(showsFolder(f))
						{
							addElement(f);
						}
					}
				}

				for(AbstractResource r : sorted(items))
				{
					addElement(r);
				}
			}
		};
	}

	/**
	 * A to Z by name.
	 */
	private static <R extends AbstractResource> List<R> sorted(Collection<R> items)
	{
		List<R> list = new ArrayList<R>(items);
		list.sort((a, b) -> String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName())));
		return list;
	}

	@Override
	protected AbstractList<AbstractResource> createList(GenQuickListFilterField<AbstractResource> filterField)
	{
		return new AbstractList<AbstractResource>(filterField, new ResourceRenderer(), this, listModel, CELL_W, CELL_H);
	}

	/**
	 * Opens a new resource in its editor; the Workspace adds it to the game.
	 */
	protected void openNew(AbstractResource r, AppCallback callback)
	{
		if(getCurrentFolder() != null)
		{
			getCurrentFolder().getChildren().add(r.getID());
			r.setParentFolder(getCurrentFolder());
		}

		edit(r, true, callback);
	}

	/**
	 * A PNG exported from a resource of this type (its XML in the metadata) is read back in.
	 */
	@Override
	public void dropImage(BufferedImage image, Element root, boolean openAfterwards)
	{
		AbstractResource r = SW.get().getResourceImporter().importResource(root);

		if(r == null)
		{
			MessageDialog.showErrorDialog(lang.get("library.drop.error"), root.getAttribute("name"));
			return;
		}

		SW.get().getApp().getGameCenter().refreshPage(r);

		if(openAfterwards)
		{
			edit(r, false);
		}
	}

	/**
	 * Pages whose resources are not made from an image refuse plain images.
	 */
	@Override
	public void dropPlainImage(BufferedImage image, String name, boolean openAfterwards)
	{
		MessageDialog.showWarningDialog(lang.get("library.drop.unsupported"), getPageName());
	}

	private static final class ResourceRenderer extends DefaultListCellRenderer
	{
		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			JLabel l = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			l.setHorizontalAlignment(SwingConstants.CENTER);
			l.setHorizontalTextPosition(SwingConstants.CENTER);
			l.setVerticalTextPosition(SwingConstants.BOTTOM);
			l.setIcon(iconOf(value));

			if(!isSelected)
			{
				l.setForeground(Theme.TEXT_COLOR);
			}

			return l;
		}
	}

	static Icon iconOf(Object value)
	{
		Icon icon = null;

		if(value instanceof Folder)
		{
			Image img = ((Folder) value).getIcon();
			icon = img != null ? new ImageIcon(scale(img)) : Loader.loadIcon("res/libraries/folder.png");
		}
		else if(value instanceof Resource)
		{
			ImageIcon thumb = ((Resource) value).getSmallThumbnail();
			icon = thumb != null ? new ImageIcon(scale(thumb.getImage())) : null;
		}
		else if(value instanceof ISnippet)
		{
			icon = ((ISnippet) value).getIcon();
		}
		else if(value instanceof SceneModel)
		{
			BufferedImage img = ((SceneModel) value).getThumbnail();
			icon = img != null ? new ImageIcon(scale(img)) : null;
		}

		return icon != null ? icon : Loader.loadIcon("res/libraries/library.png");
	}

	private static Image scale(Image img)
	{
		int w = img.getWidth(null), h = img.getHeight(null);
		double f = Math.min(1.0, 64.0 / Math.max(1, Math.max(w, h)));
		return img.getScaledInstance(Math.max(1, (int) (w * f)), Math.max(1, (int) (h * f)), Image.SCALE_SMOOTH);
	}
}
