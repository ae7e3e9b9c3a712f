/*
 * Base of the resource readers. common sets the shared flag and online ID on any resource,
 * readDurations parses frame times with a one-frame fallback, and readShapes turns circle and poly
 * child elements into jbox2d shape definitions keyed by ID.
 */
package callera.sw.io.read;

import java.util.HashMap;

import org.jbox2d.collision.CircleDef;
import org.jbox2d.collision.PolygonDef;
import org.jbox2d.common.Vec2;
import org.w3c.dom.Element;

import callera.core.engine.shapes.ShapeEntry;
import callera.core.lib.Resource;
import callera.core.lib.io.AbstractReader;
import callera.core.lib.io.IOHelper;

/**
 * Base of the resource readers: the attributes every resource element has, and shapes.
 */
public abstract class ResourceReader extends AbstractReader
{
	protected ResourceReader(String... tags)
	{
		super(tags);
	}

	protected static <T extends Resource> T common(T r, Element e)
	{
		// Returns the same resource, so subclasses can wrap their constructor call in it.
		r.setShared(readBool(e, "shared"));
		// A missing online ID reads as -1.
		r.setOnlineID(readInt(e, "oid", -1));
		return r;
	}

	/**
	 * Durations "100,200"; at least one frame (100 ms) when there are none.
	 */
	protected static int[] readDurations(Element e)
	{
		int[] d = readIntArray(e, "durations");
		// "100,200" gives {100, 200}; an absent or empty list gives {100}, so callers never see
		// zero frames.
		return d.length == 0 ? new int[] {100} : d;
	}

	protected static HashMap<Integer, ShapeEntry> readShapes(Element parent)
	{
		HashMap<Integer, ShapeEntry> shapes = new HashMap<Integer, ShapeEntry>();

		// Children other than circle and poly are skipped. A repeated id keeps only the last
		// shape.
		for(Element e : IOHelper.children(parent))
		{
			int id = readInt(e, "id", 0);
			if(e.getTagName().equals("circle"))
			{
				CircleDef c = new CircleDef();
				c.radius = readFloat(e, "r", 0);
				shapes.put(id, new ShapeEntry(id, readString(e, "name"), c));
			}
			else if(e.getTagName().equals("poly"))
			{
				PolygonDef p = new PolygonDef();
				// "0,0#10,0#10,5" yields three vertices. A piece without exactly one comma is
				// skipped, but a non-numeric number throws NumberFormatException.
				for(String pt : readString(e, "pts").split("#"))
				{
					String[] xy = pt.split(",");
					if(xy.length == 2)
					{
						p.addVertex(new Vec2(Float.parseFloat(xy[0]), Float.parseFloat(xy[1])));
					}
				}
				shapes.put(id, new ShapeEntry(id, readString(e, "name"), p));
			}
		}

		return shapes;
	}
}
