/*
 * Typed view of the scene record, stored as "scene" with 29 indexed fields. Indices 0 to 20 hold
 * header values as ints, floats, strings and one flag. Indices 21 to 28 hold the collections.
 * Layers and joints use dynamic lists built without a type name. Regions, terrain regions, actors,
 * snippets and terrain outlines each use a list naming the one record type it holds. Atlas members
 * are a plain int list. Each collection has a create method that stores a new list and a get
 * method that only reads it.
 */
package callera.sw.io.mbs.scene;

import mbs.io.MbsIO;
import mbs.io.MbsList;
import mbs.io.MbsListBase;

import callera.sw.io.mbs.MbsRecord;
import callera.sw.io.mbs.scene.physics.MbsRegion;
import callera.sw.io.mbs.scene.physics.MbsTerrainRegion;
import callera.sw.io.mbs.shape.MbsWireframe;
import callera.sw.io.mbs.snippet.MbsSnippet;

/**
 * A scene: its header values, layers, joints, regions, actors, behaviors, terrain outlines and
 * atlas members.
 */
public class MbsScene extends MbsRecord
{
	public static final String TYPE = "scene";

	public MbsScene(MbsIO io)
	{
		// 29 fields, indices 0 to 28. Each create and get pair below shares one index, so moving
		// an index means changing both.
		super(io, TYPE, 29);
	}

	public void setId(int v) { set(0, v); }
	public int getId() { return getInt(0); }
	public void setName(String v) { set(1, v); }
	public String getName() { return getString(1); }
	public void setDescription(String v) { set(2, v); }
	public String getDescription() { return getString(2); }
	public void setType(String v) { set(3, v); }
	public String getType() { return getString(3); }
	public void setWidth(int v) { set(4, v); }
	public int getWidth() { return getInt(4); }
	public void setHeight(int v) { set(5, v); }
	public int getHeight() { return getInt(5); }
	public void setDepth(int v) { set(6, v); }
	public int getDepth() { return getInt(6); }
	public void setExtendedX(int v) { set(7, v); }
	public int getExtendedX() { return getInt(7); }
	public void setExtendedY(int v) { set(8, v); }
	public int getExtendedY() { return getInt(8); }
	public void setExtendedWidth(int v) { set(9, v); }
	public int getExtendedWidth() { return getInt(9); }
	public void setExtendedHeight(int v) { set(10, v); }
	public int getExtendedHeight() { return getInt(10); }
	public void setTileWidth(int v) { set(11, v); }
	public int getTileWidth() { return getInt(11); }
	public void setTileHeight(int v) { set(12, v); }
	public int getTileHeight() { return getInt(12); }
	public void setTileDepth(int v) { set(13, v); }
	public int getTileDepth() { return getInt(13); }
	/**
	 * Gravity is stored narrowed to float, so a value like 9.81 reads back as 9.81f.
	 */
	public void setGravityX(double v) { set(14, (float) v); }
	public float getGravityX() { return getFloat(14); }
	public void setGravityY(double v) { set(15, (float) v); }
	public float getGravityY() { return getFloat(15); }
	public void setEventSnippetID(int v) { set(16, v); }
	public int getEventSnippetID() { return getInt(16); }
	public void setRevision(String v) { set(17, v); }
	public String getRevision() { return getString(17); }
	public void setSavecount(int v) { set(18, v); }
	public int getSavecount() { return getInt(18); }
	public void setFormat(String v) { set(19, v); }
	public String getFormat() { return getString(19); }
	public void setRetainAtlases(boolean v) { set(20, v); }
	public boolean getRetainAtlases() { return getBool(20); }

	/**
	 * Each create method overwrites its field with a fresh list built with the count n and returns
	 * it for the caller to fill.
	 */
	public MbsListBase.MbsDynamicList createLayers(int n) { return newDynamicList(21, n); }
	/**
	 * When field 21 is unset, this returns a new empty list that is not stored in the record.
	 * Anything added to it is lost, so createLayers must come first.
	 */
	public MbsListBase.MbsDynamicList getLayers() { return getDynamicList(21); }
	public MbsListBase.MbsDynamicList createJoints(int n) { return newDynamicList(22, n); }
	public MbsListBase.MbsDynamicList getJoints() { return getDynamicList(22); }
	/**
	 * Plain regions are in field 23. Terrain regions are kept apart in field 24 as their own type,
	 * even though MbsTerrainRegion extends MbsRegion.
	 */
	public MbsList<MbsRegion> createRegions(int n) { return newList(23, MbsRegion.TYPE, n); }
	public MbsList<MbsRegion> getRegions() { return getList(23, MbsRegion.TYPE); }
	public MbsList<MbsTerrainRegion> createTerrainRegions(int n) { return newList(24, MbsTerrainRegion.TYPE, n); }
	public MbsList<MbsTerrainRegion> getTerrainRegions() { return getList(24, MbsTerrainRegion.TYPE); }
	public MbsList<MbsActorInstance> createActorInstances(int n) { return newList(25, MbsActorInstance.TYPE, n); }
	public MbsList<MbsActorInstance> getActorInstances() { return getList(25, MbsActorInstance.TYPE); }
	public MbsList<MbsSnippet> createSnippets(int n) { return newList(26, MbsSnippet.TYPE, n); }
	public MbsList<MbsSnippet> getSnippets() { return getList(26, MbsSnippet.TYPE); }
	public MbsList<MbsWireframe> createTerrain(int n) { return newList(27, MbsWireframe.TYPE, n); }
	public MbsList<MbsWireframe> getTerrain() { return getList(27, MbsWireframe.TYPE); }
	/**
	 * Atlas members are bare int values, not records, so they use an int list.
	 */
	public MbsListBase.MbsIntList createAtlasMembers(int n) { return newIntList(28, n); }
	public MbsListBase.MbsIntList getAtlasMembers() { return getIntList(28); }
}
