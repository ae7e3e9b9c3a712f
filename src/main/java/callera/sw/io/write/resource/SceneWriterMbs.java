/*
 * Serializes an editor scene into a binary MBS scene file inside the game's folder. `write`
 * delegates to `writeMbs`, which builds one `MbsScene` from the editor model. It adds scene
 * settings, then layers, joints, regions, terrain regions, actor instances, scene snippets, merged
 * terrain outlines and atlas IDs, and finally hands the scene to the writer as root. The helpers
 * `writeJoint`, `writeRegion` and `writeTerrainRegion` each convert one model object into a node
 * of the list passed to them. `getMinXY` and `translate` rebase terrain polygons so their points
 * are stored relative to their lowest corner.
 */
package callera.sw.io.write.resource;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import mbs.io.MbsList;
import mbs.io.MbsListBase;
import mbs.io.MbsWriter;

import org.apache.log4j.Logger;
import org.jbox2d.collision.CircleDef;
import org.jbox2d.collision.PolygonDef;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.joints.DistanceJointDef;
import org.jbox2d.dynamics.joints.PrismaticJointDef;
import org.jbox2d.dynamics.joints.RevoluteJointDef;
import org.phys2d.BaseShape;
import org.phys2d.IPoly;

import callera.core.engine.snippet.SnippetInstance;
import callera.core.lib.Atlas;
import callera.core.lib.Game;
import callera.core.lib.actor.ActorInstance;
import callera.core.lib.background.Background;
import callera.core.lib.background.ColorBackground;
import callera.core.lib.background.GradientBackground;
import callera.core.lib.joints.CalleraJointDef;
import callera.core.lib.scene.BackgroundLayer;
import callera.core.lib.scene.InteractiveLayer;
import callera.core.lib.scene.LayerBase;
import callera.core.lib.scene.Region;
import callera.core.lib.scene.SceneModel;
import callera.core.lib.scene.SceneTileCombiner;
import callera.core.lib.scene.TerrainRegion;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.layerviews.BackgroundLayerView;
import callera.sw.editors.scene.layerviews.LayerView;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.io.mbs.Typedefs;
import callera.sw.io.mbs.scene.MbsActorInstance;
import callera.sw.io.mbs.scene.MbsScene;
import callera.sw.io.mbs.scene.layers.MbsColorBackground;
import callera.sw.io.mbs.scene.layers.MbsGradientBackground;
import callera.sw.io.mbs.scene.layers.MbsImageBackground;
import callera.sw.io.mbs.scene.layers.MbsInteractiveLayer;
import callera.sw.io.mbs.scene.layers.MbsLayer;
import callera.sw.io.mbs.scene.physics.MbsHingeJoint;
import callera.sw.io.mbs.scene.physics.MbsJoint;
import callera.sw.io.mbs.scene.physics.MbsRegion;
import callera.sw.io.mbs.scene.physics.MbsSlidingJoint;
import callera.sw.io.mbs.scene.physics.MbsStickJoint;
import callera.sw.io.mbs.scene.physics.MbsTerrainRegion;
import callera.sw.io.mbs.shape.MbsCircle;
import callera.sw.io.mbs.shape.MbsPoint;
import callera.sw.io.mbs.shape.MbsPolyRegion;
import callera.sw.io.mbs.shape.MbsWireframe;
import callera.sw.io.mbs.snippet.MbsSnippet;
import callera.sw.util.Locations;
import callera.sw.util.gfx.BlendMode;

public final class SceneWriterMbs
{
	/**
	 * Private constructor so the class is used only through its static methods.
	 */
	private SceneWriterMbs()
	{}
	
	private static final Logger log = Logger.getLogger(SceneWriterMbs.class);

	public static void write(EditorSceneModel model, Game game)
	{
		writeMbs(model, game);
	}
	
