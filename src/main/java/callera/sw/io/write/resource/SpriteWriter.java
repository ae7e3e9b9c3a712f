package callera.sw.io.write.resource;

import java.io.IOException;
import java.util.EnumSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.lib.Game.Scale;
import callera.core.lib.Resource;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;

/**
 * <sprite id name desc width height actor default atlasID readable shared oid> with one
 * <animation id name across down durations looping sync originx originy> (collision shapes as
 * children) per animation. A sprite marked must-write also gets its strips written, for every
 * scale whose images are loaded; the other enabled scales are remade from X1.
 */
public class SpriteWriter extends ResourceWriter
{
	public SpriteWriter()
	{
		super("sprite", EditableSprite.class);
	}

	@Override
	public Element write(Resource r, Document doc) throws IOException
	{
		EditableSprite s = (EditableSprite) r;
		Element e = begin(s, doc);
		e.setAttribute("width", String.valueOf(s.getWidth()));
		e.setAttribute("height", String.valueOf(s.getHeight()));
		e.setAttribute("actor", String.valueOf(s.getParent()));
		e.setAttribute("default", String.valueOf(s.getDefaultAnimation()));
		e.setAttribute("atlasID", String.valueOf(s.getAtlasID()));
		e.setAttribute("readable", String.valueOf(s.isReadable()));

		for(EditableAnimation a : s.getAnimations())
		{
			Element ae = doc.createElement("animation");
			ae.setAttribute("id", String.valueOf(a.getID()));
			ae.setAttribute("name", a.getName());
			ae.setAttribute("across", String.valueOf(a.getAcross()));
			ae.setAttribute("down", String.valueOf(a.getDown()));
			ae.setAttribute("durations", join(a.getDurations()));
			ae.setAttribute("looping", String.valueOf(a.isLooping()));
			ae.setAttribute("sync", String.valueOf(a.isSync()));
			if(a instanceof EditableSprite.Animation)
			{
				ae.setAttribute("originx", String.valueOf(((EditableSprite.Animation) a).originX));
				ae.setAttribute("originy", String.valueOf(((EditableSprite.Animation) a).originY));
			}
			writeShapes(doc, ae, a.getShapes());
			e.appendChild(ae);

			if(s.mustWriteToDisk())
			{
				EnumSet<Scale> written = EnumSet.noneOf(Scale.class);
				for(Scale scale : Scale.values())
				{
					if(writeStrip(a.getFrames(scale), a.getAcross(), a.getDown(), a.getFileLocation(scale)))
					{
						written.add(scale);
					}
				}
				rescale(s.getID() + "-" + a.getID(), written);
			}
		}

		s.markDiskAsClean();
		return e;
	}
}
