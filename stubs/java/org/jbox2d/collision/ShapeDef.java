// Stand-in for org.jbox2d.collision.ShapeDef of jbox2d 2.0 (absent from the served jbox2d-library 2.2): the base of shape definitions.
package org.jbox2d.collision;

public abstract class ShapeDef
{
}
