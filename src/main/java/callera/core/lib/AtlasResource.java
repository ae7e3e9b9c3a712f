package callera.core.lib;

/**
 * A resource whose images are packed into one of the game's atlases.
 */
public interface AtlasResource
{
	int getAtlasID();

	void setAtlasID(int ID);
}
