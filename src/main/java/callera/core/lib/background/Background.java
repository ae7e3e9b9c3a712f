package callera.core.lib.background;

/**
 * Something a scene shows behind its layers: an image background resource or a plain color /
 * gradient.
 */
public interface Background
{
	int getID();
}
