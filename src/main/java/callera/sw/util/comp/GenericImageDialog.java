/*
 * Shows a picture in a dialog with a button row below and handles the one-time opt-out. The
 * constructor stores its arguments, rebuilds the content pane from createContentPanel and
 * createButtonPanel, shows the dialog and disposes it once setVisible returns. The close button,
 * the link button and a click on the picture all end in cancel, which writes the opt-out to the
 * session before hiding.
 */
package callera.sw.util.comp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import callera.sw.Session;
import callera.sw.app.App;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.dg.CalleraDialog;

/**
 * A modal picture (a tip or an offer) with a border colour. Clicking the picture or the link
 * button opens the address; "Don't show again" sets the once-key to false. upsell names the
 * link button "Upgrade" instead of "Learn More". The constructor shows it.
 */
public class GenericImageDialog extends CalleraDialog
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private byte[] image;
	private Color border;
	private String url;
	private boolean upsell;
	private Session.SessionKey onceKey;
	private JCheckBox dontShow;
	
	public GenericImageDialog(String title, byte[] image, int width, int height, Color border, Session.SessionKey onceKey, String url, boolean upsell)
	{
		// The window is made 50 px taller than the picture height passed in.
		super(defaultOwner(), title, width, height + 50, false);
		this.image = image;
		this.border = border;
		this.url = url;
		this.upsell = upsell;
		this.onceKey = onceKey;
		// Clears whatever the superclass placed in the content pane, so only the two panels below
		// are shown.
		getContentPane().removeAll();
		add(createContentPanel(), BorderLayout.CENTER);
		add(createButtonPanel(), BorderLayout.SOUTH);
		setLocationRelativeTo(getOwner());
		setVisible(true);
		dispose();
	}
	
	@Override
	public JComponent createContentPanel()
	{
		JLabel picture = new JLabel(new ImageIcon(image));
		picture.setBorder(BorderFactory.createLineBorder(border, 4));
		picture.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		picture.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				openLink();
			}
		});
		JPanel p = new JPanel(new BorderLayout());
		p.setBackground(border);
		p.add(picture, BorderLayout.CENTER);
		return p;
	}
	
	@Override
	public JPanel createButtonPanel()
	{
		if(image == null)
			return null;
		dontShow = new JCheckBox(lang.get("globals.dontshowagain"));
		dontShow.setOpaque(false);
		dontShow.setForeground(Theme.TEXT_COLOR);
		JButton link = new GroupButton(0);
		link.setAction(new AbstractAction(upsell ? lang.get("globals.upgrade") : lang.get("globals.learnmore"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				openLink();
			}
		});
		JButton close = new GroupButton(0);
		close.setAction(new AbstractAction(lang.get("globals.close"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				cancel();
			}
		});
		// leftCount 0 puts both buttons on the right, and close, being last, becomes the default
		// button, so Enter also goes through cancel.
		JPanel bar = ButtonBarFactory.createButtonBar(this, new JButton[] {link, close}, 0);
		// The checkbox takes the bar's WEST slot, where the empty left button row was.
		bar.add(dontShow, BorderLayout.WEST);
		return bar;
	}
	
	private void openLink()
	{
		// The page opens first; cancel then hides the dialog and still applies the checkbox.
		App.showWebpage(url);
		cancel();
	}
	
	@Override
	public void cancel()
	{
		// The session changes only when the box is ticked and a key was given, and it is saved at
		// once.
		if(dontShow != null && dontShow.isSelected() && onceKey != null)
		{
			Session.instance().put(onceKey, false);
			Session.instance().save();
		}
		setVisible(false);
	}
}
