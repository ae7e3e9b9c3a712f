/*
 * Lets a behaviour block point at one scene element. A factory fixes the element kind, chooseType
 * opens a modal LiteDesigner of the scene and maps each click to scene coordinates, and find picks
 * the matching element. The caller then passes the pick to refresh, which stores it and paints an
 * icon of the configured size. The isWorkingWith checks answer from the stored element once there
 * is one, and from the kind before that.
 */
package callera.sw.editors.behavior;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.core.lib.scene.Region;
import callera.core.lib.scene.SceneModel;
import callera.core.lib.scene.TerrainRegion;
import callera.sw.SW;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.liteview.LiteDesigner;
import callera.sw.editors.scene.regions.RegionSelection;
import callera.sw.editors.scene.regions.TerrainRegionSelection;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.select.JointSelection;
import callera.sw.editors.scene.select.Selection;
import callera.sw.loc.LanguagePack;

/**
 * Picks an actor, a region (or terrain region) or a joint of a scene for a block: chooseType
 * shows the scene and the user clicks the element. It also draws an icon for the element picked.
 */
public class ActorAction
{
	private static final Logger log = Logger.getLogger(ActorAction.class);
	private static final LanguagePack lang = LanguagePack.get();

	private enum Kind
	{
		ACTOR, REGION, JOINT
	}

	private final JFrame parent;
	private final ActionListener listener;
	private final Kind kind;
	private final int iconWidth;
	private final int iconHeight;
	private final int padding;
	/**
	 * Set only by refresh; it stays null until the caller hands a pick back.
	 */
	private Selection selected;
	private Icon icon;

	private ActorAction(JFrame parent, ActionListener listener, Kind kind, int iconWidth, int iconHeight, int padding)
	{
		this.parent = parent;
		this.listener = listener;
		this.kind = kind;
		this.iconWidth = iconWidth;
		this.iconHeight = iconHeight;
		this.padding = padding;
	}

	/**
	 * @param listener told when the user has picked an element; may be null
	 */
	public static ActorAction createActorAction(JFrame parent, ActionListener listener, int iconWidth, int iconHeight, int padding)
	{
		return new ActorAction(parent, listener, Kind.ACTOR, iconWidth, iconHeight, padding);
	}

	public static ActorAction createRegionAction(JFrame parent, ActionListener listener, int iconWidth, int iconHeight, int padding)
	{
		return new ActorAction(parent, listener, Kind.REGION, iconWidth, iconHeight, padding);
	}

	public static ActorAction createJointAction(JFrame parent, ActionListener listener, int iconWidth, int iconHeight, int padding)
	{
		return new ActorAction(parent, listener, Kind.JOINT, iconWidth, iconHeight, padding);
	}

