// Stand-in for org.phys2d.BaseShape (the phys2d physics library, served by no registry): the base of collision shapes.
package org.phys2d;

public abstract class BaseShape
{
}
