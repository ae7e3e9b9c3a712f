// Stand-in for mbs.io.MbsTypes (the MBS binary record library, served by no registry): a schema of record types by name.
package mbs.io;

import java.util.HashMap;
import java.util.function.Function;

/**
 * A schema: the record types by name, each with the maker of its Java object.
 */
public class MbsTypes
{
	private final HashMap<String, Function<MbsIO, MbsObject>> makers = new HashMap<String, Function<MbsIO, MbsObject>>();

	protected void add(String typeName, Function<MbsIO, MbsObject> maker)
	{
		makers.put(typeName, maker);
	}

	public MbsObject create(String typeName, MbsIO io)
	{
		Function<MbsIO, MbsObject> maker = makers.get(typeName);
		if(maker == null)
		{
			throw new IllegalArgumentException("Unknown MBS type: " + typeName);
		}
		return maker.apply(io);
	}
}
