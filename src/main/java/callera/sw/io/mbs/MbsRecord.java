package callera.sw.io.mbs;

import mbs.io.MbsIO;
import mbs.io.MbsList;
import mbs.io.MbsListBase;
import mbs.io.MbsObject;

/**
 * Base of the typed MBS records: each keeps its fields by index in the order its class lists
 * them, with typed accessors. An unset number reads as 0, an unset flag as false and an unset
 * text as "".
 */
public abstract class MbsRecord extends MbsObject
{
	private final String typeName;
	private final int fieldCount;

	protected MbsRecord(MbsIO io, String typeName, int fieldCount)
	{
		super(io);
		this.typeName = typeName;
		this.fieldCount = fieldCount;
	}

	@Override
	public String getTypeName()
	{
		return typeName;
	}

	@Override
	public int getFieldCount()
	{
		return fieldCount;
	}

	protected int getInt(int i)
	{
		Object o = get(i);
		return o == null ? 0 : (Integer) o;
	}

	protected float getFloat(int i)
	{
		Object o = get(i);
		return o == null ? 0 : (Float) o;
	}

	protected boolean getBool(int i)
	{
		Object o = get(i);
		return o != null && (Boolean) o;
	}

	protected String getString(int i)
	{
		Object o = get(i);
		return o == null ? "" : (String) o;
	}

	/**
	 * The list in field i; an empty one when the field is unset.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends MbsObject> MbsList<T> getList(int i, String type)
	{
		return get(i) == null ? new MbsList<T>(getMbs(), type, 0) : (MbsList<T>) get(i);
	}

	protected MbsListBase.MbsDynamicList getDynamicList(int i)
	{
		return get(i) == null ? new MbsListBase.MbsDynamicList(getMbs(), 0) : (MbsListBase.MbsDynamicList) get(i);
	}

	protected MbsListBase.MbsIntList getIntList(int i)
	{
		return get(i) == null ? new MbsListBase.MbsIntList(getMbs(), 0) : (MbsListBase.MbsIntList) get(i);
	}

	protected <T extends MbsObject> MbsList<T> newList(int i, String type, int n)
	{
		MbsList<T> list = new MbsList<T>(getMbs(), type, n);
		set(i, list);
		return list;
	}

	protected MbsListBase.MbsDynamicList newDynamicList(int i, int n)
	{
		MbsListBase.MbsDynamicList list = new MbsListBase.MbsDynamicList(getMbs(), n);
		set(i, list);
		return list;
	}

	protected MbsListBase.MbsIntList newIntList(int i, int n)
	{
		MbsListBase.MbsIntList list = new MbsListBase.MbsIntList(getMbs(), n);
		set(i, list);
		return list;
	}

	protected <T extends MbsObject> T newObject(int i, T o)
	{
		o.allocateNew();
		set(i, o);
		return o;
	}
}
