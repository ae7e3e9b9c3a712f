package callera.core.lib;

import java.awt.Dimension;
import java.io.File;

import callera.sw.util.Locations;
import callera.sw.util.gfx.ImageUtil;

/**
 * A group of resources whose images are loaded and unloaded together in the built game. Atlases
 * are equal when their IDs are.
 */
public final class Atlas
{
	private final int ID;
	private String name;
	private String description;
	private boolean everyScene;
	private boolean pvr;
	private int resizeMethod;
	private int target;
	private boolean dirty;

	private long[] memory;

	public Atlas(int ID, String name, String description, boolean everyScene, boolean pvr, int resizeMethod, int target, boolean dirty)
	{
		this.ID = ID;
		this.name = name;
		this.description = description;
		this.everyScene = everyScene;
		this.pvr = pvr;
		this.resizeMethod = resizeMethod;
		this.target = target;
		this.dirty = dirty;
	}

	public int getAtlasID()
	{
		return ID;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isEveryScene()
	{
		return everyScene;
	}

	public boolean isPVR()
	{
		return pvr;
	}

	public int getResizeMethod()
	{
		return resizeMethod;
	}

	public int getTarget()
	{
		return target;
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public void markAsDirty()
	{
		dirty = true;
	}

	public void markAsClean()
	{
		dirty = false;
	}

	/**
	 * A member's images changed: the cached memory figure is dropped.
	 */
	public void memoryUsageUpdated()
	{
		memory = null;
	}

	/**
	 * Bytes in memory per scale (indexed by Scale ordinal) of every graphic member, cached until
	 * memoryUsageUpdated.
	 */
	public long[] getMemoryUsage()
	{
		if(memory == null)
		{
			long[] sum = new long[Game.Scale.values().length];

			for(Resource r : Game.getGame().getResourcesForAtlas(ID))
			{
				if(r instanceof GraphicResource)
				{
					long[] m = ((GraphicResource) r).getMemoryUsage(false);

					for(int i = 0; m != null && i < sum.length && i < m.length; i++)
					{
						sum[i] += m[i];
					}
				}
			}

			memory = sum;
		}

		return memory;
	}

	/**
	 * Memory per scale (indexed by Scale ordinal) of the image files of one resource: the sheet
	 * resources/&lt;id&gt;&lt;suffix&gt;.png for animation ID -1 and resources/&lt;id&gt;-&lt;anim&gt;&lt;suffix&gt;.png for
	 * the others. onDisk counts file bytes; otherwise decoded pixels (4 bytes each), or with
	 * onlyEnabled set only the project's enabled scales.
	 */
	public static long[] loadMemory(int resourceID, int[] animIDs, boolean onDisk, boolean onlyEnabled)
	{
		Game.Scale[] scales = Game.Scale.values();
		long[] result = new long[scales.length];
		String folder = Locations.getGamePath(Game.getGame(), "resources");

		for(Game.Scale scale : scales)
		{
			if(onlyEnabled && !Game.getGame().projectScales.isScaleEnabled(scale))
			{
				continue;
			}

			for(int anim : animIDs)
			{
				File f = new File(folder + resourceID + (anim == -1 ? "" : "-" + anim) + scale.getSuffix() + ".png");

				if(!f.exists())
				{
					continue;
				}

				if(onDisk)
				{
					result[scale.ordinal()] += f.length();
				}
				else
				{
					Dimension d = ImageUtil.readPNGImageSize(f);
					result[scale.ordinal()] += 4L * d.width * d.height;
				}
			}
		}

		return result;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Atlas && ((Atlas) o).ID == ID;
	}

	@Override
	public int hashCode()
	{
		return ID;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
