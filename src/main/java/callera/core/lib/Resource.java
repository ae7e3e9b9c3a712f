package callera.core.lib;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import callera.core.api.Reference;

/**
 * A resource of the game's resource list (resources.xml): actor types, sprites, tilesets,
 * backgrounds, fonts, sounds and custom blocks. Its ID is the ID of its reference.
 */
public abstract class Resource extends AbstractResource
{
	private Reference ref;

	protected boolean shared;
	protected int onlineID = -1;
	protected ImageIcon icon;

	public Resource(String name, String desc, Reference ref)
	{
		super(ref == null ? -1 : ref.getID(), name, desc);
		this.ref = ref == null ? Reference.getNullReference() : ref;
	}

	public Reference getReference()
	{
		return ref;
	}

	public Reference getReferenceCopy()
	{
		return ref.copy();
	}

	public void setReference(Reference ref)
	{
		this.ref = ref;
		this.ID = ref.getID();
	}

	@Override
	public void setID(int ID)
	{
		setReference(Reference.createReference(ID));
	}

	public boolean isShared()
	{
		return shared;
	}

	public void setShared(boolean shared)
	{
		this.shared = shared;
	}

	public int getOnlineID()
	{
		return onlineID;
	}

	public void setOnlineID(int onlineID)
	{
		this.onlineID = onlineID;
	}

	public void setIcon(Image img)
	{
		icon = img == null ? null : new ImageIcon(img);
	}

	public ImageIcon getSmallThumbnail()
	{
		return icon;
	}

	/**
	 * The picture shown for this resource in lists; kinds without a picture of their own use their
	 * icon.
	 */
	public BufferedImage generateThumbnail()
	{
		ImageIcon i = getSmallThumbnail();

		if(i == null || i.getIconWidth() <= 0)
		{
			return null;
		}

		BufferedImage img = new BufferedImage(i.getIconWidth(), i.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		img.getGraphics().drawImage(i.getImage(), 0, 0, null);
		return img;
	}

	@Override
	public abstract Resource copy();

	@Override
	public void setTo(AbstractResource r)
	{
		super.setTo(r);

		if(r instanceof Resource)
		{
			Resource res = (Resource) r;
			ref = res.getReferenceCopy();
			shared = res.shared;
			onlineID = res.onlineID;
			icon = res.icon;
		}
	}
}
