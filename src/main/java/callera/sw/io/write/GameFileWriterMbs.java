/*
 * Fills one MbsGame record from the Game's settings and its control bindings, then serializes it
 * to a single file chosen by the two flags. The record is allocated before any setter, and the
 * control list is sized before its entries are taken; setRoot, prepareForOutput and writeToFile
 * run last, in that order.
 */
package callera.sw.io.write;

import java.io.File;
import java.util.ArrayList;

import mbs.io.MbsList;
import mbs.io.MbsWriter;

import callera.core.engine.input.IControl;
import callera.core.lib.Game;
import callera.sw.io.mbs.MbsEntry;
import callera.sw.io.mbs.MbsGame;
import callera.sw.io.mbs.Typedefs;
import callera.sw.util.Locations;
import callera.sw.util.Util;

/**
 * Writes game.mbs, the game settings the running game reads, into the iOS project folder (ios),
 * the Haxe project folder (hx) or the game folder.
 */
public final class GameFileWriterMbs
{
	private GameFileWriterMbs()
	{
	}

	public static void write(boolean ios, boolean hx, Game game)
	{
		MbsWriter writer = new MbsWriter(Typedefs.instance, false);
		MbsGame g = new MbsGame(writer);
		g.allocateNew();

		g.setName(game.getName());
		g.setWidth(game.getScreenWidth());
		g.setHeight(game.getScreenHeight());
		g.setDefaultSceneID(game.getDefaultScene());
		g.setFormat(game.getFormatVersion().toString());
		g.setPhysicsMode(game.physicsMode);
		g.setFramerate(game.defaultFramerate);
		g.setAntialias(game.antialias);
		g.setPixelsnap(game.pixelsnap);
		g.setDisposeImages(game.disposeImages);
		g.setAuthor(game.getAuthor());

		ArrayList<IControl> controls = new ArrayList<IControl>(game.getNewController().values());
		// The list is sized to the control count up front, and each getNextObject in the loop
		// below takes the next of those slots, one per control.
		MbsList<MbsEntry> list = g.createControls(controls.size());

		for(IControl c : controls)
		{
			MbsEntry e = list.getNextObject();
			e.setId(c.getID());
			e.setKind("control");
			e.setName(c.getName());

			StringBuilder keys = new StringBuilder();
			// Keys are converted with Util.javaToHXKey and joined by commas with no leading
			// separator; a control with no keys gets an empty extra.
			for(int key : c.getKeys())
			{
				keys.append(keys.length() > 0 ? "," : "").append(Util.javaToHXKey(key));
			}
			e.setExtra(keys.toString());
		}

		// ios takes precedence over hx.
		String dir = ios ? Locations.getIOSProjectDir(game) : hx ? Locations.getHXProjectDir(game) : Locations.getGameLocation(game);
		new File(dir).mkdirs();

		writer.setRoot(g);
		writer.prepareForOutput();
		writer.writeToFile(new File(dir + "game.mbs"));
	}
}
