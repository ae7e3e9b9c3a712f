// Stand-in for the bundled third-party helper misc.comp.FileDrop: makes a component (and, if asked, its children) accept dropped files and text.
package misc.comp;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.border.Border;

import org.apache.log4j.Logger;

public class FileDrop
{
	private static final Logger log = Logger.getLogger(FileDrop.class);

	public interface Listener
	{
		void filesDropped(File[] files);

		/** type is the MIME type of the text, e.g. "text/html" or "text/plain". */
		void stringDropped(String s, String type);
	}

	private final Border dragBorder;
	private final Listener listener;
	private Border normalBorder;

	public FileDrop(Component c, Border dragBorder, boolean recursive, Listener listener)
	{
		this.dragBorder = dragBorder;
		this.listener = listener;
		install(c, recursive);
	}

	private void install(Component c, boolean recursive)
	{
		new DropTarget(c, new DropTargetAdapter()
		{
			public void dragEnter(DropTargetDragEvent e)
			{
				e.acceptDrag(DnDConstants.ACTION_COPY);
				if(c instanceof JComponent && dragBorder != null)
				{
					normalBorder = ((JComponent) c).getBorder();
					((JComponent) c).setBorder(dragBorder);
				}
			}

			public void dragExit(DropTargetEvent e)
			{
				restore(c);
			}

			public void drop(DropTargetDropEvent e)
			{
				restore(c);
				e.acceptDrop(DnDConstants.ACTION_COPY);
				e.dropComplete(handle(e.getTransferable()));
			}
		});
		if(recursive && c instanceof Container)
			for(Component child : ((Container) c).getComponents())
				install(child, true);
	}

	private void restore(Component c)
	{
		if(c instanceof JComponent && dragBorder != null)
			((JComponent) c).setBorder(normalBorder);
	}

	@SuppressWarnings("unchecked")
	private boolean handle(Transferable t)
	{
		try
		{
			if(t.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			{
				List<File> files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
				listener.filesDropped(files.toArray(new File[0]));
				return true;
			}
			for(DataFlavor f : t.getTransferDataFlavors())
			{
				if(f.getRepresentationClass() != String.class)
					continue;
				String s = (String) t.getTransferData(f);
				if(f.isMimeTypeEqual("text/uri-list"))
				{
					List<File> files = new ArrayList<File>();
					for(String line : s.split("\r?\n"))
						if(line.startsWith("file:"))
							files.add(new File(new URI(line.trim())));
					if(!files.isEmpty())
					{
						listener.filesDropped(files.toArray(new File[0]));
						return true;
					}
				}
			}
			DataFlavor html = new DataFlavor("text/html;class=java.lang.String");
			if(t.isDataFlavorSupported(html))
			{
				listener.stringDropped((String) t.getTransferData(html), "text/html");
				return true;
			}
			if(t.isDataFlavorSupported(DataFlavor.stringFlavor))
			{
				listener.stringDropped((String) t.getTransferData(DataFlavor.stringFlavor), "text/plain");
				return true;
			}
		}
		catch(Exception e)
		{
			log.error("Drop failed", e);
		}
		return false;
	}
}
