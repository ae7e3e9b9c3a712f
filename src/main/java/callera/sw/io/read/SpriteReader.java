/*
 * Builds an EditableSprite from a "sprite" element, then one Animation per child element, adding
 * each in document order. Shared resource attributes are applied last through common.
 */
package callera.sw.io.read;

import java.util.HashMap;

import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.lib.Resource;
import callera.core.lib.io.IOHelper;
import callera.sw.data.EditableSprite;

/**
 * Reads what SpriteWriter writes. Images are read later, by EditableSprite.loadImages.
 */
public class SpriteReader extends ResourceReader
{
	public SpriteReader()
	{
		super("sprite");
	}

	@Override
	public Resource read(Reference ref, String type, String name, Element e, HashMap<Integer, Integer> snippetMap)
	{
		// An absent actor reads as -1; default animation, size and atlasID read as 0.
		EditableSprite s = new EditableSprite(ref, name, readString(e, "desc"), readInt(e, "width", 0), readInt(e, "height", 0), readInt(e, "actor", -1), readInt(e, "default", 0), readInt(e, "atlasID", 0), readBool(e, "readable"));

		for(Element ae : IOHelper.children(e))
		{
			// Each animation gets its own copy of the reference. looping defaults to true and sync
			// to false.
			EditableSprite.Animation a = new EditableSprite.Animation(ref.copy(), readInt(ae, "id", 0), readString(ae, "name"), readShapes(ae), readBool(ae, "looping", true), readBool(ae, "sync"));
			int[] durations = readDurations(ae);
			// down is at least 1 even if the element gives 0 or less.
			int down = Math.max(1, readInt(ae, "down", 1));
			a.loadImages(durations, durations.length, down);
			// across defaults to whatever the animation reports after loadImages, so this call
			// follows loadImages.
			a.setLayout(readInt(ae, "across", a.getAcross()), down);
			a.originX = readInt(ae, "originx", 0);
			a.originY = readInt(ae, "originy", 0);
			s.addAnimation(a);
		}

		return common(s, e);
	}
}
