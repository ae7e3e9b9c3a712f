package callera.core.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import callera.core.api.Reference;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.tile.AutotileFormat;
import callera.core.lib.tile.AutotileFormat.Corners;
import callera.sw.TestProgram;
import callera.sw.io.write.MasterWriterTest;

/**
 * Rules of the game model: IDs handed out never repeat, autotile formats keep their flag
 * ranges through game.xml.
 */
public class GameTest
{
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
	 * New resources and behaviors get their IDs before they are added (the editor adds them on
	 * save), so a second ID asked for before then must differ, and an ID given out stays used.
	 */
	@Test
	public void idsHandedOutNeverRepeat() throws Exception
	{
		TestProgram.createGame("GT Ids");
		Game g = Game.getGame();
		int a = g.getNextResourceID();
		int b = g.getNextResourceID();
		assertNotEquals(a, b);
		ISoundClip clip = new ISoundClip(Reference.createReference(b), "x", "", false, -1, "", false, true, 0);
		g.addResource(clip);
		g.removeResource(clip);
		int c = g.getNextResourceID();
		assertTrue(c > a && c > b);
		assertNotEquals(g.getNextSnippetID(), g.getNextSnippetID());
	}

	@Test
	public void autotileFlagRangesSurviveSave() throws Exception
	{
		TestProgram.createGame("GT Autotile");
		Corners[] flags = new Corners[256];
		Corners a = new Corners(new Point(0, 0), new Point(1, 0), new Point(0, 1), new Point(1, 1));
		Corners b = new Corners(new Point(2, 0), new Point(3, 0), new Point(2, 1), new Point(3, 1));
		for(int f : new int[] {0, 1, 2, 3, 255})
			flags[f] = a;
		flags[7] = new Corners(new Point(2, 0), new Point(3, 0), new Point(2, 1), new Point(3, 1));
		for(int f = 250; f <= 254; f++)
			flags[f] = b;
		AutotileFormat format = new AutotileFormat("Edges", 4, 4, 6, flags);
		assertEquals(2, format.autotileArrayLength);
		Game.getGame().getAutotileFormats().put(4, format);

		AutotileFormat r = MasterWriterTest.reopen().getAutotileFormat(4);
		assertEquals("Edges", r.name);
		assertEquals(6, r.tilesDown);
		assertArrayEquals(format.animIndex, r.animIndex);
		assertEquals(b, r.animCorners[1]);
	}

}
