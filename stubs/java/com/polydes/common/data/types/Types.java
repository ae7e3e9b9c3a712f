// Stand-in for com.polydes.common.data.types.Types (the Polydes common library, served by no registry): the basic value types.
package com.polydes.common.data.types;

public class Types
{
	public static final DataType<Boolean> _Bool = new DataType<Boolean>(Boolean.class)
	{
		public Boolean decode(String s)
		{
			return s != null && Boolean.parseBoolean(s.trim());
		}
	};

	public static final DataType<Integer> _Int = new DataType<Integer>(Integer.class)
	{
		public Integer decode(String s)
		{
			try
			{
				return Integer.parseInt(s.trim());
			}
			catch(RuntimeException e)
			{
				return 0;
			}
		}
	};

	public static final DataType<String> _String = new DataType<String>(String.class)
	{
		public String decode(String s)
		{
			return s == null ? "" : s;
		}
	};
}