	/**
	 * Reads the editor model and the game, so neither should change while this runs.
	 */
	private static void writeMbs(EditorSceneModel model, Game game)
	{
		SceneModel sceneModel = model.getModel();

		// Every node below is created against this one writer, and the file is produced from it
		// only at the end.
		MbsWriter writer = new MbsWriter(Typedefs.instance, false);
		MbsScene scene = new MbsScene(writer);
		scene.allocateNew();

		scene.setId(sceneModel.getID());
		scene.setName(sceneModel.getName());
		scene.setDescription(sceneModel.getDescription());
		scene.setType("standard");
		scene.setWidth(model.getWidth());
		scene.setHeight(model.getHeight());
		// Depth is taken from the editor's number of tile layers, not from the scene model.
		scene.setDepth(model.getNumTileLayers());
		scene.setExtendedX(model.getExtX());
		scene.setExtendedY(model.getExtY());
		scene.setExtendedWidth(model.getExtWidth());
		scene.setExtendedHeight(model.getExtHeight());
		scene.setTileWidth(model.getTileWidth());
		scene.setTileHeight(model.getTileHeight());
		scene.setTileDepth(sceneModel.getTileDepth());
		scene.setGravityX(model.getModel().getXGravity());
		scene.setGravityY(model.getModel().getYGravity());
		scene.setEventSnippetID(model.getModel().getEventSnippetID());
		scene.setRevision(sceneModel.getRevision());
		scene.setSavecount(sceneModel.getSaveCount());
		scene.setFormat(game.getFormatVersion().toString());

		// The layer list size must match what is written below. Color and gradient background
		// layers are dropped, because they are written as a single implicit node, and one slot is
		// added back if the scene has a color background. For example, 4 sorted layers with one
		// color layer and a non-null scene background gives 4 - 1 + 1 = 4.
		int layerCount = model.getSortedLayers().size();
		
		for(LayerView l : model.getReverseSortedLayers())
		{
			if(l instanceof BackgroundLayerView)
			{
				Background b = ((BackgroundLayerView) l).getBackground();
				
				if(b instanceof ColorBackground || b instanceof GradientBackground)
				{
					layerCount--;
				}
			}
		}
		
		if(sceneModel.getColorBackground() != null)
		{
			layerCount++;
		}
		
		MbsListBase.MbsDynamicList layerList = scene.createLayers(layerCount);

		// This implicit background node is written first, ahead of all ordinary layers.
		Background color = sceneModel.getColorBackground();

		if(color != null)
		{
			if (color instanceof ColorBackground)
			{
				ColorBackground cb = (ColorBackground)color;
				MbsColorBackground colorNode = new MbsColorBackground(writer);
				colorNode.allocateNew();
				// `java.awt.Color` packs the 0–255 components into an opaque ARGB int and throws
				// `IllegalArgumentException` if any component is out of range.
				colorNode.setColor(new java.awt.Color(cb.getRed(),cb.getGreen(),cb.getBlue()).getRGB());
				layerList.writeObject(colorNode);
			}
			else if (color instanceof GradientBackground)
			{
				GradientBackground gb = (GradientBackground)color;
				MbsGradientBackground colorNode = new MbsGradientBackground(writer);
				colorNode.allocateNew();
				// Both gradient end colors are packed the same way as the solid color above.
				colorNode.setColor1(new java.awt.Color(gb.getR1(),gb.getG1(), gb.getB1()).getRGB());
				colorNode.setColor2(new java.awt.Color(gb.getR2(),gb.getG2(), gb.getB2()).getRGB());
				layerList.writeObject(colorNode);
			}
		}
		
		// Layers are walked from the reverse of the sorted order, and each written layer gets the
		// next lower order value. With 5 sorted layers the first gets 3, then 2, and so on.
		// Skipped color layers do not use up a value, because the `continue` comes before the
		// decrement.
		int order = model.getSortedLayers().size() - 2;

		for(LayerView lv : model.getReverseSortedLayers())
		{
			MbsLayer layer = null;
			LayerBase l = lv.model;

			if (l instanceof InteractiveLayer)
			{
				layer = new MbsInteractiveLayer(writer);
				layer.allocateNew();
				((MbsInteractiveLayer)layer).setColor(((InteractiveLayer) l).getHandleColor().getRGB());
			}

			if (l instanceof BackgroundLayer)
			{
				Background b = ((BackgroundLayer) l).getBackground();
				
				if(b instanceof ColorBackground || b instanceof GradientBackground)
				{
					//Color Layers are created implicitly
					continue;
				}
				
				MbsImageBackground imgBg = new MbsImageBackground(writer);
				imgBg.allocateNew();
				
				// A background layer with no background is still written, with resource ID -1.
				if(b == null)
				{
					imgBg.setResourceID(-1);
				}
				
				else
				{
					imgBg.setResourceID(b.getID());
				}
				
				imgBg.setCustomScroll(((BackgroundLayer)l).isCustomScrollFactor());
				
				layer = imgBg;
			}

			layer.setId(l.getID());
			layer.setName(l.getName());
			layer.setOrder(order--);
			layer.setOpacity(l.getOpacity());
			// A layer with no blend mode is stored with the key of `BlendMode.Normal`.
			layer.setBlendmode(l.getBlendMode() == null ? BlendMode.Normal.getKey() : l.getBlendMode().getKey());
			layer.setScrollFactorX(l.getScrollFactorX());
			layer.setScrollFactorY(l.getScrollFactorY());
			layer.setVisible(l.isVisible());
			layer.setLocked(l.isLocked());

			layerList.writeObject(layer);
		}

		// Each list below is sized from the same collection it then iterates, so the declared
		// count and the entries written agree.
		MbsListBase.MbsDynamicList jointList = scene.createJoints(model.getJoints().size());
		for(CalleraJointDef j : model.getJoints())
		{ writeJoint(jointList, j); }

		MbsList<MbsRegion> regionList = scene.createRegions(model.getRegions().size());
		for(Region r : model.getRegions())
		{ writeRegion(regionList, r); }

		MbsList<MbsTerrainRegion> terrainRegionList = scene.createTerrainRegions(model.getTerrainRegions().size());
		for(TerrainRegion r : model.getTerrainRegions())
		{ writeTerrainRegion(terrainRegionList, r); }

		// Actor nodes combine data from the instance with the scale held on the editor selection.
		MbsList<MbsActorInstance> actorList = scene.createActorInstances(model.getActors().size());
		for(ActorSelection s : model.getActors())
		{
			ActorInstance a = s.getActor();
			MbsActorInstance ref = actorList.getNextObject();
			ref.setAid(a.getID());
			ref.setName(a.getName());
			ref.setX(a.getX());
			ref.setY(a.getY());
			ref.setZ(a.getLayerID());
			ref.setOrderInLayer(a.getOrderInLayer());
			ref.setAngle(a.getAngle());
			ref.setCustomized(a.isCustomized());
			ref.setScaleX(s.getScaleX());
			ref.setScaleY(s.getScaleY());
			
			// Only customized actors carry their own snippet list, filtered by
			// `AttributeValues.getValidSnippets` with the flag `true`.
			if(a.isCustomized())
			{
				Collection<SnippetInstance> snipsToWrite = AttributeValues.getValidSnippets(a.getSnippets().values(), game, true);
				MbsList<MbsSnippet> snippetList = ref.createSnippets(snipsToWrite.size());
				AttributeValues.writeSnippets(snippetList, snipsToWrite);
			}

			if(a.getActorType() != null)
			{ ref.setGroupID(a.getActorType().getGroupID()); }
			
			else
			{ 
				log.warn("Writing out actor with no actor type. Is it a newly created one? ("+s.getX()+","+s.getY()+")");
				// Group ID 3 is the fallback written when an actor has no actor type.
				ref.setGroupID(3); 
		    } //last resort -- set to default

			ref.setId(a.getActorReference().getID());
		}

		// Scene-level snippets go through the same filter, but with the flag `false`.
		Collection<SnippetInstance> snipsToWrite = AttributeValues.getValidSnippets(sceneModel.getSnippets().values(), game, false);
		
		MbsList<MbsSnippet> snippetList = scene.createSnippets(snipsToWrite.size());
		AttributeValues.writeSnippets(snippetList, snipsToWrite);

		log.debug("Writing terrain.");
		// The combined terrain shapes from `SceneTileCombiner` are each cast to `IPoly`, so any
		// other shape type would throw `ClassCastException`.
		ArrayList<BaseShape> list = SceneTileCombiner.processScene(game, model);
		MbsList<MbsWireframe> terrain = scene.createTerrain(list.size());
		for(Object o : list)
		{
			BaseShape b = (BaseShape) o;
			MbsWireframe tw = terrain.getNextObject();
			
			IPoly p = (IPoly) b;
			// Each polygon is stored as a position plus points relative to it. For vertices (5,3),
			// (2,8) and (7,1), the position is (2,1) and the stored points are (3,2), (0,7) and
			// (5,0).
			Vec2 min = getMinXY(p);
			
			tw.getPosition().setX(min.x);
			tw.getPosition().setY(min.y);
			
			// The points loop below reads the vertices again through `getVertices`, expecting the
			// values shifted here.
			translate(p, -min.x, -min.y);

			MbsList<MbsPoint> points = tw.createPoints(p.getPointCount());
			for(Vec2 v : p.getVertices())
			{
				MbsPoint curPoint = points.getNextObject();
				curPoint.setX(v.x);
				curPoint.setY(v.y);
			}
		}
		
		//ATLAS STUFF
		scene.setRetainAtlases(sceneModel.isRetainsAtlases());
		// The atlas list holds only the atlas IDs, in the order `getAtlases` returns them.
		MbsListBase.MbsIntList atlases = scene.createAtlasMembers(sceneModel.getAtlases().size());
		
		for(Atlas a : sceneModel.getAtlases())
		{
			atlases.writeInt(a.getAtlasID());
		}
		
		//WRITE TO FILE
		String url = Locations.getSceneMbsLocation(model.getModel().getID());
		// The path is the game's location with the scene's relative MBS location appended.
		File sceneFile = new File(Locations.getGameLocation(game) + url);
		// The root must be set and `prepareForOutput` called before `writeToFile`.
		writer.setRoot(scene);
		writer.prepareForOutput();
		writer.writeToFile(sceneFile); 
	}
	
