/*
 * Draws a source image in shades of a single tint: each pixel's luminance scales the tint colour,
 * and the result is blended over the destination using the source alpha times a clamped global
 * alpha. getInstance creates the composite; Java2D calls createContext and then calls compose for
 * each region drawn.
 */
package callera.sw.util.gfx;

import java.awt.Color;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Draws the source in shades of one tint: each pixel's brightness times the tint, laid over the
 * destination with the source alpha times the given alpha. Expects ARGB integer rasters.
 */
public class ColorizeComposite implements Composite
{
	private final int r, g, b;
	private final float alpha;
	
	private ColorizeComposite(Color tint, float alpha)
	{
		r = tint.getRed();
		g = tint.getGreen();
		b = tint.getBlue();
		// Clamped so that an alpha outside 0..1 cannot produce blend weights below zero or above
		// one.
		this.alpha = Math.max(0f, Math.min(1f, alpha));
	}
	
	public static ColorizeComposite getInstance(Color tint, float alpha)
	{
		return new ColorizeComposite(tint, alpha);
	}
	
	@Override
	public CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints)
	{
		return new CompositeContext()
		{
			@Override
			public void compose(Raster src, Raster dstIn, WritableRaster dstOut)
			{
				// Only the area where both rasters overlap is composed.
				int w = Math.min(src.getWidth(), dstIn.getWidth());
				int h = Math.min(src.getHeight(), dstIn.getHeight());
				int[] s = new int[4], d = new int[4];
				for(int y = 0; y < h; y++)
				{
					for(int x = 0; x < w; x++)
					{
						Object sp = src.getDataElements(x, y, null);
						Object dp = dstIn.getDataElements(x, y, null);
						int sargb = srcColorModel.getRGB(sp), dargb = dstColorModel.getRGB(dp);
						unpack(sargb, s);
						unpack(dargb, d);
						// Rec. 601 luma weights give a value in 0..1. For example, pure red gives
						// 0.299, so under a white tint at a=1 each output channel is round(255 ×
						// 0.299) = 76.
						float lum = (0.299f * s[1] + 0.587f * s[2] + 0.114f * s[3]) / 255f;
						float a = s[0] / 255f * alpha;
						int or = Math.round(r * lum * a + d[1] * (1 - a));
						int og = Math.round(g * lum * a + d[2] * (1 - a));
						int ob = Math.round(b * lum * a + d[3] * (1 - a));
						// Output alpha is the source laid over the destination: with a=0.5 over an
						// opaque destination it stays 255, and over a transparent one it is
						// round(127.5) = 128.
						int oa = Math.round(255 * (a + d[0] / 255f * (1 - a)));
						int out = (oa << 24) | (or << 16) | (og << 8) | ob;
						dstOut.setDataElements(x, y, dstColorModel.getDataElements(out, null));
					}
				}
			}
			
			@Override
			public void dispose()
			{
			}
		};
	}
	
	private static void unpack(int argb, int[] out)
	{
		// The mask keeps each unpacked channel in the range 0..255.
		out[0] = (argb >>> 24) & 0xFF;
		out[1] = (argb >> 16) & 0xFF;
		out[2] = (argb >> 8) & 0xFF;
		out[3] = argb & 0xFF;
	}
}
