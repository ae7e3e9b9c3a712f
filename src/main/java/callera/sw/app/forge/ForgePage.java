/*
 * Renders Forge items as HTML rows with 48-pixel thumbnails and starts downloads of the selected
 * one. Thumbnails are kept in a map keyed by online ID. ForgeCenter's background worker fills it,
 * and so does the renderer on the event thread. A failed lookup is stored as the stock icon, so
 * that item isn't requested again. All three buttons go through start, which hands the work to
 * ForgeDownloader on a thread of its own.
 */
package callera.sw.app.forge;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Addresses;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.dg.MessageDialog;

/**
 * A Forge listing: one row per item (thumbnail, name, author, description) with Download,
 * Download and Open, and Play Now for items with a preview.
 */
@SuppressWarnings("serial")
public class ForgePage extends JPanel
{
	private static final Logger log = Logger.getLogger(ForgePage.class);
	private static final LanguagePack lang = LanguagePack.get();

	private final DefaultListModel<OnlineResource> model = new DefaultListModel<OnlineResource>();
	private final JList<OnlineResource> list = new JList<OnlineResource>(model);
	/**
	 * Concurrent because ForgeCenter's worker thread writes to it while the event thread reads it
	 * in the renderer.
	 */
	private final Map<Integer, Image> thumbnails = new ConcurrentHashMap<Integer, Image>();

	public ForgePage()
	{
		super(new BorderLayout());
		list.setCellRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				OnlineResource r = (OnlineResource) value;
				String text = "<html><b>" + r.getName() + "</b> (" + r.getType() + ", " + r.getAuthor() + ")<br>" + r.getDescription() + "</html>";
				JLabel label = (JLabel) super.getListCellRendererComponent(l, text, index, isSelected, cellHasFocus);
				// Goes through getImage, so an item not yet cached is fetched here. The image is
				// scaled to 48 by 48 each time a row is painted.
				label.setIcon(new ImageIcon(getImage(r).getScaledInstance(48, 48, Image.SCALE_SMOOTH)));
				return label;
			}
		});

		JButton download = new JButton(lang.get("forge.download"));
		// The flags are (playNow, openAfter): Download passes (false, false), Download and Open
		// (false, true), Play Now (true, false).
		download.addActionListener(e -> start(false, false));
		JButton open = new JButton(lang.get("forge.download.open"));
		open.addActionListener(e -> start(false, true));
		JButton play = new JButton(lang.get("forge.playnow"));
		play.addActionListener(e -> start(true, false));
		list.addListSelectionListener(e ->
		{
			OnlineResource r = list.getSelectedValue();
			// Play Now is enabled only for a selected item that its listing marked playable.
			play.setEnabled(r != null && r.isPlayable());
		});

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(play);
		buttons.add(open);
		buttons.add(download);
		add(UI.createScrollPane(list), BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
	}

	public void setItems(List<OnlineResource> items)
	{
		// Replaces the whole listing in the given order, and the old selection goes with the old
		// rows.
		model.clear();

		for(OnlineResource r : items)
		{
			model.addElement(r);
		}
	}

	/**
	 * The item's thumbnail from the Forge (cached; ForgeCenter fetches them with the listing), or
	 * a stock image.
	 */
	public Image getImage(OnlineResource r)
	{
		Image img = thumbnails.get(r.getID());

		if(img == null)
		{
			try
			{
				String address = Addresses.getForgeThumbnailURL(r.getID());
				// The image is read only when the address answers. An unreachable address or
				// unreadable image leaves img null and falls through to the stock icon.
				BufferedImage b = Util.doesURLExist(address) ? ImageIO.read(new URL(address)) : null;
				img = b;
			}
			catch(Exception e)
			{
				log.debug("No thumbnail for " + r.getID() + ": " + e.getMessage());
			}

			if(img == null)
			{
				img = Loader.loadIcon("res/global/forge-item.png").getImage();
			}

			// The stock icon is cached too, so an item without a thumbnail isn't requested again.
			thumbnails.put(r.getID(), img);
		}

		return img;
	}

	/**
	 * Runs the download off the event thread: ForgeDownloader waits for dependencies on the
	 * calling thread.
	 */
	private void start(boolean playNow, boolean openAfter)
	{
		final OnlineResource r = list.getSelectedValue();

		if(r == null)
		{
			return;
		}

		// Play Now skips this check. Other kinds that install into the open game need one, while
		// games, kits, guides and add-ons don't.
		if(!playNow && r.needsOpenGame() && Game.noGameOpened())
		{
			MessageDialog.showErrorDialog(lang.get("forge.needgame"), r.getName());
			return;
		}

		Thread t = new Thread(() -> new ForgeDownloader().download(this, r, playNow, openAfter), "forge-download");
		// A daemon thread, so an unfinished download doesn't keep the application from exiting.
		t.setDaemon(true);
		t.start();
	}
}
