package callera.sw.io.mbs;

import mbs.io.MbsIO;

/**
 * One entry of a list file (resources, scenes, behaviors, controls): ID, kind, name, class
 * name, atlas ID and one more text value.
 */
public class MbsEntry extends MbsRecord
{
	public static final String TYPE = "entry";

	public MbsEntry(MbsIO io)
	{
		super(io, TYPE, 6);
	}

	public void setId(int v) { set(0, v); }
	public int getId() { return getInt(0); }
	public void setKind(String v) { set(1, v); }
	public String getKind() { return getString(1); }
	public void setName(String v) { set(2, v); }
	public String getName() { return getString(2); }
	public void setClassname(String v) { set(3, v); }
	public String getClassname() { return getString(3); }
	public void setAtlasID(int v) { set(4, v); }
	public int getAtlasID() { return getInt(4); }
	public void setExtra(String v) { set(5, v); }
	public String getExtra() { return getString(5); }
}
