/*
 * Lets the user choose an MBS file, reads it with the program's type definitions, and shows its
 * whole record tree as indented text in a dialog. dump walks the tree recursively: it lists
 * records through their public no-argument get and is methods in name order, lists elements by
 * index, and prints any other value in its string form. Each level adds two spaces of indentation,
 * and anything deeper than twelve levels is cut off as "...". A read or runtime error is logged
 * and shown in an error dialog.
 */
package callera.sw.util.mbs;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;

import callera.sw.io.mbs.Typedefs;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.dg.MessageDialogWithTextArea;
import mbs.io.MbsList;
import mbs.io.MbsListBase;
import mbs.io.MbsObject;
import mbs.io.MbsReader;

/**
 * A viewer for the binary MBS files of a game (scenes, resources, behaviours): it reads a chosen
 * file and shows its records as indented text, one line per field.
 */
public class MBSTools
{
	private static final Logger log = Logger.getLogger(MBSTools.class);
	private static final LanguagePack lang = LanguagePack.get();
	/**
	 * Bounds the recursion: a value reached at depth 13 is printed as "..." instead of being
	 * expanded.
	 */
	private static final int MAX_DEPTH = 12;
	
	public static void open()
	{
		File f = UI.showOpenFileChooser(lang.get("mbs.open"), new FileNameExtensionFilter("MBS", "mbs"));
		if(f == null)
			return;
		try
		{
			MbsReader reader = new MbsReader(Typedefs.instance, false);
			reader.readFile(f);
			StringBuilder sb = new StringBuilder();
			dump(reader.getRoot(), 0, sb);
			new MessageDialogWithTextArea(lang.get("mbs.title"), f.getName(), f.getAbsolutePath(), sb.toString());
		}
		catch(IOException | RuntimeException e)
		{
			log.error(e.getMessage(), e);
			MessageDialog.showErrorDialog(lang.get("mbs.error"), String.valueOf(e.getMessage()));
		}
	}
	
	private static void dump(Object value, int depth, StringBuilder sb)
	{
		if(depth > MAX_DEPTH)
		{
			sb.append("...\n");
			return;
		}
		if(value instanceof MbsObject)
		{
			MbsObject o = (MbsObject) value;
			sb.append(o.getTypeName()).append('\n');
			Method[] getters = o.getClass().getMethods();
			// getMethods returns methods in no fixed order, so sorting by name keeps the listing
			// the same between runs.
			Arrays.sort(getters, Comparator.comparing(Method::getName));
			for(Method m : getters)
			{
				// Keeps only instance getters that take no arguments and are not inherited from
				// Object, and leaves out getClass, getMbs, getTypeName and getFieldCount.
				if(m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class
					|| !(m.getName().startsWith("get") || m.getName().startsWith("is")) || m.getName().equals("getClass")
					|| m.getName().equals("getMbs") || m.getName().equals("getTypeName") || m.getName().equals("getFieldCount"))
					continue;
				indent(depth + 1, sb).append(m.getName()).append(": ");
				try
				{
					// A getter that throws surfaces here as a ReflectiveOperationException, and
					// its value is printed as "?".
					dump(m.invoke(o), depth + 1, sb);
				}
				catch(ReflectiveOperationException e)
				{
					sb.append("?\n");
				}
			}
		}
		else if(value instanceof MbsListBase)
		{
			MbsListBase list = (MbsListBase) value;
			int n = list.length();
			sb.append("list of ").append(n).append('\n');
			// The elements are read through a cursor, so the list is reset before the walk to
			// start at its first element, and again afterwards so later readers also start from
			// the beginning.
			list.reset();
			for(int i = 0; i < n; i++)
			{
				indent(depth + 1, sb).append('[').append(i).append("] ");
				if(list instanceof MbsList)
					dump(((MbsList<?>) list).getNextObject(), depth + 1, sb);
				else if(list instanceof MbsListBase.MbsDynamicList)
					dump(((MbsListBase.MbsDynamicList) list).readObject(), depth + 1, sb);
				else if(list instanceof MbsListBase.MbsIntList)
					dump(((MbsListBase.MbsIntList) list).readInt(), depth + 1, sb);
			}
			list.reset();
		}
		else
		{
			sb.append(value).append('\n');
		}
	}
	
	private static StringBuilder indent(int depth, StringBuilder sb)
	{
		for(int i = 0; i < depth; i++)
			sb.append("  ");
		return sb;
	}
}
