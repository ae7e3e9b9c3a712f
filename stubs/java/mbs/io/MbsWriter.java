// Stand-in for mbs.io.MbsWriter (the MBS binary record library, served by no registry): writes a record tree in the layout below.
package mbs.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Writes a record tree. Byte layout (java.io.DataOutputStream, big-endian; the whole stream is
 * gzipped when the writer is made with compress = true):
 * <pre>
 * object  = UTF typeName, int fieldCount, fieldCount x value
 * value   = byte tag, then by tag:
 *           0 null (nothing), 1 int, 2 float, 3 boolean, 4 UTF string, 5 object,
 *           6 typed list:   UTF elementTypeName, int n, n x object
 *           7 dynamic list: int n, n x object
 *           8 int list:     int n, n x int
 * file    = object (the root)
 * </pre>
 * MbsReader reads this back; UTF is DataOutputStream's modified UTF-8 with a 2-byte length.
 */
public class MbsWriter extends MbsIO
{
	private static final Logger log = Logger.getLogger(MbsWriter.class);

	private final boolean compress;
	private MbsObject root;
	private byte[] prepared;

	public MbsWriter(MbsTypes types, boolean compress)
	{
		super(types);
		this.compress = compress;
	}

	public void setRoot(MbsObject root)
	{
		this.root = root;
		prepared = null;
	}

	/** Encodes the tree as it stands now (what writeToFile and toBytes then give) and rewinds every list cursor. */
	public void prepareForOutput()
	{
		prepared = encode();
		rewind(root);
	}

	private static void rewind(Object v)
	{
		if(v instanceof MbsObject)
			for(int i = 0; i < ((MbsObject) v).getFieldCount(); i++)
				rewind(((MbsObject) v).get(i));
		else if(v instanceof MbsListBase)
		{
			((MbsListBase) v).reset();
			if(v instanceof MbsList)
				((MbsList<?>) v).items.forEach(MbsWriter::rewind);
			else if(v instanceof MbsListBase.MbsDynamicList)
				((MbsListBase.MbsDynamicList) v).items.forEach(MbsWriter::rewind);
		}
	}

	public byte[] toBytes()
	{
		return prepared != null ? prepared : encode();
	}

	private byte[] encode()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(compress ? new GZIPOutputStream(bytes) : bytes);
			writeObject(out, root);
			out.close();
			return bytes.toByteArray();
		}
		catch(IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void writeToFile(File f)
	{
		try
		{
			FileUtils.writeByteArrayToFile(f, toBytes());
		}
		catch(IOException e)
		{
			log.error("Could not write " + f, e);
		}
	}

	private static void writeObject(DataOutputStream out, MbsObject o) throws IOException
	{
		out.writeUTF(o.getTypeName());
		out.writeInt(o.getFieldCount());
		for(int i = 0; i < o.getFieldCount(); i++)
		{
			writeValue(out, o.get(i));
		}
	}

	private static void writeValue(DataOutputStream out, Object v) throws IOException
	{
		if(v instanceof Integer)
		{
			out.writeByte(1);
			out.writeInt((Integer) v);
		}
		else if(v instanceof Float)
		{
			out.writeByte(2);
			out.writeFloat((Float) v);
		}
		else if(v instanceof Boolean)
		{
			out.writeByte(3);
			out.writeBoolean((Boolean) v);
		}
		else if(v instanceof String)
		{
			out.writeByte(4);
			out.writeUTF((String) v);
		}
		else if(v instanceof MbsObject)
		{
			out.writeByte(5);
			writeObject(out, (MbsObject) v);
		}
		else if(v instanceof MbsList)
		{
			MbsList<?> l = (MbsList<?>) v;
			out.writeByte(6);
			out.writeUTF(l.elementType);
			out.writeInt(l.items.size());
			for(MbsObject o : l.items)
				writeObject(out, o);
		}
		else if(v instanceof MbsListBase.MbsDynamicList)
		{
			MbsListBase.MbsDynamicList l = (MbsListBase.MbsDynamicList) v;
			out.writeByte(7);
			out.writeInt(l.items.size());
			for(MbsObject o : l.items)
				writeObject(out, o);
		}
		else if(v instanceof MbsListBase.MbsIntList)
		{
			MbsListBase.MbsIntList l = (MbsListBase.MbsIntList) v;
			out.writeByte(8);
			out.writeInt(l.values.length);
			for(int i : l.values)
				out.writeInt(i);
		}
		else
		{
			out.writeByte(0);
		}
	}
}