    /**
     * Returns the smallest x and smallest y across all vertices, which need not be the same
     * vertex. A polygon with no vertices yields `Float.MAX_VALUE` for both.
     */
    public static Vec2 getMinXY(IPoly p) 
    {
    	Vec2 result = new Vec2();
    	
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        
        for (Vec2 v : p.getVertices()) 
        {
            minX = Math.min(v.x, minX);
            minY = Math.min(v.y, minY);
        }
        
        result.x = minX;
        result.y = minY;
        
        return result;
    }
	
	/**
	 * Adds `dx`/`dy` to each `Vec2` in the array from `getVertices`, changing those vector objects
	 * in place rather than creating new ones.
	 */
	private static void translate(IPoly p, float dx, float dy)
	{
		Vec2[] v = p.getVertices();
		
		for(int i = 0; i < v.length; i++)
		{
			v[i].x += dx;
			v[i].y += dy;
		}
	}

	/**
	 * Chooses the node type from the runtime class of the joint definition: a distance joint
	 * becomes a stick joint, a revolute joint a hinge, and a prismatic joint a sliding joint. For
	 * sliding joints, the local axis is also written as x/y.
	 */
	private static void writeJoint(MbsListBase.MbsDynamicList jointList, CalleraJointDef j)
	{
		MbsJoint joint = null;

		if(j instanceof DistanceJointDef)
		{
			DistanceJointDef stick = (DistanceJointDef) j;
			MbsStickJoint mbs = new MbsStickJoint(jointList.getMbs());
			mbs.allocateNew();
			mbs.setDamping(stick.dampingRatio);
			mbs.setFrequency(stick.frequencyHz);
			
			joint = mbs;
		}

		if(j instanceof RevoluteJointDef)
		{
			RevoluteJointDef hinge = (RevoluteJointDef) j;
			MbsHingeJoint mbs = new MbsHingeJoint(jointList.getMbs());
			mbs.allocateNew();
			mbs.setLimit(hinge.enableLimit);
			mbs.setMotor(hinge.enableMotor);
			mbs.setLower(hinge.lowerAngle);
			mbs.setUpper(hinge.upperAngle);
			mbs.setTorque(hinge.maxMotorTorque);
			mbs.setSpeed(hinge.motorSpeed);
			
			joint = mbs;
		}

		if(j instanceof PrismaticJointDef)
		{
			PrismaticJointDef slide = (PrismaticJointDef) j;
			MbsSlidingJoint mbs = new MbsSlidingJoint(jointList.getMbs());
			mbs.allocateNew();
			mbs.setLimit(slide.enableLimit);
			mbs.setMotor(slide.enableMotor);
			mbs.setLower(slide.lowerTranslation);
			mbs.setUpper(slide.upperTranslation);
			mbs.setForce(slide.maxMotorForce);
			mbs.setSpeed(slide.motorSpeed);
			mbs.setX(slide.localAxis1.x);
			mbs.setY(slide.localAxis1.y);
			
			joint = mbs;
		}

		joint.setId(j.ID);
		joint.setName(j.name);
		joint.setActor1(j.actor1);
		joint.setActor2(j.actor2);
		// Every joint is written with collision between its two actors set to `false`, whatever
		// the definition holds.
		joint.setCollide(false);

		jointList.writeObject(joint);
	}
	
