// Stand-in for the bundled third-party helper callera.thirdparty.misc.gfx.GraphicsUtilities: the same class as misc.gfx.GraphicsUtilities under its other name.
package callera.thirdparty.misc.gfx;

public class GraphicsUtilities extends misc.gfx.GraphicsUtilities
{
	private GraphicsUtilities()
	{
	}
}
