/*
 * Checks MP3 import and playback. The first test imports a generated MP3 through the sound page,
 * saves, reopens the game and decodes the stored file with MP3Player into a Device that counts
 * samples. The second plays a frame range and checks that the MP3Player constructor throws
 * JavaLayerException for streams it cannot play and leaves its device closed. The mp3 helper
 * builds the input bytes, and refused sums up each refusal as null or as a message naming what
 * went wrong.
 */
package callera.sw.editors.sound;

import static callera.sw.TestProgram.onEdt;
import static callera.sw.TestProgram.waitFor;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.AudioDeviceBase;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import callera.core.api.Reference;
import callera.core.engine.sound.ISoundClip;
import callera.core.engine.sound.ISoundClip.SoundFormat;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.TestProgram;
import callera.sw.app.center.GameCenter;
import callera.sw.util.dg.MessageDialog;

/**
 * A sound imported from an MP3 file, saved with the game and decoded by MP3Player; its refusal of
 * streams it cannot play.
 */
public class SoundPageTest
{
	/**
	 * Each MPEG-1 Layer III frame decodes to 1152 samples, so playing all ten frames writes 11520.
	 */
	private static final int FRAMES = 10;

	@BeforeClass
	public static void start() throws Exception
	{
		TestProgram.start();
	}

	@After
	public void close() throws Exception
	{
		TestProgram.closeGame();
	}

	/**
	 * Silent MPEG-1 Layer III frames, mono, 128 kbit/s, at 44.1 kHz (417 bytes each) or, when
	 * asked, 48 kHz (384 bytes each).
	 */
	private static byte[] mp3(int frames, boolean khz48)
	{
		int size = khz48 ? 384 : 417;
		// Every byte is zero except the four header bytes written at the start of each frame; the
		// third header byte differs between the two rates.
		byte[] data = new byte[frames * size];
		for(int i = 0; i < frames; i++)
		{
			data[i * size] = (byte) 0xFF;
			data[i * size + 1] = (byte) 0xFB;
			data[i * size + 2] = (byte) (khz48 ? 0x94 : 0x90);
			data[i * size + 3] = (byte) 0xC0;
		}
		return data;
	}

	/**
	 * Counts the samples written; no sound card needed.
	 */
	private static final class Device extends AudioDeviceBase
	{
		int samples;

		@Override
		protected void writeImpl(short[] s, int offs, int len)
		{
			// Adds up the lengths of all writes; with a mono stream this equals the number of
			// decoded samples.
			samples += len;
		}

		@Override
		public int getPosition()
		{
			return 0;
		}
	}

	@Test
	public void importedMp3IsSavedAndDecodes() throws Exception
	{
		String game = "Editors Sound";
		TestProgram.createGame(game);
		File mp3 = File.createTempFile("beep", ".mp3");
		mp3.deleteOnExit();
		FileUtils.writeByteArrayToFile(mp3, mp3(FRAMES, false));

		GameCenter gc = SW.get().getApp().getGameCenter();
		// The new sound's tab opens on its own, so the test waits until a SoundTab is the current
		// workspace component.
		onEdt(() -> { gc.create("Beep", gc.getSoundPage()); return null; });
		waitFor(() -> SW.get().getWorkspace().getCurrentComponent() instanceof SoundTab);
		onEdt(() ->
		{
			SoundPage page = ((SoundTab) SW.get().getWorkspace().getCurrentComponent()).getSoundPage();
			// A file that is not a sound is passed first, and the test depends on it being ignored
			// so that the MP3 passed next becomes the clip's data.
			page.refreshSoundData(new File(mp3.getParent(), "notes.txt"));   // not a sound: ignored
			page.refreshSoundData(mp3);
			SW.get().getApp().saveGame(null);
			return null;
		});
		// Closing and reopening shows that the clip and its file were written with the game.
		TestProgram.closeGame();

		onEdt(() -> { SW.get().getApp().tryOpenGame(game); return null; });
		waitFor(() -> Game.getGame() != null && SW.get().getApp().getGameCenter() != null);
		ISoundClip clip = Game.getGame().getResourcesOfType(ISoundClip.class).get(0);
		assertEquals("Beep", clip.getName());
		assertTrue(clip.hasFormat(SoundFormat.MP3));
		assertFalse(clip.hasFormat(SoundFormat.OGG));
		assertArrayEquals(FileUtils.readFileToByteArray(mp3), FileUtils.readFileToByteArray(clip.getFile(SoundFormat.MP3)));

		Device device = new Device();
		MP3Player player = new MP3Player(new SoundPlaybackPanel(clip), FileUtils.openInputStream(clip.getFile(SoundFormat.MP3)), device);
		// Asking for 11 of the 10 frames: play returns false when the stream ends first, currFrame
		// stops at 10, 10 × 1152 samples are written, and the device is closed afterwards.
		assertFalse(player.play(FRAMES + 1));                    // ran out of frames
		assertEquals(FRAMES, player.currFrame);
		assertEquals(FRAMES * 1152, device.samples);
		assertFalse(device.isOpen());
	}

	/**
	 * play(start, end) skips the first frames; a stream with no MPEG frame, or at a sample rate
	 * the engine cannot play (after telling the user), is refused and its device closed.
	 */
	@Test
	public void playsRangesAndRefusesWhatItCannotPlay() throws Exception
	{
		TestProgram.createGame("Editors Sound Rules");
		ISoundClip clip = new ISoundClip(Reference.createReference(990), "Clip", "", false, -1, "", false, true, 0);
		SoundPlaybackPanel panel = new SoundPlaybackPanel(clip);
		Device device = new Device();
		MP3Player player = new MP3Player(panel, new ByteArrayInputStream(mp3(FRAMES, false)), device);
		// play(2, 5) skips frames 0 and 1 and decodes frames 2, 3 and 4: 3 × 1152 = 3456 samples,
		// currFrame ends at 5, and the result is true because the end was reached.
		assertTrue(player.play(2, 5));
		assertEquals(5, player.currFrame);
		assertEquals(3 * 1152, device.samples);
		assertFalse(device.isOpen());

		// Plain ASCII text has no frame header, so the stream is refused, and null means the
		// device was closed.
		assertNull(refused(panel, "ID3 but no audio".getBytes(StandardCharsets.US_ASCII)));

		AtomicReference<String> refusal = new AtomicReference<String>("running");
		// The 48 kHz refusal first shows a modal MessageDialog, so it runs on its own thread while
		// this thread waits for the dialog and hides it. The starting value "running" remains if
		// the thread has not finished within 10 seconds, which makes assertNull fail.
		Thread t = new Thread(() -> refusal.set(refused(panel, mp3(FRAMES, true))));
		t.start();
		MessageDialog dialog = TestProgram.waitForWindow(MessageDialog.class);
		onEdt(() -> { dialog.setVisible(false); return null; });
		t.join(10000);
		assertNull(refusal.get());
	}

	private static String refused(SoundPlaybackPanel panel, byte[] data)
	{
		Device device = new Device();
		try
		{
			new MP3Player(panel, new ByteArrayInputStream(data), device);
			return "accepted";
		}
		catch(JavaLayerException e)
		{
			// null only when the constructor threw and the device ended up closed; "accepted"
			// means no exception was thrown.
			return device.isOpen() ? "device left open" : null;
		}
	}
}
