/*
 * Shared base of the joint records. It keeps an ID, name, two actor ints and a collide flag at
 * indices 0 to 4, and subclasses add their own fields from index 5.
 */
package callera.sw.io.mbs.scene.physics;

import mbs.io.MbsIO;

import callera.sw.io.mbs.MbsRecord;

/**
 * The values every joint has; subclasses add theirs after these five fields.
 */
public abstract class MbsJoint extends MbsRecord
{
	/**
	 * Subclasses must pass a fieldCount of at least 5.
	 */
	protected MbsJoint(MbsIO io, String type, int fieldCount)
	{
		super(io, type, fieldCount);
	}

	public void setId(int v) { set(0, v); }
	public int getId() { return getInt(0); }
	public void setName(String v) { set(1, v); }
	public String getName() { return getString(1); }
	public void setActor1(int v) { set(2, v); }
	public int getActor1() { return getInt(2); }
	public void setActor2(int v) { set(3, v); }
	public int getActor2() { return getInt(3); }
	public void setCollide(boolean v) { set(4, v); }
	public boolean getCollide() { return getBool(4); }
}
