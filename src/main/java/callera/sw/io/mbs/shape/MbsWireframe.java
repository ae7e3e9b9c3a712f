package callera.sw.io.mbs.shape;

import mbs.io.MbsIO;
import mbs.io.MbsList;

import callera.sw.io.mbs.MbsRecord;

/**
 * A terrain outline: its position (minimum corner) and its points relative to it.
 */
public class MbsWireframe extends MbsRecord
{
	public static final String TYPE = "wireframe";

	public MbsWireframe(MbsIO io)
	{
		super(io, TYPE, 2);
	}

	public MbsPoint getPosition()
	{
		if(get(0) == null)
		{
			newObject(0, new MbsPoint(getMbs()));
		}
		return (MbsPoint) get(0);
	}

	public MbsList<MbsPoint> createPoints(int n) { return newList(1, MbsPoint.TYPE, n); }
	public MbsList<MbsPoint> getPoints() { return getList(1, MbsPoint.TYPE); }
}
