package callera.sw.editors.game.settings;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

import callera.sw.app.TaskManager;
import callera.sw.io.write.GameImageWriter;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;
import callera.sw.util.gfx.ImageUtil;

/**
 * Button action that picks one of the game's own images (logo, icon, splash, joystick) and shows
 * it in a preview label. The chosen image reaches GameImageWriter's cache, under the key given to
 * setGameImage, only when cacheIfModified is called (when the settings are saved).
 */
public class GameLogoAction extends AbstractAction
{
	private static final Logger log = Logger.getLogger(GameLogoAction.class);
	private static final LanguagePack lang = LanguagePack.get();

	private final JLabel preview;
	private final int maxWidth;
	private final int maxHeight;
	private String key;
	private BufferedImage chosen;

	public GameLogoAction(JLabel preview)
	{
		this(preview, 160, 120);
	}

	public GameLogoAction(JLabel preview, int maxWidth, int maxHeight)
	{
		super(lang.get("dg.game.logo.choose"));
		this.preview = preview;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	/**
	 * Shows the game's current image for the key.
	 */
	public void setGameImage(String key)
	{
		this.key = key;
		chosen = null;
		showImage(GameImageWriter.getImage(key));
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		TaskManager.preShowDialog();
		File f = UI.showOpenImageChooser(lang.get("dg.game.logo.choose"));
		TaskManager.postShowDialog();

		if(f == null)
		{
			return;
		}

		try
		{
			chosen = ImageUtil.readRasterImage(f);
			showImage(chosen);
		}
		catch(IOException ex)
		{
			log.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Puts a newly chosen image into the cache, marked dirty so the next save writes it.
	 */
	public void cacheIfModified()
	{
		if(chosen != null && key != null)
		{
			GameImageWriter.cacheImage(chosen, key, true);
			chosen = null;
		}
	}

	private void showImage(BufferedImage img)
	{
		if(img == null)
		{
			preview.setIcon(null);
			return;
		}

		double scale = Math.min(1.0, Math.min((double) maxWidth / img.getWidth(), (double) maxHeight / img.getHeight()));
		int w = Math.max(1, (int) (img.getWidth() * scale));
		int h = Math.max(1, (int) (img.getHeight() * scale));
		preview.setIcon(new ImageIcon(img.getScaledInstance(w, h, Image.SCALE_SMOOTH)));
	}
}
