// Stand-in for com.polydes.common.data.types.DataType (the Polydes common library, served by no registry): a value type
// with its Java class and its decoding from stored text.
package com.polydes.common.data.types;

public abstract class DataType<T>
{
	public final Class<T> javaType;

	protected DataType(Class<T> javaType)
	{
		this.javaType = javaType;
	}

	/** The value that s (as stored in a text file) stands for. */
	public abstract T decode(String s);
}
