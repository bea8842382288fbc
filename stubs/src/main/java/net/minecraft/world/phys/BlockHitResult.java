// Stand-in for Minecraft's BlockHitResult: just what the mod and the host call, no game logic.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/** The crosshair on a block. */
public class BlockHitResult extends HitResult {
    private final BlockPos pos;
    public BlockHitResult(BlockPos pos) { super(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)); this.pos = pos; }
    public BlockPos getBlockPos() { return pos; }
}
