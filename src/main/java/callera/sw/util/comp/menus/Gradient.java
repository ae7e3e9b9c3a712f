/*
 * Holds two colours and builds a GradientPaint going from start to end, either down the y axis or
 * across the x axis, between two given coordinates.
 */
package callera.sw.util.comp.menus;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;

/**
 * Two colours, made into paints over a given span.
 */
public class Gradient
{
	private final Color start, end;
	
	public Gradient(Color start, Color end)
	{
		this.start = start;
		this.end = end;
	}
	
	public Paint createVerticalGradient(int y0, int y1)
	{
		return new GradientPaint(0, y0, start, 0, y1, end);
	}
	
	public Paint createHorizontalGradient(int x0, int x1)
	{
		return new GradientPaint(x0, 0, start, x1, 0, end);
	}
}
