/*
 * Holds a scene layer's shared properties through LayerBase and adds a handle color with plain get
 * and set access. The editor's Layer copies these values from a stub when it builds a full layer.
 */
package callera.core.lib.scene;

import java.awt.Color;

import callera.sw.util.gfx.BlendMode;

/**
 * 
 * A background layer containing tiles and actors on a Scene
 *
 */

public class LayerStub extends LayerBase
{
    private Color handleColor;

    public LayerStub(int ID, String name, int zOrder, int opacity, BlendMode blendMode, float scrollFactorX, float scrollFactorY, boolean visible, boolean locked, Color handleColor)
    {
        super(ID, name, zOrder, opacity, blendMode, scrollFactorX, scrollFactorY, visible, locked);

        this.handleColor = handleColor;
    }

    public Color getHandleColor()
    {
        return handleColor;
    }

    public void setHandleColor(Color handleColor)
    {
        this.handleColor = handleColor;
    }

    @Override
    public String toString()
    {
        // This calls toString on handleColor, so a null handle color makes it throw
        // NullPointerException.
        return "Layer Stub: " + super.toString() + ", handleColor: " + handleColor.toString();
    }
}
