package callera.sw.io.mbs;

import mbs.io.MbsIO;
import mbs.io.MbsList;

/**
 * The root of a list file: its entries.
 */
public class MbsIndex extends MbsRecord
{
	public static final String TYPE = "index";

	public MbsIndex(MbsIO io)
	{
		super(io, TYPE, 1);
	}

	public MbsList<MbsEntry> createEntries(int n) { return newList(0, MbsEntry.TYPE, n); }
	public MbsList<MbsEntry> getEntries() { return getList(0, MbsEntry.TYPE); }
}
