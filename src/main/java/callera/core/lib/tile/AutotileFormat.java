package callera.core.lib.tile;

import java.awt.Point;
import java.util.ArrayList;

/**
 * How an autotile is cut: the template is tilesAcross x tilesDown tiles, and each of the 256
 * neighbour flag values picks one sub-image built from four quarter blocks (Corners). Equal
 * corner sets share one sub-image: animCorners lists the distinct sets, animIndex maps each flag
 * to its set (-1 for flags the format leaves out).
 */
public class AutotileFormat
{
	public final int id;
	public final String name;
	public final int tilesAcross;
	public final int tilesDown;
	public final int autotileArrayLength;
	public final Corners[] animCorners;
	public final int[] animIndex = new int[256];

	public AutotileFormat(String name, int id, int tilesAcross, int tilesDown, Corners[] cornersPerFlag)
	{
		this.name = name;
		this.id = id;
		this.tilesAcross = tilesAcross;
		this.tilesDown = tilesDown;

		ArrayList<Corners> distinct = new ArrayList<Corners>();

		for(int flag = 0; flag < animIndex.length; flag++)
		{
			Corners c = flag < cornersPerFlag.length ? cornersPerFlag[flag] : null;

			if(c == null)
			{
				animIndex[flag] = -1;
				continue;
			}

			int index = distinct.indexOf(c);

			if(index == -1)
			{
				index = distinct.size();
				distinct.add(c);
			}

			animIndex[flag] = index;
		}

		animCorners = distinct.toArray(new Corners[0]);
		autotileArrayLength = animCorners.length;
	}

	@Override
	public String toString()
	{
		return name;
	}

	/**
	 * The template blocks (in quarter-tile units) for the top-left, top-right, bottom-left and
	 * bottom-right quarters of one sub-image.
	 */
	public static class Corners
	{
		public final Point tl, tr, bl, br;

		public Corners(Point tl, Point tr, Point bl, Point br)
		{
			this.tl = tl;
			this.tr = tr;
			this.bl = bl;
			this.br = br;
		}

		/**
		 * "x,y x,y x,y x,y" in the order tl, tr, bl, br.
		 */
		public String toXMLString()
		{
			return tl.x + "," + tl.y + " " + tr.x + "," + tr.y + " " + bl.x + "," + bl.y + " " + br.x + "," + br.y;
		}

		@Override
		public boolean equals(Object o)
		{
			if(!(o instanceof Corners))
			{
				return false;
			}

			Corners c = (Corners) o;
			return tl.equals(c.tl) && tr.equals(c.tr) && bl.equals(c.bl) && br.equals(c.br);
		}

		@Override
		public int hashCode()
		{
			return toXMLString().hashCode();
		}
	}
}
