/*
 * Behavior record stored as "snippet", holding an int ID, an enabled flag and its property values
 * as attribute records in field 2.
 */
package callera.sw.io.mbs.snippet;

import mbs.io.MbsIO;
import mbs.io.MbsList;

import callera.sw.io.mbs.MbsRecord;

/**
 * A behavior attached to a scene or actor, with its property values.
 */
public class MbsSnippet extends MbsRecord
{
	public static final String TYPE = "snippet";

	public MbsSnippet(MbsIO io)
	{
		super(io, TYPE, 3);
	}

	public void setId(int v) { set(0, v); }
	public int getId() { return getInt(0); }
	public void setEnabled(boolean v) { set(1, v); }
	public boolean getEnabled() { return getBool(1); }
	/**
	 * Replaces any stored properties with a fresh list for n attributes. Reading unset properties
	 * yields a detached empty list.
	 */
	public MbsList<MbsAttribute> createProperties(int n) { return newList(2, MbsAttribute.TYPE, n); }
	public MbsList<MbsAttribute> getProperties() { return getList(2, MbsAttribute.TYPE); }
}
