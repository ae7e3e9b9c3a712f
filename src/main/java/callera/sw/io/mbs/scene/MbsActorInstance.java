/*
 * Typed view of one placed actor, stored as "actor" with thirteen indexed fields. Position, angle
 * and scale are floats, layer order values are ints, and its behaviors are a snippet list in field
 * 10.
 */
package callera.sw.io.mbs.scene;

import mbs.io.MbsIO;
import mbs.io.MbsList;

import callera.sw.io.mbs.MbsRecord;
import callera.sw.io.mbs.snippet.MbsSnippet;

/**
 * An actor placed in a scene.
 */
public class MbsActorInstance extends MbsRecord
{
	public static final String TYPE = "actor";

	public MbsActorInstance(MbsIO io)
	{
		// Thirteen fields, indices 0 to 12; both field 0 and field 12 are plain ints with separate
		// accessors.
		super(io, TYPE, 13);
	}

	public void setAid(int v) { set(0, v); }
	public int getAid() { return getInt(0); }
	public void setName(String v) { set(1, v); }
	public String getName() { return getString(1); }
	/**
	 * Takes a double but stores it narrowed to float, so a value such as 0.1 reads back as 0.1f.
	 */
	public void setX(double v) { set(2, (float) v); }
	public float getX() { return getFloat(2); }
	public void setY(double v) { set(3, (float) v); }
	public float getY() { return getFloat(3); }
	public void setZ(int v) { set(4, v); }
	public int getZ() { return getInt(4); }
	public void setOrderInLayer(int v) { set(5, v); }
	public int getOrderInLayer() { return getInt(5); }
	public void setAngle(double v) { set(6, (float) v); }
	public float getAngle() { return getFloat(6); }
	public void setCustomized(boolean v) { set(7, v); }
	public boolean getCustomized() { return getBool(7); }
	public void setScaleX(double v) { set(8, (float) v); }
	public float getScaleX() { return getFloat(8); }
	public void setScaleY(double v) { set(9, (float) v); }
	public float getScaleY() { return getFloat(9); }
	/**
	 * Overwrites field 10 with a fresh snippet list. getSnippets on an unset field returns an
	 * unstored empty list instead.
	 */
	public MbsList<MbsSnippet> createSnippets(int n) { return newList(10, MbsSnippet.TYPE, n); }
	public MbsList<MbsSnippet> getSnippets() { return getList(10, MbsSnippet.TYPE); }
	public void setGroupID(int v) { set(11, v); }
	public int getGroupID() { return getInt(11); }
	public void setId(int v) { set(12, v); }
	public int getId() { return getInt(12); }
}
