// Stand-in for Minecraft's Block: just what the mod and the host call, no game logic.
package net.minecraft.world.level.block;

/** A block kind; compared by identity. */
public class Block {
    private final net.minecraft.world.level.block.state.BlockState state = new net.minecraft.world.level.block.state.BlockState(this);
    public net.minecraft.world.level.block.state.BlockState defaultBlockState() { return state; }
}
