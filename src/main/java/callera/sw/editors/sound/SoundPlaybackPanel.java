package callera.sw.editors.sound;

import java.awt.FlowLayout;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import javazoom.jl.decoder.JavaLayerException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import callera.core.engine.sound.ISoundClip;
import callera.core.engine.sound.ISoundClip.SoundFormat;
import callera.sw.loc.LanguagePack;

/**
 * Play and Stop buttons for a clip. MP3 data plays through MP3Player on a thread of its own;
 * the Java runtime has no OGG decoder, so a clip with OGG data alone cannot be played.
 */
public class SoundPlaybackPanel extends JPanel
{
	private static final Logger log = Logger.getLogger(SoundPlaybackPanel.class);
	private static final LanguagePack lang = LanguagePack.get();

	private final ISoundClip clip;
	private final JButton play = new JButton(lang.get("sound.play"));
	private final JButton stop = new JButton(lang.get("sound.stop"));
	private MP3Player player;

	public SoundPlaybackPanel(ISoundClip clip)
	{
		super(new FlowLayout(FlowLayout.LEFT));
		this.clip = clip;
		setOpaque(false);
		play.addActionListener(e -> play());
		stop.addActionListener(e -> stop());
		add(play);
		add(stop);
		disableButtons();
	}

	private void play()
	{
		try
		{
			byte[] data = clip.getBytesMP3();

			if(data == null)
			{
				data = FileUtils.readFileToByteArray(clip.getFile(SoundFormat.MP3));
			}

			final MP3Player p = new MP3Player(this, new ByteArrayInputStream(data));
			player = p;

			new Thread(() ->
			{
				try
				{
					p.play();
				}
				catch(JavaLayerException e)
				{
					log.error(e.getMessage(), e);
					p.close(false);
				}
			}, "Sound preview").start();
		}
		catch(IOException | JavaLayerException e)
		{
			log.error("Could not play " + clip.getName() + ": " + e.getMessage(), e);
		}
	}

	public void stop()
	{
		if(player != null)
		{
			player.stop(false);
			player = null;
		}
	}

	/**
	 * Playing: only Stop is enabled.
	 */
	public void enableButtons()
	{
		SwingUtilities.invokeLater(() ->
		{
			play.setEnabled(false);
			stop.setEnabled(true);
		});
	}

	/**
	 * Stopped: Play is enabled when the clip has MP3 data.
	 */
	public void disableButtons()
	{
		SwingUtilities.invokeLater(() ->
		{
			boolean mp3 = clip.hasFormat(SoundFormat.MP3);
			play.setEnabled(mp3);
			play.setToolTipText(mp3 ? null : lang.get("sound.ogg.noplay"));
			stop.setEnabled(false);
		});
	}
}
