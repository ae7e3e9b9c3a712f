/*
 * Indexes a layer's actors into a grid of 320-by-240 buckets so hit tests only scan actors in
 * buckets that touch a point or region. Bucket rectangles are keys of a HashMap and are also
 * stored in a Matrix, whose cursor (gridOp, rowOp, colOp) marks which cells fillNewCells must
 * create after a resize. Adding an actor first grows the grid by whole rows or columns until its
 * bounds fit, then lists it in every bucket its area intersects, so one actor can appear in
 * several buckets. Queries translate coordinates by the containing layer's offset before matching
 * buckets.
 */
package callera.sw.editors.scene;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.select.GroupSelection;

final class ActorLayer
{
    private static final int BUCKET_WIDTH = 320;
    private static final int BUCKET_HEIGHT = 240;

    /**
     * Keyed by each bucket's rectangle in layer coordinates; the values are the actors overlapping
     * that bucket, possibly repeated across buckets.
     */
    private final HashMap<Rectangle, ArrayList<ActorSelection>> buckets;

    private final Layer containingLayer;
    
    /**
     * Mirrors the bucket layout by column and row so that newly added cells can be found and given
     * rectangles.
     */
    private Matrix<Rectangle> m;

    /**
     * Top-left corner of the bucket grid; width and height always stay whole multiples of the
     * bucket size.
     */
    private int beginX;
    private int beginY;
    private int width;
    private int height;
    private int cols;
    private int rows;

    public ActorLayer(Layer layer)
    {
        containingLayer = layer;
        buckets = new HashMap<Rectangle, ArrayList<ActorSelection>>();

        refreshBuckets(0, 0, BUCKET_WIDTH, BUCKET_HEIGHT);
    }

    public List<ActorSelection> getActors()
    {
        // An actor spanning several buckets is listed only once, and the contains check makes this
        // quadratic in the number of entries.
        List<ActorSelection> toReturn = new ArrayList<ActorSelection>();

        for (Map.Entry<Rectangle, ArrayList<ActorSelection>> entry : buckets.entrySet())
        {
        	ArrayList<ActorSelection> items = entry.getValue();
        	
        	for(ActorSelection s : items)
            {
            	if (!toReturn.contains(s)) toReturn.add(s);
            }
        }

        return toReturn;
    }

    public void refreshBuckets(int beginX, int beginY, int width, int height)
    {
        this.beginX = beginX;
        this.beginY = beginY;

        buckets.clear();

        // Sizes round up to whole buckets: a 700-by-500 request gives 3 columns and 3 rows,
        // covering 960 by 720.
        cols = (int) Math.ceil(((double) width / BUCKET_WIDTH));
        rows = (int) Math.ceil(((double) height / BUCKET_HEIGHT));

        this.width = cols * BUCKET_WIDTH;
        this.height = rows * BUCKET_HEIGHT;
        
        m = new Matrix<Rectangle>(cols, rows);
        
        // Marks the whole new grid for fillNewCells; a zero-size request yields no buckets at all.
        m.gridOp(0, 0, cols, rows);
        fillNewCells();
    }

    public void expandToIncludeRect(Rectangle r)
    {
    	// Computed once, so each direction below is measured against the bounds as they were
    	// before any expansion.
    	Rectangle l = new Rectangle(beginX, beginY, width, height);
    	
    	if(l.contains(r))
    	{
    		return;
    	}

        int upDif = 0;
        int downDif = 0;
        int leftDif = 0;
        int rightDif = 0;

        if(r.y < l.y)
        {
            // For example, a grid top at 0 and a rect top at -500 need ceil(500 / 240) = 3 new
            // rows, which moves the top to -720.
            upDif = (int) Math.ceil(((double)(l.y - r.y) / BUCKET_HEIGHT));

            for(int i = 0; i < upDif; i++)
            {
                expandBucketsUp();
            }
        }

        if(r.y + r.height > l.y + l.height)
        {
            downDif = (int) Math.ceil((((double)(r.y + r.height - (l.y + l.height)) / BUCKET_HEIGHT)));

            for(int i = 0; i < downDif; i++)
            {
                expandBucketsDown();
            }
        }

        if(r.x < l.x)
        {
            leftDif = (int) Math.ceil(((double)(l.x - r.x) / BUCKET_WIDTH));

            for(int i = 0; i < leftDif; i++)
            {
                expandBucketsLeft();
            }
        }

        if(r.x + r.width > l.x + l.width)
        {
            rightDif = (int) Math.ceil(((double)(r.x + r.width - (l.x + l.width)) / BUCKET_WIDTH));

            for(int i = 0; i < rightDif; i++)
            {
                expandBucketsRight();
            }
        }
    }

    //Not computationally efficient. In order of Θ(buckets)
    private void expandBucketsUp()
    {
        this.beginY -= BUCKET_HEIGHT;
        this.height += BUCKET_HEIGHT;
        this.rows++;
        
        // Inserting at row 0 shifts the existing cells down. Their stored rectangles stay valid
        // because they are absolute, and only the new row is computed from the moved beginY.
        m.addRow(0);
        m.rowOp(0);
        
        fillNewCells();
    }

