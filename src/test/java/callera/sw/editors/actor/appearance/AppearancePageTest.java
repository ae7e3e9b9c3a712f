/*
 * Drives the actor editor through the running program: each test drops a generated single-colour
 * image on the Game Center's actor page and waits for the ActorTab to open. The first test then
 * saves, closes and reopens the game and reads the animation back. The second test edits the
 * animation list on the tab's appearance page. Program calls run on the event thread through
 * onEdt, and waitFor polls until the asynchronous UI work has finished. close() shuts each test's
 * game, so the next test starts with none open.
 */
package callera.sw.editors.actor.appearance;

import static callera.sw.TestProgram.onEdt;
import static callera.sw.TestProgram.waitFor;
import static callera.sw.editors.tileset.TilesetTabTest.find;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.JList;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import callera.core.engine.actor.IActorType;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.TestProgram;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;
import callera.sw.editors.actor.ActorTab;
import callera.sw.loc.LanguagePack;

/**
 * An actor type made from a dropped image gets it as its first animation, which is saved with
 * the game; the animation list keeps the sprite's default and size right.
 */
public class AppearancePageTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// The program is started once for the class; each test then creates its own game inside
		// it.
		TestProgram.start();
	}

	@After
	public void close() throws Exception
	{
		TestProgram.closeGame();
	}

	@Test
	public void droppedImageBecomesAnimationThatSurvivesSaveAndReopen() throws Exception
	{
		String game = "Editors Actor";
		TestProgram.createGame(game);
		// Makes a 24x16 green image into a new actor type named Hero, on the event thread.
		onEdt(() -> { SW.get().getApp().getGameCenter().getActorPage().dropPlainImage(image(24, 16, Color.GREEN), "Hero", true); return null; });
		// Both conditions are polled, so the save below cannot run before the actor type has its
		// first animation.
		waitFor(() -> SW.get().getWorkspace().getCurrentComponent() instanceof ActorTab
			&& !Game.getGame().getResourcesOfType(IActorType.class).get(0).getSprite().getAnimations().isEmpty());
		onEdt(() -> { SW.get().getApp().saveGame(null); return null; });
		TestProgram.closeGame();

		// Reopening by name reads the game back from the files that saveGame wrote.
		onEdt(() -> { SW.get().getApp().tryOpenGame(game); return null; });
		waitFor(() -> Game.getGame() != null && SW.get().getApp().getGameCenter() != null);
		EditableSprite sprite = onEdt(() ->
		{
			IActorType hero = Game.getGame().getResourcesOfType(IActorType.class).get(0);
			assertEquals("Hero", hero.getName());
			// Frames are read only after loadImages, so the checks below look at pixels read back
			// from disk.
			hero.getSprite().loadImages();
			return hero.getSprite();
		});
		assertEquals(1, sprite.getAnimations().size());
		EditableAnimation a = sprite.getAnimation(sprite.getDefaultAnimation());
		assertEquals(1, a.getNumFrames());
		BufferedImage frame = (BufferedImage) a.getImage(0);
		assertEquals(24, frame.getWidth());
		assertEquals(16, frame.getHeight());
		// Pixel (3, 3) lies inside the 24x16 frame, so it must still hold the green fill; the
		// sprite must take the frame's size.
		assertEquals(Color.GREEN.getRGB(), frame.getRGB(3, 3));
		assertEquals(24, sprite.getWidth());
		assertEquals(16, sprite.getHeight());
	}

	/**
	 * Make Default gives the sprite that animation's size; removing the default falls back to the
	 * first one left; a new animation never reuses a live ID.
	 */
	@Test
	public void defaultAnimationAndSpriteSizeFollowTheList() throws Exception
	{
		TestProgram.createGame("Editors Actor Rules");
		onEdt(() -> { SW.get().getApp().getGameCenter().getActorPage().dropPlainImage(image(24, 16, Color.GREEN), "Hero", true); return null; });
		waitFor(() -> SW.get().getWorkspace().getCurrentComponent() instanceof ActorTab);
		onEdt(() ->
		{
			ActorTab tab = (ActorTab) SW.get().getWorkspace().getCurrentComponent();
			AppearancePage page = tab.getAppearancePage();
			EditableSprite sprite = Game.getGame().getResourcesOfType(IActorType.class).get(0).getSprite();
			// Adds a 10x40 red animation next to Hero's 24x16 one; the asserts after Make Default
			// expect it to have ID 1 and to be the one that button acts on.
			page.newAnimation(image(10, 40, Color.RED));
			JList<?> list = find(page, JList.class, null);
			find(page, AbstractButton.class, LanguagePack.get().get("actor.anim.default")).doClick();
			assertEquals(1, sprite.getDefaultAnimation());
			assertEquals(10, sprite.getWidth());
			assertEquals(40, sprite.getHeight());

			// Index 0 is the original animation, which is no longer the default, so removing it
			// must leave the default at 1.
			list.setSelectedIndex(0);
			find(page, AbstractButton.class, LanguagePack.get().get("actor.anim.remove")).doClick();               // not the default: kept
			assertEquals(1, sprite.getDefaultAnimation());
			// A null image still adds an animation: the count of 2 is one removed and one added,
			// and the new ID must differ from 1, the live default.
			page.newAnimation(null);
			assertEquals(2, sprite.getAnimations().size());
			assertNotEquals(1, ((EditableAnimation) list.getSelectedValue()).getID());   // no live ID reused

			// Index 0 now holds the default, so removing it hands the default to whichever
			// animation the sprite yields first.
			list.setSelectedIndex(0);
			find(page, AbstractButton.class, LanguagePack.get().get("actor.anim.remove")).doClick();               // the default: the first left takes over
			assertEquals(first(sprite), sprite.getDefaultAnimation());
			// Removing the last one empties the list; the animation added next is the only one, so
			// it becomes the default and gives the sprite its 8x6 size.
			list.setSelectedIndex(0);
			find(page, AbstractButton.class, LanguagePack.get().get("actor.anim.remove")).doClick();
			page.newAnimation(image(8, 6, Color.BLUE));                 // the only one is the default
			assertEquals(first(sprite), sprite.getDefaultAnimation());
			assertEquals(8, sprite.getWidth());
			assertEquals(1, list.getModel().getSize());
			return null;
		});
		// No assertion follows this save, so only an exception thrown while writing the edited
		// sprite would fail the test here.
		onEdt(() -> { SW.get().getApp().saveGame(null); return null; });
	}

	/**
	 * Returns the ID of the animation the sprite's collection yields first, which the test treats
	 * as the first one left.
	 */
	private static int first(EditableSprite sprite)
	{
		return sprite.getAnimations().iterator().next().getID();
	}

	/**
	 * Builds a w by h ARGB image filled pixel by pixel with one colour, so that any pixel can be
	 * compared with c.getRGB().
	 */
	private static BufferedImage image(int w, int h, Color c)
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for(int x = 0; x < w; x++)
			for(int y = 0; y < h; y++)
				img.setRGB(x, y, c.getRGB());
		return img;
	}
}
