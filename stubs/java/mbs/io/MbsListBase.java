// Stand-in for mbs.io.MbsListBase (the MBS binary record library, served by no registry): the list base, dynamic and int lists.
package mbs.io;

import java.util.ArrayList;

/**
 * Base of the lists: a fixed length and a cursor.
 */
public abstract class MbsListBase
{
	private final MbsIO mbs;
	protected int cursor;

	protected MbsListBase(MbsIO mbs)
	{
		this.mbs = mbs;
	}

	public MbsIO getMbs()
	{
		return mbs;
	}

	public abstract int length();

	public void reset()
	{
		cursor = 0;
	}

	/**
	 * A list of records of any type, appended one by one.
	 */
	public static class MbsDynamicList extends MbsListBase
	{
		final ArrayList<MbsObject> items = new ArrayList<MbsObject>();
		private final int n;

		public MbsDynamicList(MbsIO mbs, int n)
		{
			super(mbs);
			this.n = n;
		}

		public void writeObject(MbsObject o)
		{
			items.add(o);
		}

		public MbsObject readObject()
		{
			return items.get(cursor++);
		}

		@Override
		public int length()
		{
			return Math.max(n, items.size());
		}
	}

	/**
	 * A list of ints.
	 */
	public static class MbsIntList extends MbsListBase
	{
		final int[] values;

		public MbsIntList(MbsIO mbs, int n)
		{
			super(mbs);
			values = new int[n];
		}

		public void writeInt(int v)
		{
			values[cursor++] = v;
		}

		public int readInt()
		{
			return values[cursor++];
		}

		@Override
		public int length()
		{
			return values.length;
		}
	}
}
