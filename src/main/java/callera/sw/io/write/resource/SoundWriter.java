package callera.sw.io.write.resource;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.engine.sound.ISoundClip;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.sw.util.Locations;

/**
 * <sound id name desc shared oid orig stream atlasID/>, as SoundReader reads it. A sound marked
 * must-write also gets its data written to resources/<ID>.mp3 and .ogg.
 */
public class SoundWriter extends ResourceWriter
{
	public SoundWriter()
	{
		super("sound", ISoundClip.class);
	}

	@Override
	public Element write(Resource r, Document doc) throws IOException
	{
		ISoundClip s = (ISoundClip) r;
		Element e = begin(s, doc);
		e.setAttribute("orig", s.getOriginalName());
		e.setAttribute("stream", String.valueOf(s.isStream()));
		e.setAttribute("atlasID", String.valueOf(s.getAtlasID()));

		if(s.mustWrite())
		{
			if(s.getBytesMP3() != null)
			{
				FileUtils.writeByteArrayToFile(new File(Locations.getResourceLocation(Game.getGame(), s, ".mp3", false, false)), s.getBytesMP3());
			}
			if(s.getBytesOGG() != null)
			{
				FileUtils.writeByteArrayToFile(new File(Locations.getResourceLocation(Game.getGame(), s, ".ogg", false, false)), s.getBytesOGG());
			}
			s.markAsClean();
		}

		return e;
	}
}