	/**
	 * Fills the next slot of the region list. Circles store only their radius; any other shape is
	 * cast to `PolygonDef`, which throws `ClassCastException` if the shape is neither.
	 */
	private static void writeRegion(MbsList<MbsRegion> regionList, Region r)
	{
		MbsRegion region = regionList.getNextObject();
		
		if(r.getShape() instanceof CircleDef)
		{
			MbsCircle circle = new MbsCircle(regionList.getMbs());
			circle.allocateNew();
			circle.setRadius(((CircleDef) r.getShape()).radius);
			
			region.setShape(circle);
		}
		
		else
		{
			PolygonDef p = ((PolygonDef) r.getShape());
			MbsPolyRegion polygon = new MbsPolyRegion(regionList.getMbs());
			polygon.allocateNew();
			polygon.setWidth(r.getWidth());
			polygon.setHeight(r.getHeight());
			
			//TODO: This is ridiculous. Better way to do this, please.
			int offsetX = 0;
			int offsetY = 0;
			
			// Only regions of type "poly" have their vertices shifted by minus the region
			// position. A region at (10,20) with a vertex at (15,25) stores (5,5), while the
			// position itself is written separately below.
			if(r.getType().equals("poly"))
			{
				offsetX = -r.getX();
				offsetY = -r.getY();
			}
		
			MbsList<MbsPoint> pointList = polygon.createPoints(p.getVertexCount());
			for(Vec2 v2 : p.getVertexArray())
			{
				MbsPoint point = pointList.getNextObject();
				point.setX(v2.x + offsetX);
				point.setY(v2.y + offsetY);
			}
			
			region.setShape(polygon);
		}

		region.setId(r.getID());
		region.setName(r.getName());
		// `getRGB` stores the region color as a packed ARGB int.
		region.setColor(r.getColor().getRGB());
		region.setX(r.getX());
		region.setY(r.getY());
	}

