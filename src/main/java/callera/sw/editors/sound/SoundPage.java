/*
 * Shows and edits one clip. Each SoundFormat gets a row with a size label and an import button,
 * followed by a stream check box and a SoundPlaybackPanel. Every import goes through
 * refreshSoundData, which stops playback, stores the file's bytes, tells the tab and refreshes the
 * labels. refreshLabels also resets the playback buttons, so Play follows whether MP3 data exists.
 */
package callera.sw.editors.sound;

import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import callera.core.engine.sound.ISoundClip;
import callera.core.engine.sound.ISoundClip.SoundFormat;
import callera.sw.app.TaskManager;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;
import callera.sw.util.dg.MessageDialog;

/**
 * A clip's data: which formats it holds (with a button to import each), whether it streams, and
 * a playback panel.
 */
public class SoundPage extends JPanel
{
	private static final Logger log = Logger.getLogger(SoundPage.class);
	private static final LanguagePack lang = LanguagePack.get();

	private final SoundTab tab;
	private final ISoundClip clip;
	/**
	 * Indexed by SoundFormat ordinal, with one label per format filled in by the constructor loop.
	 */
	private final JLabel[] formatLabels = new JLabel[SoundFormat.values().length];
	private final SoundPlaybackPanel playback;

	public SoundPage(SoundTab tab, ISoundClip clip)
	{
		// A single column with 8 pixels between rows: the format rows, then the stream box, then
		// the playback panel.
		super(new GridLayout(0, 1, 0, 8));
		this.tab = tab;
		this.clip = clip;
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

		for(final SoundFormat format : SoundFormat.values())
		{
			JPanel row = new JPanel(new GridLayout(1, 2));
			row.setOpaque(false);
			formatLabels[format.ordinal()] = new JLabel();
			formatLabels[format.ordinal()].setForeground(Theme.TEXT_COLOR);
			// Any format other than MP3 gets the ogg label key.
			JButton b = new JButton(format == SoundFormat.MP3 ? lang.get("sound.choose.mp3") : lang.get("sound.choose.ogg"));
			b.addActionListener(e ->
			{
				TaskManager.preShowDialog();
				File f = UI.showOpenSoundChooser(format);
				// A null result leaves the clip unchanged.
				TaskManager.postShowDialog();

				if(f != null)
				{
					// The stored format comes from the file itself, not from the button, so an ogg
					// file picked through the MP3 button is stored as OGG data.
					refreshSoundData(f);
				}
			});
			row.add(formatLabels[format.ordinal()]);
			row.add(b);
			add(row);
		}

		final JCheckBox stream = new JCheckBox(lang.get("sound.stream"), clip.isStream());
		stream.setOpaque(false);
		stream.setForeground(Theme.TEXT_COLOR);
		stream.addActionListener(e ->
		{
			clip.setStream(stream.isSelected());
			// The flag is written straight to the clip; changed() lets the tab know.
			tab.changed();
		});
		add(stream);

		playback = new SoundPlaybackPanel(clip);
		add(playback);
		// This must come after playback is created, because refreshLabels calls
		// playback.disableButtons.
		refreshLabels();
	}

	public SoundPlaybackPanel getPlaybackPanel()
	{
		return playback;
	}

	/**
	 * Replaces the clip's data in the file's format (mp3 or ogg) with the file's bytes.
	 */
	public void refreshSoundData(File f)
	{
		SoundFormat format = SoundFormat.fromFile(f);

		if(format == null)
		{
			// A file whose format fromFile does not recognise is ignored without any message.
			return;
		}

		try
		{
			// Playback is stopped before the bytes are replaced, so the preview does not carry on
			// with the old data.
			playback.stop();
			// When reading throws, nothing below runs: the clip, its name and the labels keep
			// their old state, and an error dialog is shown.
			clip.setBytes(format, FileUtils.readFileToByteArray(f));
			clip.setOriginalName(f.getName());
			tab.changed();
			refreshLabels();
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			MessageDialog.showErrorDialog(lang.get("sound.import.error"), e.getMessage());
		}
	}

	private void refreshLabels()
	{
		for(SoundFormat format : SoundFormat.values())
		{
			byte[] data = clip.getBytes(format);
			// Integer division drops the remainder, so 204800 bytes shows 200 KB and anything
			// under 1024 bytes shows 0 KB. With no bytes in memory, the label reads saved when
			// hasFormat is true and none otherwise.
			String size = data != null ? (data.length / 1024) + " KB" : (clip.hasFormat(format) ? lang.get("sound.saved") : lang.get("sound.none"));
			formatLabels[format.ordinal()].setText(format.extension.toUpperCase() + ": " + size);
		}

		// Puts the buttons in the stopped state, with Play enabled only when the clip has MP3
		// data.
		playback.disableButtons();
	}
}
