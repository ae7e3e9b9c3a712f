/*
 * Round-trips a game through saving and opening. Each test creates a game, builds resources or
 * game-wide settings with fixed ids and values, and then calls reopen(). reopen() saves, closes
 * and opens the game by name on the EDT, then waits for the new Game. Assertions read the loaded
 * objects back by id and compare them with what was set. Images are single-colour frames made by
 * image(), so checking one pixel of a later frame shows that the frames and their order survived.
 * close() closes the game after every test.
 */
package callera.sw.io.write;

import static callera.sw.TestProgram.onEdt;
import static callera.sw.TestProgram.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import callera.core.api.Reference;
import callera.core.engine.actor.ActorGroup;
import callera.core.engine.actor.CollisionGroup;
import callera.core.engine.actor.IActorType;
import callera.core.engine.input.IControl;
import callera.core.engine.shapes.ShapeEntry;
import callera.core.engine.snippet.GameAttribute;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.sw.SW;
import callera.sw.TestProgram;
import callera.sw.data.CustomBlock;
import callera.sw.data.EditableBackground;
import callera.sw.data.EditableFont;
import callera.sw.data.EditableSprite;
import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.Definition;

/**
 * Every kind of resource and the game-wide lists, saved through App.saveGame (MasterWriter) and read
 * back after the game is closed and opened again through App.tryOpenGame.
 */
