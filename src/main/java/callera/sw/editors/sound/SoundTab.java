/*
 * Wraps one clip's SoundPage as a resource tab and routes markAsMustWrite to the clip. Playback is
 * stopped before the tab closes.
 */
package callera.sw.editors.sound;

import java.awt.BorderLayout;

import callera.core.engine.sound.ISoundClip;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.editors.ResourceTab;

/**
 * The tab of a sound clip: its SoundPage.
 */
public class SoundTab extends ResourceTab
{
	private final ISoundClip clip;
	private final SoundPage page;

	public SoundTab(CalleraDoc doc, ISoundClip clip)
	{
		super(doc);
		this.clip = clip;
		page = new SoundPage(this, clip);
		add(page, BorderLayout.CENTER);
	}

	public SoundPage getSoundPage()
	{
		return page;
	}

	@Override
	protected void markAsMustWrite()
	{
		clip.markAsMustWrite();
	}

	@Override
	public void close()
	{
		// Stopping first keeps the preview from playing on after the tab is closed.
		page.getPlaybackPanel().stop();
		super.close();
	}
}
