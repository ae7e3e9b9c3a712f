package callera.sw.editors.snippet.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The block definitions the designer reads from data/blocks.txt.
 */
public class DefinitionsTest
{
	@Test
	public void blockLinesAreReadWithTheirKindsTypesFieldsExtrasAndSections() throws Exception
	{
		// Every block line loads, and closing a game drops only the game's own blocks.
		Definitions.get();
		Definitions.closedGame();
		for(String line : FileUtils.readLines(new File(Definitions.DATA_FILE), StandardCharsets.UTF_8))
			if(!line.isBlank() && "#[@=".indexOf(line.trim().charAt(0)) < 0)
				assertNotNull(line, Definitions.fetch(line.substring(0, line.indexOf('|')).trim()));

		assertTrue(Definitions.fetch("kill").isAction() && Definitions.fetch("kill").bottom);
		assertTrue(Definitions.fetch("repeat").isWrapper() && Definitions.fetch("repeat").loop);
		assertEquals(AttributeType.NUMBER, Definitions.fetch("get-xy").getReturnType());

		// A dropdown field names one of the "@" lists.
		Definition setxy = Definitions.fetch("set-xy");
		assertEquals(List.of(AttributeType.ACTOR, AttributeType.DROPDOWN, AttributeType.NUMBER), List.of(setxy.fields));
		assertEquals(2, setxy.dropdowns[1].getSize());

		// Extras: required context, member events, deprecated blocks.
		assertEquals(1, Definitions.fetch("collision-top").requiredContext.length);
		assertEquals(1, Definitions.fetch("collide").innerContext.length);
		assertTrue(Definitions.fetch("event-custom").member && !Definitions.fetch("init").member);
		assertTrue(Definitions.fetch("sceneshout").deprecated && !Definitions.fetch("scene-shout").deprecated);

		// "@Category/Section" sections hold the events; the palette's sections hold the rest.
		List<String> events = new ArrayList<String>();
		for(Definitions.PaletteSection section : Definitions.get().getEventSections())
			events.addAll(section.items);
		List<String> palette = new ArrayList<String>();
		for(Definitions.PaletteSection section : Definitions.get().getPaletteSections())
			palette.addAll(section.items);
		assertTrue(events.containsAll(List.of("init", "step", "collide", "event-custom")));
		assertTrue(palette.containsAll(List.of("if", "print", "set-xy")));
		assertTrue(events.stream().allMatch(t -> Definitions.fetch(t).isEvent()));
		assertTrue(palette.stream().noneMatch(t -> Definitions.fetch(t).isEvent()));
	}
}
