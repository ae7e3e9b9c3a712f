package callera.sw.app.tasks;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import callera.core.engine.sound.ISoundClip;
import callera.core.engine.sound.ISoundClip.SoundFormat;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.app.notice.CreateEvent;
import callera.sw.loc.LanguagePack;
import callera.sw.util.dg.MessageDialog;

/**
 * Reads a dropped sound file (MP3 or OGG) into a sound clip in the background; the callback then
 * adds the clip to the open game.
 */
public class SoundImportTask extends CalleraWorker
{
	private static final Logger log = Logger.getLogger(SoundImportTask.class);

	/**
	 * Adds the imported clip to the game and shows it on the Game Center's sound page.
	 */
	public static class SoundImportTaskCallback
	{
		public void imported(ISoundClip clip, boolean status)
		{
			if(!status || Game.getGame() == null)
			{
				MessageDialog.showErrorDialog(LanguagePack.get().get("sound.import.error"), clip.getOriginalName());
				return;
			}

			Game.getGame().addResource(clip);
			SW.get().getWorkspace().broadcastEvent(new CreateEvent(clip));

			if(SW.get().getApp().getGameCenter() != null)
			{
				SW.get().getApp().getGameCenter().refreshPage(clip);
			}
		}
	}

	private final SoundImportTaskCallback callback;
	private final File file;
	private final ISoundClip clip;
	private final SoundFormat format;

	public SoundImportTask(SoundImportTaskCallback callback, String path, ISoundClip clip, SoundFormat format)
	{
		this.callback = callback;
		this.file = new File(path);
		this.clip = clip;
		this.format = format;
	}

	@Override
	public Integer doInBackground()
	{
		try
		{
			if(format == null)
			{
				throw new IOException("Not an MP3 or OGG file: " + file);
			}

			clip.setBytes(format, FileUtils.readFileToByteArray(file));
			clip.setOriginalName(file.getName());
			clip.markAsLoaded();
			clip.markAsMustWrite();
			return 0;
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public void done(boolean status)
	{
		super.done(status);
		callback.imported(clip, status);
	}
}
