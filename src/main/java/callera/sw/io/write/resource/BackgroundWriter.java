package callera.sw.io.write.resource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.lib.Game.Scale;
import callera.core.lib.Resource;
import callera.sw.data.BackgroundAnimation;
import callera.sw.data.EditableBackground;
import callera.sw.data.Frame;
import callera.sw.util.FileHelper;
import callera.sw.util.gfx.ImageUtil;

/**
 * <background id name desc width height repeats durations atlasID readable shared oid>. A
 * background marked must-write also gets its frame files written, one per frame and loaded
 * scale; the other enabled scales are remade from X1.
 */
public class BackgroundWriter extends ResourceWriter
{
	public BackgroundWriter()
	{
		super("background", EditableBackground.class);
	}

	@Override
	public Element write(Resource r, Document doc) throws IOException
	{
		EditableBackground b = (EditableBackground) r;
		BackgroundAnimation a = b.getAnimation();
		Element e = begin(b, doc);
		e.setAttribute("width", String.valueOf(b.getWidth()));
		e.setAttribute("height", String.valueOf(b.getHeight()));
		e.setAttribute("repeats", String.valueOf(b.isRepeating()));
		e.setAttribute("durations", join(a.getDurations()));
		e.setAttribute("atlasID", String.valueOf(b.getAtlasID()));
		e.setAttribute("readable", String.valueOf(b.isReadable()));

		if(b.mustWriteToDisk())
		{
			for(int i = 0; i < a.getNumFrames(); i++)
			{
				EnumSet<Scale> written = EnumSet.noneOf(Scale.class);
				for(Scale scale : Scale.values())
				{
					ArrayList<Frame> frames = a.getFrames(scale);
					if(frames != null && i < frames.size() && frames.get(i).getImage() != null)
					{
						FileHelper.writeToPNG(b.getFrameLocation(i, scale), ImageUtil.getBufferedImage(frames.get(i).getImage()));
						written.add(scale);
					}
				}
				rescale(b.getID() + "-" + i, written);
			}
			b.markDiskAsClean();
		}

		return e;
	}
}
