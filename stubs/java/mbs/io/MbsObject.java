// Stand-in for mbs.io.MbsObject (the MBS binary record library, served by no registry): a typed record with numbered fields.
package mbs.io;

/**
 * A record: a fixed number of fields, each null, an Integer, Float, Boolean, String, another
 * record or a list.
 */
public abstract class MbsObject
{
	private final MbsIO mbs;
	private Object[] fields;

	public MbsObject(MbsIO mbs)
	{
		this.mbs = mbs;
	}

	public abstract String getTypeName();

	public abstract int getFieldCount();

	public void allocateNew()
	{
		fields = new Object[getFieldCount()];
	}

	public MbsIO getMbs()
	{
		return mbs;
	}

	protected Object get(int i)
	{
		return fields == null ? null : fields[i];
	}

	protected void set(int i, Object v)
	{
		if(fields == null)
		{
			allocateNew();
		}
		fields[i] = v;
	}
}