public class MasterWriterTest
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
	 * The name is captured before closing, because tryOpenGame needs it. All three calls run in
	 * one EDT task, and the method then polls until both the Game and the game center exist.
	 * Callers must use the Game it returns, since references taken earlier belong to the closed
	 * game.
	 */
	public static Game reopen() throws Exception
	{
		String name = Game.getGame().getName();
		onEdt(() -> { SW.get().getApp().saveGame(null); SW.get().getApp().closeGame(); SW.get().getApp().tryOpenGame(name); return null; });
		waitFor(() -> Game.getGame() != null && SW.get().getApp().getGameCenter() != null);
		return Game.getGame();
	}

	/**
	 * A w×h ARGB image filled completely with c.
	 */
	private static BufferedImage image(int w, int h, Color c)
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics gr = img.getGraphics();
		gr.setColor(c);
		gr.fillRect(0, 0, w, h);
		return img;
	}

	@Test
	public void actorTypeAndSpriteComeBack() throws Exception
	{
		TestProgram.createGame("MW Actor");
		Game g = Game.getGame();
		// Both ids are taken before anything is built, because the actor names the sprite and the
		// sprite names the actor as its parent.
		int actorID = g.getNextResourceID();
		int spriteID = g.getNextResourceID();
		IActorType actor = new IActorType(Reference.createReference(actorID), "Hero", "the hero", spriteID, ActorGroup.PLAYER_GROUP.getID(), 1, -1);
		EditableSprite sprite = new EditableSprite(Reference.createReference(spriteID), "Hero", "", 16, 8, actorID, 0, 1, true);
		EditableSprite.Animation walk = new EditableSprite.Animation(Reference.createReference(spriteID), 0, "walk", new HashMap<Integer, ShapeEntry>(), false, true);
		// Durations 50 and 70 are set, and then two X1 frames, red and then blue.
		walk.loadImages(new int[] {50, 70}, 2, 1);
		walk.loadImages(Scale.X1, new BufferedImage[] {image(16, 8, Color.RED), image(16, 8, Color.BLUE)});
		walk.originX = 3;
		walk.originY = 4;
		sprite.addAnimation(walk);
		// Marked before it is added, like every resource in these tests that carries image or
		// sound data.
		sprite.markAsMustWrite();
		actor.setSprite(sprite);
		g.addResource(actor);
		g.addResource(sprite);

		g = reopen();
		IActorType a = (IActorType) g.getResource(actorID);
		assertEquals(spriteID, a.getSpriteID());
		assertEquals(ActorGroup.PLAYER_GROUP.getID(), a.getGroupID());
		// The 1 passed to the constructor is expected back as the atlas id.
		assertEquals(1, a.getAtlasID());
		EditableSprite s = (EditableSprite) g.getResource(spriteID);
		assertEquals(actorID, s.getParent());
		EditableSprite.Animation w = (EditableSprite.Animation) s.getAnimation(0);
		assertArrayEquals(new int[] {50, 70}, w.getDurations());
		assertFalse(w.isLooping());
		assertTrue(w.isSync());
		assertEquals(3, w.originX);
		// Frames are only read after loadImages. Frame 1 being blue at (2,2) shows that the second
		// frame came back in place.
		s.loadImages();
		assertEquals(Color.BLUE.getRGB(), ((BufferedImage) w.getFrames(Scale.X1).get(1).getImage()).getRGB(2, 2));
	}

	@Test
	public void backgroundFontSoundAndTilesetComeBack() throws Exception
	{
		TestProgram.createGame("MW Media");
		Game g = Game.getGame();
		// A two-frame background with durations 100 and 200. The frames are red and green, and
		// green is checked after reopening.
		EditableBackground bg = new EditableBackground(Reference.createReference(g.getNextResourceID()), "Sky", "blue sky", 4, 3, true, new int[] {100, 200}, 0, false);
		bg.getAnimation().loadImages(Scale.X1, new BufferedImage[] {image(4, 3, Color.RED), image(4, 3, Color.GREEN)});
		bg.markAsMustWrite();
		// The colour's alpha of 40 has to survive the save, not just its RGB.
		EditableFont font = new EditableFont(Reference.createReference(g.getNextResourceID()), "Title", "", "", "Dialog", 22, true, false, new Color(10, 20, 30, 40), "ABC", false, 2);
		ISoundClip sound = new ISoundClip(Reference.createReference(g.getNextResourceID()), "Jump", "hop", false, -1, "jump.ogg", true, true, 3);
		// Only the OGG bytes are set; after reopening, load() must read these four bytes back.
		sound.setBytesOGG(new byte[] {1, 2, 3, 4});
		sound.markAsMustWrite();
		g.addResource(bg);
		g.addResource(font);
		g.addResource(sound);
		// A 2×1 tileset of 8×8 tiles; tile 1 receives collision 1, merge id 0 and an orange frame.
		EditableTileset t = new EditableTileset(Reference.createReference(g.getNextResourceID()), "Ground", "", 0, false, -1, 2, 1, 8, 8, true, null);
		EditableTile second = t.getTiles().get(1);
		second.setCollisionID(1);
		second.setMergeIDs(new int[] {0});
		second.getAnimation().loadImages(Scale.X1, new BufferedImage[] {image(8, 8, Color.ORANGE)});
		// Inserting a column before index 0 makes the tileset 3 across with 3 tiles, and moves
		// tile 1 from index 1 to index 2. The assertions below check exactly that.
		t.addColumnBefore(0);
		t.markAsMustWrite();
		g.addResource(t);

		g = reopen();
		EditableBackground b = (EditableBackground) g.getResource(bg.getID());
		assertEquals("blue sky", b.getDescription());
		assertTrue(b.isRepeating());
		assertArrayEquals(new int[] {100, 200}, b.getAnimation().getDurations());
		b.loadImages();
		assertEquals(Color.GREEN.getRGB(), ((BufferedImage) b.getAnimation().getFrames(Scale.X1).get(1).getImage()).getRGB(1, 1));

		EditableFont f = (EditableFont) g.getResource(font.getID());
		assertEquals("Dialog", f.getFamily());
		assertTrue(f.isBold());
		assertEquals(new Color(10, 20, 30, 40), f.getColor());
		assertEquals("ABC", f.getAlphabet());

		ISoundClip c = (ISoundClip) g.getResource(sound.getID());
		assertEquals("jump.ogg", c.getOriginalName());
		assertTrue(c.isStream());
		c.load();
		assertArrayEquals(new byte[] {1, 2, 3, 4}, c.getBytesOGG());

		EditableTileset r = (EditableTileset) g.getResource(t.getID());
		assertEquals(3, r.getFramesAcross());
		assertEquals(3, r.getTiles().size());
		assertEquals(2, r.getIndexOf(r.getTile(1)));
		EditableTile tile = r.getTile(1);
		assertEquals(1, tile.getCollisionID());
		assertArrayEquals(new int[] {0}, tile.getMergeIDs());
		r.loadImages();
		assertEquals(Color.ORANGE.getRGB(), ((BufferedImage) r.getTile(1).getAnimation().getImage(0, 0)).getRGB(4, 4));
	}

	@Test
	public void behaviorAttributesBlocksAndActorValuesComeBack() throws Exception
	{
		TestProgram.createGame("MW Behavior");
		Game g = Game.getGame();
		int id = g.getNextSnippetID();
		// The class name is built from the snippet id.
		ISnippet s = new ISnippet(id, "Walker", "scripts.Design_" + id + "_" + id, 0, "walks", false, -1, 0, ISnippet.SnippetType.ACTOR, -1, -1, true, false, "");
		s.getVariables().put(1, new IVariable(1, 0, "speed", "Speed", "how fast", AttributeType.NUMBER, "2.5", false, ""));
		// The true argument is the one expected back as isHidden().
		IVariable items = new IVariable(2, 1, "items", "Items", "", AttributeType.LIST, "", true, "");
		// A list that mixes a float, a string and a boolean, which must come back with the same
		// values and types.
		items.setRealValue(new ArrayList<Object>(Arrays.asList(1.5f, "sword", true)));
		s.getVariables().put(2, items);
		Definition d = new Definition("custom", Definition.Type.NORMAL, AttributeType.NUMBER);
		d.fields = new AttributeType[] {AttributeType.TEXT};
		d.fieldNames = new String[] {"who"};
		// The block is registered under id 50. After reopening it must be a game resource with
		// that id, equal to the snippet's entry.
		s.addCustomBlock(50, new CustomBlock(Reference.createReference(50), "greet", "", "_greet", true, d));
		g.getSnippetList().put(id, s);
		IActorType actor = new IActorType(Reference.createReference(g.getNextResourceID()), "Walker", "", -1, 3, 0, -1);
		// The false passed here is expected back as isEnabled() being false.
		SnippetInstance inst = new SnippetInstance(s, false);
		// This per-actor value for attribute 1 overrides the default of 2.5 and must come back as
		// 7.0f.
		inst.getValues().put(1, 7.0f);
		actor.getSnippets().put(id, inst);
		g.addResource(actor);

		g = reopen();
		ISnippet r = g.getSnippetList().get(id);
		IVariable speed = r.getVariables().get(1);
		assertEquals("2.5", speed.getDefaultValue());
		IVariable list = r.getVariables().get(2);
		assertTrue(list.isHidden());
		assertEquals(Arrays.asList(1.5f, "sword", true), list.getRealValue());
		CustomBlock cb = (CustomBlock) g.getResource(50);
		assertEquals(cb, r.getCustomBlocks().get(50));
		assertEquals("_greet", cb.getMessageName());
		assertEquals("who", cb.getSpec().fieldNames[0]);
		SnippetInstance ri = ((IActorType) g.getResource(actor.getID())).getSnippets().get(id);
		assertFalse(ri.isEnabled());
		assertEquals(7.0f, ri.getValues().get(1));
	}

	@Test
	public void gameAttributesGroupsAndControlsComeBack() throws Exception
	{
		TestProgram.createGame("MW Settings");
		Game g = Game.getGame();
		// A MAP attribute is held as a list of name/value entries, and the list must come back
		// equal, order included.
		ArrayList<Object> map = new ArrayList<Object>(Arrays.asList(new SimpleEntry<String, Object>("name", "Bob"), new SimpleEntry<String, Object>("hp", 3.0f)));
		g.addAttribute(new GameAttribute(0, -1, "Score", AttributeType.NUMBER, 12.5f));
		g.addAttribute(new GameAttribute(2, -1, "Sound On", AttributeType.BOOLEAN, true));
		g.addAttribute(new GameAttribute(3, -1, "Bag", AttributeType.MAP, map));
		g.addGroup(new ActorGroup(6, "Enemies", "bad ones"));
		// Collision between group 6 and the player group. collides() is checked below with the ids
		// in the other order.
		g.addCollisionGroup(new CollisionGroup(6, ActorGroup.PLAYER_GROUP.getID()));
		// The control is stored under key 7 and read back by that key.
		g.getNewController().put(7, new IControl("jump", new ArrayList<Integer>(Arrays.asList(32, 87)), 7));

		g = reopen();
		assertEquals(12.5f, g.getAttributes().get("Score").getValue());
		assertEquals(true, g.getAttributes().get("Sound On").getValue());
		assertEquals(map, g.getAttributes().get("Bag").getValue());
		assertTrue(g.getCollisionGroups().contains(new CollisionGroup(6, ActorGroup.PLAYER_GROUP.getID())));
		assertTrue(g.collides(ActorGroup.PLAYER_GROUP.getID(), 6));
		IControl jump = g.getNewController().get(7);
		assertEquals("jump", jump.getName());
		assertEquals(Arrays.asList(32, 87), jump.getKeys());
	}

}