	/**
	 * Shows the scene in a modal window and returns the element of this action's kind that the
	 * user clicks, or null when the window is closed without one.
	 */
	public Selection chooseType(int sceneID)
	{
		SceneModel scene = Game.getGame().getScene(sceneID);

		// A new scene joins the game when first saved; until then its open tab holds it.
		if(scene == null)
		{
			// The open scene is looked up by sceneID; if this misses too, null is returned and no
			// window is shown.
			scene = (SceneModel) SW.get().getWorkspace().getAllOpenedResourcesOfType(SceneModel.class).get(sceneID);
		}

		if(scene == null)
		{
			return null;
		}

		try
		{
			// LiteDesigner needs a loaded scene; a load failure is logged and handled like a
			// closed window.
			if(!scene.hasLoaded())
			{
				scene.load();
			}
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			return null;
		}

		final JDialog dialog = new JDialog(parent, lang.get("scene.pick." + kind.name().toLowerCase()), true);
		// A one-slot array lets the anonymous mouse listener store the pick, since captured locals
		// must be final.
		final Selection[] result = new Selection[1];
		final LiteDesigner view = new LiteDesigner(scene);

		view.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Dividing by the zoom turns view pixels into scene coordinates: at zoom 2, a
				// click at (300, 100) tests scene point (150, 50). A click on empty space leaves
				// the dialog open.
				result[0] = find(view.getModel(), (int) (e.getX() / view.getZoom()), (int) (e.getY() / view.getZoom()));

				if(result[0] != null)
				{
					dialog.setVisible(false);
				}
			}
		});

		JButton cancel = new JButton(lang.get("globals.cancel"));
		cancel.addActionListener(e -> dialog.setVisible(false));
		dialog.add(new JScrollPane(view), BorderLayout.CENTER);
		dialog.add(cancel, BorderLayout.SOUTH);
		dialog.setSize(800, 600);
		dialog.setLocationRelativeTo(parent);
		// This call blocks because the dialog is modal; it returns once a pick, Cancel or closing
		// hides the dialog, and dispose then frees it.
		dialog.setVisible(true);
		dialog.dispose();

		if(result[0] != null && listener != null)
		{
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, kind.name()));
		}

		return result[0];
	}

	/**
	 * The topmost element of this action's kind at the scene point, or null.
	 */
	private Selection find(EditorSceneModel m, int x, int y)
	{
		Selection found = null;

		switch(kind)
		{
			case ACTOR:
				for(ActorSelection a : m.getActors())
				{
					// Among overlapping actors, the highest order in layer wins; on a tie, the
					// later one in the list wins because of >=.
					if(a.getArea().contains(x, y) && (found == null || a.getActor().getOrderInLayer() >= ((ActorSelection) found).getActor().getOrderInLayer()))
						found = a;
				}
				break;

			case REGION:
				// The last ordinary region containing the point wins. Terrain regions are tested
				// only when no ordinary region matched, and the first matching terrain region is
				// kept.
				for(Region r : m.getRegions())
				{
					if(m.getRegionSelection(r.getID()).getBounds().contains(x, y))
						found = m.getRegionSelection(r.getID());
				}
				for(TerrainRegion r : m.getTerrainRegions())
				{
					if(found == null && new TerrainRegionSelection(r).getBounds().contains(x, y))
						found = new TerrainRegionSelection(r);
				}
				break;

			case JOINT:
				for(Integer id : m.getModel().getJoints().keySet())
				{
					Rectangle b = m.getJointSelection(id).getBounds();

					// A joint is hit when the click lies within 5 scene pixels of its bounds'
					// diagonal from top-left to bottom-right; the last joint hit wins.
					if(Line2D.ptSegDist(b.x, b.y, b.x + b.width, b.y + b.height, x, y) <= 5)
						found = m.getJointSelection(id);
				}
				break;
		}

		return found;
	}

	/**
	 * Takes the element as the picked one and draws its icon.
	 */
	public void refresh(Selection s)
	{
		selected = s;
		// Cleared first, so a null selection leaves no stale icon.
		icon = null;

		if(s == null)
		{
			return;
		}

		BufferedImage img = new BufferedImage(iconWidth, iconHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		int w = iconWidth - 2 * padding;
		int h = iconHeight - 2 * padding;

		if(s instanceof ActorSelection && ((ActorSelection) s).getImage() != null)
		{
			Image a = ((ActorSelection) s).getImage();
			// Fits the image into the padded area, keeping its aspect ratio: a 200x100 image in a
			// 40x40 area scales by 0.2 to 40x20 and is drawn 10 pixels down to centre it.
			double scale = Math.min((double) w / a.getWidth(null), (double) h / a.getHeight(null));
			int aw = Math.max(1, (int) (a.getWidth(null) * scale));
			int ah = Math.max(1, (int) (a.getHeight(null) * scale));
			g.drawImage(a, padding + (w - aw) / 2, padding + (h - ah) / 2, aw, ah, null);
		}
		else if(s instanceof RegionSelection || s instanceof TerrainRegionSelection)
		{
			Color c = s instanceof RegionSelection ? ((RegionSelection) s).getRegion().getColor() : ((TerrainRegionSelection) s).getTerrainRegion().getColor();
			// A region without a colour is drawn blue.
			g.setColor(c == null ? Color.BLUE : c);
			g.fillRect(padding, padding, w, h);
		}
		else
		{
			// Joints, and actors without an image, fall through to this orange diagonal.
			g.setColor(Color.ORANGE);
			g.setStroke(new BasicStroke(2));
			g.drawLine(padding, padding + h, padding + w, padding);
		}

		g.dispose();
		icon = new ImageIcon(img);
	}

	public Selection getSelected()
	{
		return selected;
	}

	public Icon getIcon()
	{
		return icon;
	}

	public boolean isWorkingWithActors()
	{
		return selected == null ? kind == Kind.ACTOR : selected instanceof ActorSelection;
	}

	public boolean isWorkingWithRegions()
	{
		return selected == null ? kind == Kind.REGION : selected instanceof RegionSelection;
	}

	public boolean isWorkingWithTerrainRegions()
	{
		// Unlike the other checks this has no fallback on kind, so it is false until a terrain
		// region is picked.
		return selected instanceof TerrainRegionSelection;
	}

	public boolean isWorkingWithJoints()
	{
		return selected == null ? kind == Kind.JOINT : selected instanceof JointSelection;
	}
}