	/**
	 * Works the same way as `writeRegion`, including the "poly" offset, but fills a terrain region
	 * node and also writes its group ID.
	 */
	private static void writeTerrainRegion(MbsList<MbsTerrainRegion> terrainRegionList, TerrainRegion r)
	{
		MbsTerrainRegion terrainRegion = terrainRegionList.getNextObject();

		if(r.getShape() instanceof CircleDef)
		{
			MbsCircle circle = new MbsCircle(terrainRegionList.getMbs());
			circle.allocateNew();
			circle.setRadius(((CircleDef) r.getShape()).radius);

			terrainRegion.setShape(circle);
		}
		
		else
		{
			PolygonDef p = ((PolygonDef) r.getShape());
			MbsPolyRegion polygon = new MbsPolyRegion(terrainRegionList.getMbs());
			polygon.allocateNew();
			polygon.setWidth(r.getWidth());
			polygon.setHeight(r.getHeight());
			
			//TODO: This is ridiculous. Better way to do this, please.
			int offsetX = 0;
			int offsetY = 0;
			
			if(r.getType().equals("poly"))
			{
				offsetX = -r.getX();
				offsetY = -r.getY();
			}
			
			MbsList<MbsPoint> pointList = polygon.createPoints(p.getVertexCount());
			for(Vec2 v2 : p.getVertexArray())
			{
				MbsPoint point = pointList.getNextObject();
				point.setX(v2.x + offsetX);
				point.setY(v2.y + offsetY);
			}
			
			terrainRegion.setShape(polygon);
		}

		terrainRegion.setId(r.getID());
		terrainRegion.setName(r.getName());
		terrainRegion.setColor(r.getColor().getRGB());
		terrainRegion.setX(r.getX());
		terrainRegion.setY(r.getY());
		terrainRegion.setGroupID(r.getGroupID());
	}
}
