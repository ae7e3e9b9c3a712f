package callera.sw.editors.game.mobile;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Supplier;

import javax.swing.AbstractAction;

import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.sw.app.TaskManager;
import callera.sw.io.write.GameImageWriter;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.UI;

/**
 * Draws a launch-screen image for the iOS launch storyboard: the game's logo centred on a canvas
 * of the device family's size, with a guide showing the part that stays visible on every screen
 * shape when the scale mode crops.
 */
public final class IOSLaunchStoryboardTemplateGenerator
{
	private static final Logger log = Logger.getLogger(IOSLaunchStoryboardTemplateGenerator.class);
	private static final LanguagePack lang = LanguagePack.get();

	private IOSLaunchStoryboardTemplateGenerator()
	{
	}

	public static final class MobileDeviceSplashInfo
	{
		public final Game.Orientation orientation;
		public final Game.AppType appType;
		public final Game.ScaleMode scaleMode;

		public MobileDeviceSplashInfo(Game.Orientation orientation, Game.AppType appType, Game.ScaleMode scaleMode)
		{
			this.orientation = orientation;
			this.appType = appType;
			this.scaleMode = scaleMode;
		}
	}

	/**
	 * Generates the template and saves it where the user picks.
	 */
	public static final class GeneratorAction extends AbstractAction
	{
		private final Supplier<MobileDeviceSplashInfo> info;

		public GeneratorAction(Supplier<MobileDeviceSplashInfo> info)
		{
			super(lang.get("mobile.settings.splash.generate"));
			this.info = info;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			MobileDeviceSplashInfo i = info.get();

			TaskManager.preShowDialog();
			File f = UI.showSaveFileChooser("launch-" + i.appType.name().toLowerCase() + "-" + i.orientation.code + ".png");
			TaskManager.postShowDialog();

			if(f == null)
			{
				return;
			}

			try
			{
				FileHelper.writeToPNG(FileHelper.ensureFileEndsWith(f, ".png").getAbsolutePath(), generate(i.orientation, i.appType, i.scaleMode));
			}
			catch(IOException ex)
			{
				log.error(ex.getMessage(), ex);
			}
		}
	}

	public static BufferedImage generate(Game.Orientation orientation, Game.AppType appType, Game.ScaleMode scaleMode) throws IOException
	{
		// The largest screen of each family, portrait: phone 1242x2688, tablet 2048x2732.
		boolean tablet = appType == Game.AppType.TABLET_ONLY;
		int w = tablet ? 2048 : 1242;
		int h = tablet ? 2732 : 2688;
		// The narrowest screen shape of the family (phone 9:16, tablet 3:4) bounds what a crop
		// keeps on every device.
		int safeH = tablet ? w * 4 / 3 : w * 16 / 9;

		if(orientation == Game.Orientation.LANDSCAPE)
		{
			int t = w;
			w = h;
			h = t;
		}

		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);

		boolean crops = scaleMode == Game.ScaleMode.SCALE_TO_FIT_FILL || scaleMode == Game.ScaleMode.FULLSCREEN || scaleMode == Game.ScaleMode.SCALE_TO_FIT_FULLSCREEN;

		if(crops)
		{
			g.setColor(new Color(200, 200, 200));
			g.setStroke(new BasicStroke(8));

			if(orientation == Game.Orientation.LANDSCAPE)
				g.drawRect((w - safeH) / 2, 4, safeH, h - 8);
			else
				g.drawRect(4, (h - safeH) / 2, w - 8, safeH);
		}

		BufferedImage logo = Game.getGame() == null ? null : GameImageWriter.getImage("logo");

		if(logo != null)
		{
			int size = Math.min(w, h) / 2;
			double scale = Math.min((double) size / logo.getWidth(), (double) size / logo.getHeight());
			int lw = (int) (logo.getWidth() * scale);
			int lh = (int) (logo.getHeight() * scale);
			g.drawImage(logo, (w - lw) / 2, (h - lh) / 2, lw, lh, null);
		}

		g.dispose();
		return img;
	}
}
