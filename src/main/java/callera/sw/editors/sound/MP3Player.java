package callera.sw.editors.sound;

import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;
import javazoom.jl.player.AudioDevice;
import javazoom.jl.player.FactoryRegistry;

import org.apache.log4j.Logger;

import callera.sw.loc.LanguagePack;
import callera.sw.util.dg.MessageDialog;

/**
 * The <code>MP3Player</code> class implements a simple player for playback
 * of an MPEG audio stream.
 *
 */
public class MP3Player
{
	private static final Logger log = Logger.getLogger(MP3Player.class);
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * A reference to the GUI.
	 */
	private final SoundPlaybackPanel gui;
	
	/**
	 * The MPEG audio bitstream.
	 */
	private final Bitstream bitstream;
	
	/**
	 * The MPEG audio decoder.
	 */
	private Decoder decoder;
	
	/**
	 * The AudioDevice the audio samples are written to.
	 */
	private AudioDevice audio;
	
	/**
	 * Frames read since the last play() or play(start, end). This includes skipped frames.
	 */
	public int currFrame = 0;
	
	/**
	 * Creates a new <code>MP3Player</code> instance.
	 */
	public MP3Player(SoundPlaybackPanel gui, InputStream stream) throws JavaLayerException
	{
		this(gui, stream, null);
	}
	
	public MP3Player(SoundPlaybackPanel gui, InputStream stream, AudioDevice device) throws JavaLayerException
	{
		this.gui = gui;
		bitstream = new Bitstream(stream);
		if(device!=null)
			audio = device;
		else
			audio = FactoryRegistry.systemRegistry().createAudioDevice();
		audio.open(decoder = new Decoder());
		// The first frame is read to check the sample frequency. Any value other than 0 shows an
		// error, closes the device and aborts construction.
		Header header;
		try
		{
			header = bitstream.readFrame();
		}
		catch (BitstreamException ex)
		{
			close(false);
			throw ex;
		}
		if(header == null)
		{
			close(false);
			throw new BitstreamException("No MPEG audio frame in the stream", null);
		}
		if(header.sample_frequency() != 0)
		{
			MessageDialog.showErrorDialog(lang.get("sound.error.freq2"), lang.get("sound.error.freq.info"));
			close(false);
			throw new BitstreamException(lang.get("sound.error.freq2"), null);
		}
	}
	
	/**
	 * Plays the stream from the current position until it ends.
	 */
	public void play() throws JavaLayerException
	{
		// Integer.MAX_VALUE means play until the stream runs out.
		currFrame = 0;
		play(Integer.MAX_VALUE);
	}
	
	/**
	 * Plays a range of MPEG audio frames
	 * @param frames The number of frames to play
	 * @return false if playback stopped because no more frames could be
	 *         played, or true if the frame count was reached.
	 */
	public boolean play(int frames) throws JavaLayerException
	{
		boolean ret = true;
		gui.enableButtons();
		
		// Stops when the count is used up or a frame cannot be played, for example after close().
		while (frames-- > 0 && ret)
		{
			ret = decodeFrame();
		}
		
		// last frame, ensure all data flushed to the audio device.
		AudioDevice out = audio;
		if (out != null)
		{
			out.flush();
			synchronized (this)
			{
				// The device is always closed after playback, so a later play only returns false.
				close(false);
			}
		}
		return ret;
	}
	
	public synchronized void close(boolean paused)
	{
		AudioDevice out = audio;
		if (out != null)
		{
			// When paused is true, the GUI buttons stay enabled.
			if(!paused)
				gui.disableButtons();
			audio = null;
			// this may fail, so ensure object state is set up before
			// calling this method.
			out.close();
			try
			{
				bitstream.close();
			}
			catch (BitstreamException ex)
			{
				log.error(ex.getMessage(), ex);
			}
		}
	}
	
	private boolean decodeFrame() throws JavaLayerException
	{
		try
		{
			AudioDevice audioOut = audio;
			if (audioOut == null) return false;
			
			Header header = bitstream.readFrame();
			if (header == null) return false;
			
			SampleBuffer output = (SampleBuffer)decoder.decodeFrame(header, bitstream);
			synchronized (this)
			{
				// audio is read again under the lock, because close() may run on another thread
				// while a frame decodes.
				audioOut = audio;
				if(audioOut!=null)
				{
					audioOut.write(output.getBuffer(), 0, output.getBufferLength());
				}
			}
			bitstream.closeFrame();
		}
		catch (RuntimeException ex)
		{
			throw new JavaLayerException("Exception decoding audio frame", ex);
		}
		currFrame++;
		return true;
	}
	
	private boolean skipFrame() throws JavaLayerException
	{
		// Reads and releases a frame without decoding it, so it is never played.
		Header header = bitstream.readFrame();
		if (header == null) return false;
		bitstream.closeFrame();
		currFrame++;
		return true;
	}
	
	public boolean play(int start, int end) throws JavaLayerException
	{
		gui.enableButtons();
		currFrame = 0;
		
		// Skip "start" frames
		boolean ret = true;
		int offset = start;
		while (offset-- > 0 && ret)
			ret = skipFrame();
		
		// If end is at or before start, nothing plays but the device is still closed.
		return play(end - start);
	}
	
	public void stop(boolean paused)
	{
		close(paused);
	}
}
