package callera.sw.editors.scene.select;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

import callera.core.lib.actor.ActorInstance;
import callera.core.lib.scene.LayerBase;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;

/**
 * An actor instance placed in a scene layer. Its real area is in the layer's own coordinates
 * (the sprite's rectangle at the actor's position, scaled and turned about its centre); its area
 * adds the layer's offset.
 */
public class ActorSelection extends Selection
{
	private static final int DEFAULT_SIZE = 32;

	private final ActorInstance actor;
	private final LayerBase layer;

	public ActorSelection(ActorInstance actor, LayerBase layer)
	{
		this.actor = actor;
		this.layer = layer;
	}

	public ActorInstance getActor()
	{
		return actor;
	}

	public int getLayerID()
	{
		return actor.getLayerID();
	}

	public float getAngle()
	{
		return actor.getAngle();
	}

	public float getScaleX()
	{
		return actor.getScaleX();
	}

	public float getScaleY()
	{
		return actor.getScaleY();
	}

	public int getX()
	{
		return actor.getX();
	}

	public int getY()
	{
		return actor.getY();
	}

	private EditableSprite getSprite()
	{
		return actor.getActorType() == null ? null : actor.getActorType().getSprite();
	}

	public int getWidth()
	{
		EditableSprite s = getSprite();
		return s == null || s.getWidth() <= 0 ? DEFAULT_SIZE : s.getWidth();
	}

	public int getHeight()
	{
		EditableSprite s = getSprite();
		return s == null || s.getHeight() <= 0 ? DEFAULT_SIZE : s.getHeight();
	}

	/**
	 * The first frame of the sprite's default animation (its images loaded first), or null.
	 */
	public Image getImage()
	{
		EditableSprite s = getSprite();
		if(s != null)
			s.loadImages();
		EditableAnimation a = s == null ? null : s.getAnimation(s.getDefaultAnimation());
		return a == null ? null : a.getImage(0);
	}

	public Area getRealArea()
	{
		Area area = new Area(new Rectangle(0, 0, getWidth(), getHeight()));
		AffineTransform t = new AffineTransform();
		t.translate(getX(), getY());
		t.rotate(Math.toRadians(getAngle()), getWidth() * getScaleX() / 2.0, getHeight() * getScaleY() / 2.0);
		t.scale(getScaleX() == 0 ? 1 : getScaleX(), getScaleY() == 0 ? 1 : getScaleY());
		area.transform(t);
		return area;
	}

	public Area getArea()
	{
		Area area = getRealArea();
		area.transform(AffineTransform.getTranslateInstance(layer.getXOffset(), layer.getYOffset()));
		return area;
	}

	@Override
	public Rectangle getBounds()
	{
		return getArea().getBounds();
	}
}
