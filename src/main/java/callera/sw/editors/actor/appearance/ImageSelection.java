/*
 * Wraps one image as clipboard content offering only the image flavour; getTransferData checks the
 * flavour through isDataFlavorSupported and hands back the image object it was built with.
 */
package callera.sw.editors.actor.appearance;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * An image on the clipboard.
 */
public class ImageSelection implements Transferable
{
	private final Image image;

	public ImageSelection(Image image)
	{
		this.image = image;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[] { DataFlavor.imageFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return DataFlavor.imageFlavor.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
	{
		// Any other flavour, null included, throws here instead of returning the image.
		if(!isDataFlavorSupported(flavor))
		{
			throw new UnsupportedFlavorException(flavor);
		}

		return image;
	}
}
