// Stand-in for mbs.io.MbsReader (the MBS binary record library, served by no registry): reads back what MbsWriter writes.
package mbs.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;

/**
 * Reads what MbsWriter writes back into records made through the schema.
 */
public class MbsReader extends MbsIO
{
	private final boolean compress;
	private MbsObject root;

	public MbsReader(MbsTypes types, boolean compress)
	{
		super(types);
		this.compress = compress;
	}

	public void readFile(File f) throws IOException
	{
		readBytes(FileUtils.readFileToByteArray(f));
	}

	public void readBytes(byte[] bytes) throws IOException
	{
		java.io.InputStream in = new ByteArrayInputStream(bytes);
		root = readObject(new DataInputStream(compress ? new GZIPInputStream(in) : in));
	}

	public MbsObject getRoot()
	{
		return root;
	}

	private MbsObject readObject(DataInputStream in) throws IOException
	{
		MbsObject o = getTypes().create(in.readUTF(), this);
		o.allocateNew();
		int n = in.readInt();
		for(int i = 0; i < n; i++)
		{
			Object v = readValue(in);
			if(i < o.getFieldCount())
			{
				o.set(i, v);
			}
		}
		return o;
	}

	private Object readValue(DataInputStream in) throws IOException
	{
		switch(in.readByte())
		{
			case 1:
				return in.readInt();
			case 2:
				return in.readFloat();
			case 3:
				return in.readBoolean();
			case 4:
				return in.readUTF();
			case 5:
				return readObject(in);
			case 6:
			{
				MbsList<MbsObject> l = new MbsList<MbsObject>(this, in.readUTF());
				int n = in.readInt();
				for(int i = 0; i < n; i++)
					l.items.add(readObject(in));
				return l;
			}
			case 7:
			{
				int n = in.readInt();
				MbsListBase.MbsDynamicList l = new MbsListBase.MbsDynamicList(this, n);
				for(int i = 0; i < n; i++)
					l.items.add(readObject(in));
				return l;
			}
			case 8:
			{
				int n = in.readInt();
				MbsListBase.MbsIntList l = new MbsListBase.MbsIntList(this, n);
				for(int i = 0; i < n; i++)
					l.values[i] = in.readInt();
				return l;
			}
			default:
				return null;
		}
	}
}
