// Stand-in for mbs.io.MbsIO (the MBS binary record library, served by no registry): the common base of MbsWriter and MbsReader.
package mbs.io;

/**
 * Common base of MbsWriter and MbsReader: the schema the records are made from.
 */
public abstract class MbsIO
{
	private final MbsTypes types;

	public MbsIO(MbsTypes types)
	{
		this.types = types;
	}

	public MbsTypes getTypes()
	{
		return types;
	}
}
