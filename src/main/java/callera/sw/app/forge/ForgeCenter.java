/*
 * Shows the Forge listing for a chosen kind and remembers the last address across panels. A kind
 * choice and Refresh both go through switchToPage. It records the address, marks the status as
 * loading and fetches the XML listing on a SwingWorker, which also fills ForgePage's thumbnail
 * cache. done() hands the items to the page only if no newer address was requested in the
 * meantime.
 */
package callera.sw.app.forge;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.sw.Session;
import callera.sw.app.tasks.UpdateLanguageTask;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Addresses;
import callera.sw.util.FileHelper;

/**
 * The Forge tab: a kind filter and the listing of the Forge's items at the current address
 * (Addresses.getForgeListURL, optionally "?type=kind"), an &lt;items&gt; document of
 * &lt;item&gt; elements (see OnlineResource).
 */
@SuppressWarnings("serial")
public class ForgeCenter extends JPanel
{
	private static final Logger log = Logger.getLogger(ForgeCenter.class);
	private static final LanguagePack lang = LanguagePack.get();

	/**
	 * Parallel to the combo box entries: entry i of the box is KINDS[i]. The empty first entry
	 * means all kinds and adds no type filter, while the third, for example, appends
	 * "?type=snippet".
	 */
	private static final String[] KINDS = {"", "actor", "snippet", "pack", "background", "tileset", "sound", "font", "game", "kit", "addon"};

	/**
	 * Shared by every ForgeCenter, so a new panel not told to start at home reopens the page last
	 * shown.
	 */
	private static String lastURL;

	private final ForgePage page = new ForgePage();
	private final JLabel status = new JLabel();
	private final JComboBox<String> kinds = new JComboBox<String>();
	private String currentURL;

	public ForgeCenter(boolean startAtHome)
	{
		super(new BorderLayout());

		for(String k : KINDS)
		{
			kinds.addItem(lang.get(k.isEmpty() ? "forge.kind.all" : "forge.kind." + k));
		}

		kinds.addActionListener(e ->
		{
			String k = KINDS[kinds.getSelectedIndex()];
			switchToPage(Addresses.getForgeListURL() + (k.isEmpty() ? "" : "?type=" + k));
		});
		JButton refresh = new JButton(lang.get("forge.refresh"));
		refresh.addActionListener(e -> switchToPage(currentURL));

		JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		bar.add(kinds);
		bar.add(refresh);
		bar.add(status);
		add(bar, BorderLayout.NORTH);
		add(page, BorderLayout.CENTER);

		switchToPage(startAtHome || lastURL == null ? Addresses.getForgeListURL() : lastURL);
	}

	public String getCurrentURL()
	{
		return currentURL;
	}

	/**
	 * Loads the listing at the address in the background and shows it.
	 */
	public void switchToPage(final String url)
	{
		currentURL = url;
		lastURL = url;
		status.setText(lang.get("forge.loading"));

		new SwingWorker<List<OnlineResource>, Void>()
		{
			@Override
			protected List<OnlineResource> doInBackground() throws Exception
			{
				// An address without a query gets the authentication suffix as is. When the
				// address already has a query, such as a kind filter, each '?' in the suffix
				// becomes '&' so the suffix extends that query.
				String address = url + (url.contains("?") ? UpdateLanguageTask.getAuthenticationSuffix().replace('?', '&') : UpdateLanguageTask.getAuthenticationSuffix());
				URLConnection c = new URL(address).openConnection();
				c.setConnectTimeout(Session.instance().getTimeout());
				c.setReadTimeout(Session.instance().getTimeout());
				NodeList items = FileHelper.readXMLFromStream(c.getInputStream()).getDocumentElement().getElementsByTagName("item");
				List<OnlineResource> list = new ArrayList<OnlineResource>();

				for(int i = 0; i < items.getLength(); i++)
				{
					list.add(OnlineResource.fromElement((Element) items.item(i)));
					// Fetched here, off the event thread, so the renderer's later getImage call
					// finds the thumbnail in the cache.
					page.getImage(list.get(i));
				}

				return list;
			}

			@Override
			protected void done()
			{
				// Another switchToPage ran after this one started and its result wins, so this
				// stale listing is dropped.
				if(!url.equals(currentURL))
				{
					return;
				}

				try
				{
					List<OnlineResource> items = get();
					page.setItems(items);
					status.setText(lang.get("forge.count", "" + items.size()));
				}
				catch(Exception e)
				{
					// get() rethrows any failure of the fetch or parse, such as a timeout or a
					// non-numeric id. The page is then emptied rather than left showing the
					// previous listing.
					log.warn("Forge listing " + url + " failed: " + e.getMessage());
					page.setItems(new ArrayList<OnlineResource>());
					status.setText(lang.get("forge.offline"));
				}
			}
		}.execute();
	}
}
