package callera.core.lib.io.read;

import java.util.HashMap;

import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.Resource;
import callera.core.lib.io.AbstractReader;

/**
 * Reads a sound: &lt;sound id name desc shared oid orig stream atlasID/&gt;. The data files
 * (resources/&lt;id&gt;.mp3 / .ogg) are read when the sound is loaded.
 */
public class SoundReader extends AbstractReader
{
	public SoundReader()
	{
		super("sound");
	}

	@Override
	public Resource read(Reference ref, String type, String name, Element e, HashMap<Integer,Integer> snippetMap)
	{
		return new ISoundClip(ref, name, readString(e, "desc"), readBool(e, "shared"), readInt(e, "oid", -1), readString(e, "orig"), readBool(e, "stream"), false, readInt(e, "atlasID", 0));
	}
}
