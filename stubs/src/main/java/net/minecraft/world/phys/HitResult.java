// Stand-in for Minecraft's HitResult: just what the mod and the host call, no game logic.
package net.minecraft.world.phys;

/** What the crosshair points at. */
public abstract class HitResult {}
