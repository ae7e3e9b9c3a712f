/*
 * Shows a scene read-only. paintComponent fills the component, scales by the zoom, clips to the
 * scene and calls paintScene. paintScene draws a white ground, then the layers in sorted order,
 * then region outlines and orange joint lines. The same paintScene, without outlines, renders the
 * PNG thumbnail. setZoom changes the preferred size and asks for a new layout, so a surrounding
 * scroll pane follows the zoom.
 */
package callera.sw.editors.scene.liteview;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

import callera.core.lib.scene.Region;
import callera.core.lib.scene.SceneModel;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.layerviews.LayerView;
import callera.sw.editors.scene.select.Selection;
import callera.sw.util.FileHelper;
import callera.sw.util.gfx.ImageUtil;

/**
 * A read-only view of a scene: its layers bottom to top, then region outlines and joint lines,
 * at a zoom factor. It also draws the scene's thumbnail.
 */
public class LiteDesigner extends JComponent
{
	private static final Logger log = Logger.getLogger(LiteDesigner.class);
	private static final int THUMBNAIL_SIZE = 256;

	protected final EditorSceneModel model;
	protected double zoom = 1;

	public LiteDesigner(SceneModel scene)
	{
		model = new EditorSceneModel(this, scene);
		setOpaque(true);
		setBackground(Color.DARK_GRAY);
	}

	public EditorSceneModel getModel()
	{
		return model;
	}

	public double getZoom()
	{
		return zoom;
	}

	public void setZoom(double zoom)
	{
		this.zoom = zoom;
		revalidate();
		repaint();
	}

	@Override
	public Dimension getPreferredSize()
	{
		// Scene pixels times the zoom, truncated; for example, a 640 by 480 scene at zoom 0.5 asks
		// for 320 by 240.
		return new Dimension((int) (model.getWidth() * zoom), (int) (model.getHeight() * zoom));
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		g.setColor(getBackground());
		// The whole component is filled first because it is opaque and may be larger than the
		// scaled scene.
		g.fillRect(0, 0, getWidth(), getHeight());

		Graphics2D g2 = (Graphics2D) g.create();
		g2.scale(zoom, zoom);
		// The clip follows the scale, so it is in scene pixels and keeps drawing inside the
		// scene's area.
		g2.clipRect(0, 0, model.getWidth(), model.getHeight());
		paintScene(g2, true);
		g2.dispose();
	}

	/**
	 * Draws the scene in scene pixels; the outlines of regions and joints only when asked.
	 */
	protected void paintScene(Graphics2D g, boolean outlines)
	{
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, model.getWidth(), model.getHeight());

		for(LayerView l : model.getSortedLayers())
		{
			l.paint(g, model);
		}

		if(!outlines)
		{
			return;
		}

		g.setStroke(new BasicStroke(2));

		// Outlines use the region's colour, or blue when it has none, and are ovals only for type
		// "circle"; a region with no selection is skipped.
		for(Region r : model.getRegions())
			paintOutline(g, model.getRegionSelection(r.getID()), r.getColor(), "circle".equals(r.getType()));

		for(Region r : model.getTerrainRegions())
			paintOutline(g, model.getRegionSelection(r.getID()), r.getColor(), "circle".equals(r.getType()));

		g.setColor(Color.ORANGE);

		for(Integer id : model.getModel().getJoints().keySet())
		{
			Rectangle b = model.getJointSelection(id).getBounds();
			// Each joint is drawn as a diagonal from the top-left to the bottom-right corner of
			// its bounds.
			g.drawLine(b.x, b.y, b.x + b.width, b.y + b.height);
		}
	}

	private static void paintOutline(Graphics2D g, Selection s, Color c, boolean circle)
	{
		if(s == null)
		{
			return;
		}

		Rectangle b = s.getBounds();
		g.setColor(c == null ? Color.BLUE : c);

		if(circle)
			g.drawOval(b.x, b.y, b.width, b.height);
		else
			g.drawRect(b.x, b.y, b.width, b.height);
	}

	/**
	 * The whole scene, without outlines, fitted into the thumbnail size.
	 */
	private BufferedImage createThumbnail()
	{
		// The image is at least 1 by 1 because BufferedImage rejects a zero size; the full-size
		// image is then downsized to fit 256.
		BufferedImage img = new BufferedImage(Math.max(1, model.getWidth()), Math.max(1, model.getHeight()), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		paintScene(g, false);
		g.dispose();
		return ImageUtil.getBufferedImage(ImageUtil.downsize(img, THUMBNAIL_SIZE));
	}

	public void captureThumbnail(String path)
	{
		try
		{
			FileHelper.writeToPNG(path, createThumbnail());
		}
		catch(IOException e)
		{
			// A failed write is only logged, and the caller carries on.
			log.error("Could not write the scene thumbnail " + path, e);
		}
	}
}
