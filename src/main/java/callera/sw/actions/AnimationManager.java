package callera.sw.actions;

/**
 * The shared clock of animated previews, which SW creates at start. No part of this build asks
 * it for anything, so it holds no members yet.
 */
public class AnimationManager
{
}
