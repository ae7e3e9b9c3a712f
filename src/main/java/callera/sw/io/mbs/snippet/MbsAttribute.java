package callera.sw.io.mbs.snippet;

import mbs.io.MbsIO;

import callera.sw.io.mbs.MbsRecord;

/**
 * One property value of a behavior: its ID, its type tag and its value as text.
 */
public class MbsAttribute extends MbsRecord
{
	public static final String TYPE = "attribute";

	public MbsAttribute(MbsIO io)
	{
		super(io, TYPE, 3);
	}

	public void setId(int v) { set(0, v); }
	public int getId() { return getInt(0); }
	public void setType(String v) { set(1, v); }
	public String getType() { return getString(1); }
	public void setValue(String v) { set(2, v); }
	public String getValue() { return getString(2); }
}
