package callera.core.lib.scene;

import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.background.Background;
import callera.sw.util.gfx.BlendMode;

/**
 * A scene layer showing one background: an image background resource (kept by ID) or a color.
 */
public class BackgroundLayer extends LayerBase
{
	private Background background;
	private int resourceID = -1;
	private boolean customScrollFactor;

	public BackgroundLayer(int ID, String name, int zOrder, int opacity, BlendMode blendMode, float scrollFactorX, float scrollFactorY, boolean visible, boolean locked, Background background, boolean customScrollFactor)
	{
		super(ID, name, zOrder, opacity, blendMode, scrollFactorX, scrollFactorY, visible, locked);
		setBackground(background);
		this.customScrollFactor = customScrollFactor;
	}

	/**
	 * A layer showing the background resource with this ID, looked up when asked for.
	 */
	public BackgroundLayer(int ID, String name, int zOrder, int opacity, BlendMode blendMode, float scrollFactorX, float scrollFactorY, boolean visible, boolean locked, int resourceID, boolean customScrollFactor)
	{
		this(ID, name, zOrder, opacity, blendMode, scrollFactorX, scrollFactorY, visible, locked, (Background) null, customScrollFactor);
		this.resourceID = resourceID;
	}

	/**
	 * The background, or null when there is none (or its resource is gone).
	 */
	public Background getBackground()
	{
		if(background == null && resourceID != -1 && Game.getGame() != null && Game.getGame().getResources() != null)
		{
			Resource r = Game.getGame().getResource(resourceID);
			return r instanceof Background ? (Background) r : null;
		}

		return background;
	}

	public void setBackground(Background background)
	{
		this.background = background;
		this.resourceID = background == null ? -1 : background.getID();
	}

	public int getResourceID()
	{
		return resourceID;
	}

	public boolean isCustomScrollFactor()
	{
		return customScrollFactor;
	}

	public BackgroundLayer copy()
	{
		BackgroundLayer l = new BackgroundLayer(getID(), getName(), getZOrder(), getOpacity(), getBlendMode(), getScrollFactorX(), getScrollFactorY(), isVisible(), isLocked(), background, customScrollFactor);
		l.resourceID = resourceID;
		l.setOffset(getXOffset(), getYOffset());
		return l;
	}
}
