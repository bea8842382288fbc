// Stand-in for Minecraft's BlockHitResult: just what the mod and the host call, no game logic.
package net.minecraft.world.phys;

/** The crosshair on a block. */
public class BlockHitResult extends HitResult {}