    private void expandBucketsDown()
    {
        this.height += BUCKET_HEIGHT;
        this.rows++;
        
        // rows was already incremented, so rows - 1 is the index just past the old last row, which
        // appends the new row.
        m.addRow(rows - 1);
        m.rowOp(rows - 1);
        
        fillNewCells();
    }

    private void expandBucketsLeft()
    {
        this.beginX -= BUCKET_WIDTH;
        this.width += BUCKET_WIDTH;
        this.cols++;
        
        m.addColumn(0);
        m.colOp(0);
        
        fillNewCells();
    }
    
    private void expandBucketsRight()
    {
        this.width += BUCKET_WIDTH;
        this.cols++;
        
        m.addColumn(this.cols - 1);
        m.colOp(this.cols - 1);
        
        fillNewCells();
    }

    public Rectangle getBucketDimensions()
    {
        return new Rectangle(beginX, beginY, width, height);
    }

    private void fillNewCells()
    {
    	while (m.hasNext())
    	{
    		m.next();
    		
    		// Cell (opX, opY) covers one bucket offset from the current grid origin, so this must
    		// run after beginX or beginY has been updated.
    		Rectangle r = new Rectangle(beginX + (m.getOpX() * BUCKET_WIDTH), beginY + (m.getOpY() * BUCKET_HEIGHT),
            BUCKET_WIDTH, BUCKET_HEIGHT);
    		buckets.put(r, new ArrayList<ActorSelection>());
    		
            m.set(m.getOpX(), m.getOpY(), r);
    	}
    }

    public void addActorToBuckets(ActorSelection a)
    {
        Area area = a.getRealArea();
        // Growing the grid first guarantees that every part of the area lies inside some bucket.
        expandToIncludeRect(area.getBounds());

        for (Map.Entry<Rectangle, ArrayList<ActorSelection>> entry : buckets.entrySet())
        {
        	if (area.intersects(entry.getKey()))
        	{
        		ArrayList<ActorSelection> bucket = entry.getValue();
        		bucket.add(a);
        	}
        }
    }

    public void removeFromBuckets(ActorSelection a)
    {
        // Searches every bucket, since the actor may have moved or changed size since it was added.
        for (Map.Entry<Rectangle, ArrayList<ActorSelection>> entry : buckets.entrySet())
        {
        	ArrayList<ActorSelection> bucket = entry.getValue();
        	bucket.remove(a);
        }
    }

    public void refreshActor(ActorSelection a)
    {
        removeFromBuckets(a);
        addActorToBuckets(a);
    }

    public GroupSelection getActorsInRegion(GroupSelection toReturn, Rectangle region, boolean strict)
    {
    	// Buckets are matched in layer coordinates, while the actor tests below use the original
    	// region.
    	Rectangle offsetRegion = new Rectangle(region);
    	offsetRegion.translate(-containingLayer.getXOffset(), -containingLayer.getYOffset());
    	
        for (Map.Entry<Rectangle, ArrayList<ActorSelection>> entry : buckets.entrySet())
        {
        	if (entry.getKey().intersects(offsetRegion))
        	{
        		ArrayList<ActorSelection> items = entry.getValue();
        		
        		for(ActorSelection s : items)
				{
					boolean result;
					if (strict)
					{
						// Strict mode needs the actor's bounds to lie fully inside the region;
						// otherwise any overlap of its area counts.
						result = region.contains(s.getBounds());
					}

					else
					{
						result = s.getArea().intersects(region);
					}
					
					// Skips actors already gathered from another bucket or already present in the
					// toReturn passed in.
					if (result && !toReturn.contains(s))
						toReturn.addObject(s);
				}
        	}
        }
        
       
        return toReturn;
    }

    public GroupSelection getActorsInRegion(Rectangle region, boolean strict)
    {
        return getActorsInRegion(new GroupSelection(), region, strict);
    }

    public ActorSelection getActorAtPoint(int x, int y)
    {
    	Point offsetPoint = new Point(x, y);
    	offsetPoint.translate(-containingLayer.getXOffset(), -containingLayer.getYOffset());

    	for (Map.Entry<Rectangle, ArrayList<ActorSelection>> entry : buckets.entrySet())
        {
    		if (entry.getKey().contains(offsetPoint.x, offsetPoint.y))
            {
    			ArrayList<ActorSelection> items = entry.getValue();

    			for(ActorSelection s : items)
    			{
    				// Returns the first hit. Bucket order follows HashMap iteration, so which of
    				// several overlapping actors is returned is not defined here.
    				if (s.getArea().contains(x, y))
    					return s;
    			}
            }
        }

        return null;
    }
    
    //Note: returns selectionGroup that's potentially empty; does not return null
    public GroupSelection getActorsAtPoint(int x, int y)
    {
    	Point offsetPoint = new Point(x, y);
    	offsetPoint.translate(-containingLayer.getXOffset(), -containingLayer.getYOffset());
    	
    	GroupSelection g = new GroupSelection();

    	for (Map.Entry<Rectangle, ArrayList<ActorSelection>> entry : buckets.entrySet())
        {
    		if (entry.getKey().contains(offsetPoint.x, offsetPoint.y))
            {
    			ArrayList<ActorSelection> items = entry.getValue();

    			for(ActorSelection s : items)
    			{
    				if (s.getArea().contains(x, y))
    				{
    					g.addObject(s);
    				}
    			}
            }
        }

        return g;
    }
}
