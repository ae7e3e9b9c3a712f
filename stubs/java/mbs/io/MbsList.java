// Stand-in for mbs.io.MbsList (the MBS binary record library, served by no registry): a typed record list walked by a cursor.
package mbs.io;

import java.util.ArrayList;

/**
 * A list of n records of one type, made when the list is made; getNextObject walks it.
 */
public class MbsList<T extends MbsObject> extends MbsListBase
{
	final String elementType;
	final ArrayList<T> items = new ArrayList<T>();

	@SuppressWarnings("unchecked")
	public MbsList(MbsIO mbs, String elementType, int n)
	{
		super(mbs);
		this.elementType = elementType;
		for(int i = 0; i < n; i++)
		{
			T o = (T) mbs.getTypes().create(elementType, mbs);
			o.allocateNew();
			items.add(o);
		}
	}

	MbsList(MbsIO mbs, String elementType)
	{
		super(mbs);
		this.elementType = elementType;
	}

	public T getNextObject()
	{
		return items.get(cursor++);
	}

	@Override
	public int length()
	{
		return items.size();
	}
}
