/*
 * Turns a LayerStub into an editable scene layer by adding a TileLayer sized to the scene model
 * and an ActorLayer bucket index. Nearly every method forwards to one of these two: actor queries
 * and bucket upkeep go to the ActorLayer, and tile access and row or column edits go to the
 * TileLayer. Callers that move or resize an actor must call refreshActor so the bucket index
 * matches its new area.
 */
package callera.sw.editors.scene;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.List;

import callera.core.lib.scene.LayerStub;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.select.GroupSelection;
import callera.sw.editors.scene.select.TileSelection;
import callera.sw.util.gfx.BlendMode;

public final class Layer extends LayerStub
{
    private final TileLayer tiles;
    private final ActorLayer actors;

    public Layer(EditorSceneModel model, LayerStub stub)
    {
        // Copies every stub property into this layer; the stub object itself is not kept.
        super(stub.getID(), stub.getName(), stub.getZOrder(), stub.getOpacity(), stub.getBlendMode(), stub.getScrollFactorX(), stub.getScrollFactorY(), stub.isVisible(), stub.isLocked(), stub.getHandleColor());

        this.tiles = new TileLayer(model.getModel(), model.getWidth(), model.getHeight());
        // The actor index keeps a reference to this layer so it can read the layer's X and Y
        // offsets during hit tests.
        this.actors = new ActorLayer(this);
    }

    public Layer(EditorSceneModel model, int ID, String name, int zOrder, Color color)
    {
        // New layers start at opacity 100, normal blending and scroll factors of 1, visible and
        // unlocked.
        super(ID, name, zOrder, 100, BlendMode.Normal, 1, 1, true, false, color);

        this.tiles = new TileLayer(model.getModel(), model.getWidth(), model.getHeight());
        this.actors = new ActorLayer(this);
    }

    public List<ActorSelection> getActors()
    {
        // Each actor appears once, even if it spans several buckets.
        return actors.getActors();
    }
    
    //Move an actor to a correct bucket if necessary (either because it is moved or resized).
    public void refreshActor(ActorSelection a)
    {
    	actors.refreshActor(a);
    }
    
    //Use cautiously if ever, as we currently handle automatic bucket management.
    public void refreshBuckets(int beginX, int beginY, int width, int height)
    {
    	actors.refreshBuckets(beginX, beginY, width, height);
    }
    
    //Rectangles represent scene-space pixel coordinates
    public void expandToIncludeRect(Rectangle r)
    {
    	actors.expandToIncludeRect(r);
    }
    
    //Returns the rectangle in current scene-space coordinates, ie scene space offset
    public Rectangle getBucketDimensions()
    {
    	return actors.getBucketDimensions();
    }
    
    public void addActorToBuckets(ActorSelection a)
    {
    	// Grows the bucket grid as needed, then files the actor under every bucket its area
    	// touches.
    	actors.addActorToBuckets(a);
    }

    public void removeActorFromBuckets(ActorSelection a)
    {
    	// Removes the actor from every bucket, regardless of its current position.
    	actors.removeFromBuckets(a);
    }
    
    /**
     * Adds matches to the supplied toReturn and returns it, skipping actors it already holds.
     */
    public GroupSelection getActorsInRegion(GroupSelection toReturn, Rectangle region, boolean strict)
    {
        return actors.getActorsInRegion(toReturn, region, strict);
    }
    
    public GroupSelection getActorsInRegion(Rectangle region, boolean strict)
    {
        return actors.getActorsInRegion(region, strict);
    }

    public ActorSelection getActorAtPoint(int x, int y)
    {
        return actors.getActorAtPoint(x, y);
    }
    
    public GroupSelection getActorsAtPoint(int x, int y)
    {
        return actors.getActorsAtPoint(x, y);
    }
    
    public TileSelection getTileAt(int x, int y)
    {
        return tiles.getTileAt(x, y);
    }

    public void setTileAt(TileSelection tile, int x, int y)
    {
        tiles.setTileAt(tile, x, y);
    }

    public void deleteTileAt(int x, int y)
    {
        tiles.deleteTileAt(x, y);
    }

    public GroupSelection getTilesInRegion(GroupSelection toReturn, Rectangle region)
    {
        return tiles.getTilesInRegion(toReturn, region);
    }
    
    public GroupSelection getTilesInRegion(Rectangle region)
    {
        return tiles.getTilesInRegion(region);
    }

    @Override
    public String toString()
    {
        // Returns only the name, replacing LayerStub's detailed format.
        return getName();
    }

    public void insertColumn(int amount)
    {
        tiles.insertColumn(amount);
    }
    
    public void insertRow(int amount)
    {
        tiles.insertRow(amount);
    }

    public void deleteColumn(int col, int amount)
    {
        tiles.deleteColumn(col, amount);
    }

    public void deleteRow(int row, int amount)
    {
        tiles.deleteRow(row, amount);
    }
}
