package callera.core.engine.sound;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

import callera.core.api.Reference;
import callera.core.lib.AbstractResource;
import callera.core.lib.AtlasResource;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.sw.util.Locations;

/**
 * A sound or music clip. Its data lives in resources/&lt;id&gt;.mp3 and/or .ogg; bytes set in memory
 * (an import or a copy) are written when the game is saved.
 */
public class ISoundClip extends Resource implements AtlasResource
{
	public enum SoundFormat
	{
		MP3("mp3"),
		OGG("ogg");

		public final String extension;

		SoundFormat(String extension)
		{
			this.extension = extension;
		}

		public boolean isFileOfFormat(File f)
		{
			return f != null && f.getName().toLowerCase(Locale.ENGLISH).endsWith("." + extension);
		}

		/**
		 * The format named by the file's extension, or null.
		 */
		public static SoundFormat fromFile(File f)
		{
			for(SoundFormat format : values())
			{
				if(format.isFileOfFormat(f))
				{
					return format;
				}
			}

			return null;
		}
	}

	private String originalName;
	private boolean stream;
	private int atlasID;

	private byte[] bytesMP3;
	private byte[] bytesOGG;
	private boolean mustWrite;

	/**
	 * @param originalName the name of the file it was imported from
	 * @param loaded whether the data is already held in memory (a new clip)
	 */
	public ISoundClip(Reference ref, String name, String desc, boolean shared, int onlineID, String originalName, boolean stream, boolean loaded, int atlasID)
	{
		super(name, desc, ref);
		this.shared = shared;
		this.onlineID = onlineID;
		this.originalName = originalName;
		this.stream = stream;
		this.loaded = loaded;
		this.atlasID = atlasID;
	}

	public String getOriginalName()
	{
		return originalName;
	}

	public void setOriginalName(String originalName)
	{
		this.originalName = originalName;
	}

	public boolean isStream()
	{
		return stream;
	}

	public void setStream(boolean stream)
	{
		this.stream = stream;
	}

	@Override
	public int getAtlasID()
	{
		return atlasID;
	}

	@Override
	public void setAtlasID(int atlasID)
	{
		this.atlasID = atlasID;
	}

	public byte[] getBytesMP3()
	{
		return bytesMP3;
	}

	public void setBytesMP3(byte[] bytes)
	{
		bytesMP3 = bytes;
	}

	public byte[] getBytesOGG()
	{
		return bytesOGG;
	}

	public void setBytesOGG(byte[] bytes)
	{
		bytesOGG = bytes;
	}

	public byte[] getBytes(SoundFormat format)
	{
		return format == SoundFormat.MP3 ? bytesMP3 : bytesOGG;
	}

	public void setBytes(SoundFormat format, byte[] bytes)
	{
		if(format == SoundFormat.MP3)
		{
			bytesMP3 = bytes;
		}
		else
		{
			bytesOGG = bytes;
		}
	}

	/**
	 * The saved file of this clip in the given format (it may not exist).
	 */
	public File getFile(SoundFormat format)
	{
		return new File(Locations.getResourceLocation(Game.getGame(), this, "." + format.extension, false, false));
	}

	public boolean hasFormat(SoundFormat format)
	{
		return getBytes(format) != null || getFile(format).exists();
	}

	public void markAsMustWrite()
	{
		mustWrite = true;
	}

	public boolean mustWrite()
	{
		return mustWrite;
	}

	public void markAsClean()
	{
		mustWrite = false;
	}

	/**
	 * Reads the saved files into memory.
	 */
	@Override
	public void load() throws IOException
	{
		for(SoundFormat format : SoundFormat.values())
		{
			File f = getFile(format);

			if(getBytes(format) == null && f.exists())
			{
				setBytes(format, FileUtils.readFileToByteArray(f));
			}
		}

		super.load();
	}

	@Override
	public void unload()
	{
		if(!mustWrite)
		{
			bytesMP3 = null;
			bytesOGG = null;
		}

		super.unload();
	}

	@Override
	public ISoundClip copy()
	{
		ISoundClip s = new ISoundClip(getReferenceCopy(), name, description, shared, onlineID, originalName, stream, loaded, atlasID);
		s.setTo(this);
		return s;
	}

	@Override
	public void setTo(AbstractResource r)
	{
		super.setTo(r);
		ISoundClip s = (ISoundClip) r;
		originalName = s.originalName;
		stream = s.stream;
		atlasID = s.atlasID;
		bytesMP3 = s.bytesMP3;
		bytesOGG = s.bytesOGG;
		mustWrite = s.mustWrite;
	}
}
