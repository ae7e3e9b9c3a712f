/*
 * Builds the single schema that pairs each stored type name with the constructor of its record
 * class. Each of the twenty concrete record classes is registered once under its own TYPE
 * constant, and the names are all distinct. The abstract bases MbsRecord, MbsLayer and MbsJoint
 * have no entry because they are never built directly.
 */
package callera.sw.io.mbs;

import mbs.io.MbsTypes;

import callera.sw.io.mbs.scene.MbsActorInstance;
import callera.sw.io.mbs.scene.MbsScene;
import callera.sw.io.mbs.scene.layers.MbsColorBackground;
import callera.sw.io.mbs.scene.layers.MbsGradientBackground;
import callera.sw.io.mbs.scene.layers.MbsImageBackground;
import callera.sw.io.mbs.scene.layers.MbsInteractiveLayer;
import callera.sw.io.mbs.scene.physics.MbsHingeJoint;
import callera.sw.io.mbs.scene.physics.MbsRegion;
import callera.sw.io.mbs.scene.physics.MbsSlidingJoint;
import callera.sw.io.mbs.scene.physics.MbsStickJoint;
import callera.sw.io.mbs.scene.physics.MbsTerrainRegion;
import callera.sw.io.mbs.shape.MbsCircle;
import callera.sw.io.mbs.shape.MbsPoint;
import callera.sw.io.mbs.shape.MbsPolyRegion;
import callera.sw.io.mbs.shape.MbsWireframe;
import callera.sw.io.mbs.snippet.MbsAttribute;
import callera.sw.io.mbs.snippet.MbsSnippet;

/**
 * The MBS schema of the toolset's files: every record type by the name it is stored under.
 */
public final class Typedefs extends MbsTypes
{
	/**
	 * Created eagerly when the class loads; the private constructor makes this the only instance.
	 */
	public static final Typedefs instance = new Typedefs();

	private Typedefs()
	{
		// A new record class needs a line here with its TYPE. Subclasses such as sliding-joint and
		// terrain-region are listed under their own names even though they extend hinge-joint and
		// region.
		add(MbsScene.TYPE, MbsScene::new);
		add(MbsActorInstance.TYPE, MbsActorInstance::new);
		add(MbsColorBackground.TYPE, MbsColorBackground::new);
		add(MbsGradientBackground.TYPE, MbsGradientBackground::new);
		add(MbsImageBackground.TYPE, MbsImageBackground::new);
		add(MbsInteractiveLayer.TYPE, MbsInteractiveLayer::new);
		add(MbsStickJoint.TYPE, MbsStickJoint::new);
		add(MbsHingeJoint.TYPE, MbsHingeJoint::new);
		add(MbsSlidingJoint.TYPE, MbsSlidingJoint::new);
		add(MbsRegion.TYPE, MbsRegion::new);
		add(MbsTerrainRegion.TYPE, MbsTerrainRegion::new);
		add(MbsCircle.TYPE, MbsCircle::new);
		add(MbsPoint.TYPE, MbsPoint::new);
		add(MbsPolyRegion.TYPE, MbsPolyRegion::new);
		add(MbsWireframe.TYPE, MbsWireframe::new);
		add(MbsSnippet.TYPE, MbsSnippet::new);
		add(MbsAttribute.TYPE, MbsAttribute::new);
		add(MbsEntry.TYPE, MbsEntry::new);
		add(MbsIndex.TYPE, MbsIndex::new);
		add(MbsGame.TYPE, MbsGame::new);
	}
}
