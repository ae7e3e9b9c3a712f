package callera.sw.io.write.resource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import org.jbox2d.collision.CircleDef;
import org.jbox2d.collision.PolygonDef;
import org.jbox2d.common.Vec2;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.engine.shapes.ShapeEntry;
import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.core.lib.Resource;
import callera.core.lib.io.AbstractWriter;
import callera.sw.data.Frame;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.gfx.ImageUtil;

/**
 * Base of the resource writers: the attributes every resource element has (id, name, desc,
 * shared, oid) and the helpers for images and collision shapes.
 */
public abstract class ResourceWriter extends AbstractWriter
{
	protected ResourceWriter(String tag, Class<? extends Resource> resourceClass)
	{
		super(tag, resourceClass);
	}

	protected Element begin(Resource r, Document doc)
	{
		Element e = doc.createElement(getTag());
		e.setAttribute("id", String.valueOf(r.getID()));
		e.setAttribute("name", r.getName());
		e.setAttribute("desc", r.getDescription());
		e.setAttribute("shared", String.valueOf(r.isShared()));
		e.setAttribute("oid", String.valueOf(r.getOnlineID()));
		return e;
	}

	protected static String join(int[] values)
	{
		StringBuilder s = new StringBuilder();
		for(int v : values)
		{
			s.append(s.length() > 0 ? "," : "").append(v);
		}
		return s.toString();
	}

	/**
	 * Writes the frames as one strip of across x down cells the size of the first frame; does
	 * nothing and gives false when the frames have no images (not loaded).
	 */
	protected static boolean writeStrip(List<Frame> frames, int across, int down, String path) throws IOException
	{
		if(frames == null || frames.isEmpty() || frames.get(0).getImage() == null)
		{
			return false;
		}

		BufferedImage first = ImageUtil.getBufferedImage(frames.get(0).getImage());
		int w = first.getWidth();
		int h = first.getHeight();
		BufferedImage strip = new BufferedImage(w * Math.max(1, across), h * Math.max(1, down), BufferedImage.TYPE_INT_ARGB);

		for(int i = 0; i < frames.size() && i < across * down; i++)
		{
			if(frames.get(i).getImage() != null)
			{
				strip.getGraphics().drawImage(frames.get(i).getImage(), (i % across) * w, (i / across) * h, null);
			}
		}

		FileHelper.writeToPNG(path, strip);
		return true;
	}

	/**
	 * Remakes resources/<name><suffix>.png of every enabled hi-def scale not in written from
	 * the X1 file just written, so each scale matches it.
	 */
	protected static void rescale(String name, EnumSet<Scale> written)
	{
		if(!written.contains(Scale.X1))
		{
			return;
		}

		EnumSet<Scale> targets = EnumSet.copyOf(Game.getGame().projectScales.getEnabledScales());
		targets.removeAll(written);
		targets.remove(Scale.X1);

		for(Scale scale : targets)
		{
			FileHelper.delete(new File(Locations.getSavedResourceLocation(Game.getGame()) + name + scale.getSuffix() + ".png"));
		}

		ImageUtil.rescaleSourceIfMissing("resources" + File.separator + name, Scale.X1, targets);
	}

	/**
	 * Collision shapes as children: <poly id name pts="x,y#x,y"/> and <circle id name r/>.
	 */
	protected static void writeShapes(Document doc, Element parent, HashMap<Integer, ShapeEntry> shapes)
	{
		for(ShapeEntry s : shapes.values())
		{
			Element e;
			if(s.getShape() instanceof CircleDef)
			{
				e = doc.createElement("circle");
				e.setAttribute("r", String.valueOf(((CircleDef) s.getShape()).radius));
			}
			else if(s.getShape() instanceof PolygonDef)
			{
				e = doc.createElement("poly");
				StringBuilder pts = new StringBuilder();
				for(Vec2 v : ((PolygonDef) s.getShape()).getVertexArray())
				{
					pts.append(pts.length() > 0 ? "#" : "").append(v.x).append(",").append(v.y);
				}
				e.setAttribute("pts", pts.toString());
			}
			else
			{
				continue;
			}
			e.setAttribute("id", String.valueOf(s.getID()));
			e.setAttribute("name", s.getName());
			parent.appendChild(e);
		}
	}
}
