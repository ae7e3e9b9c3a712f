/*
 * Typed view of the game settings record stored as "game", with twelve fields kept by index
 * through MbsRecord. Indices 0 to 10 are scalar settings and field 11 holds the controls as entry
 * records. Unset values read as MbsRecord's defaults, so a fresh record has an empty name and zero
 * size.
 */
package callera.sw.io.mbs;

import mbs.io.MbsIO;
import mbs.io.MbsList;

/**
 * The game settings the running game reads: screen, start scene, rendering flags and the
 * controls (entries with the control name and its Haxe key names in extra, "A,LEFT").
 */
public class MbsGame extends MbsRecord
{
	public static final String TYPE = "game";

	public MbsGame(MbsIO io)
	{
		// Twelve fields, indices 0 to 11. A new setting must raise this count and take the next
		// free index.
		super(io, TYPE, 12);
	}

	public void setName(String v) { set(0, v); }
	public String getName() { return getString(0); }
	public void setWidth(int v) { set(1, v); }
	public int getWidth() { return getInt(1); }
	public void setHeight(int v) { set(2, v); }
	public int getHeight() { return getInt(2); }
	public void setDefaultSceneID(int v) { set(3, v); }
	public int getDefaultSceneID() { return getInt(3); }
	public void setFormat(String v) { set(4, v); }
	public String getFormat() { return getString(4); }
	public void setPhysicsMode(int v) { set(5, v); }
	public int getPhysicsMode() { return getInt(5); }
	public void setFramerate(int v) { set(6, v); }
	public int getFramerate() { return getInt(6); }
	public void setAntialias(boolean v) { set(7, v); }
	public boolean getAntialias() { return getBool(7); }
	public void setPixelsnap(boolean v) { set(8, v); }
	public boolean getPixelsnap() { return getBool(8); }
	public void setDisposeImages(boolean v) { set(9, v); }
	public boolean getDisposeImages() { return getBool(9); }
	public void setAuthor(String v) { set(10, v); }
	public String getAuthor() { return getString(10); }
	/**
	 * Replaces field 11 with a fresh list built for n entries. getControls on an unset field gives
	 * an empty list that is never stored, so controls must be added through the list returned
	 * here.
	 */
	public MbsList<MbsEntry> createControls(int n) { return newList(11, MbsEntry.TYPE, n); }
	public MbsList<MbsEntry> getControls() { return getList(11, MbsEntry.TYPE); }
}
