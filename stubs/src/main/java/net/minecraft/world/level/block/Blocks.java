// Stand-in for Minecraft's Blocks: just what the mod and the host call, no game logic.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The block kinds the mod and the host name; each registered under its vanilla id. */
public final class Blocks {
    public static final Block AIR = register("air");
    public static final Block STONE = register("stone");
    public static final Block CHEST = register("chest");
    public static final Block TRAPPED_CHEST = register("trapped_chest");
    public static final Block WATER = register("water");
    public static final Block OAK_BUTTON = register("oak_button");
    public static final Block RAIL = register("rail");
    public static final Block BOOKSHELF = register("bookshelf");
    public static final Block CHISELED_BOOKSHELF = register("chiseled_bookshelf");
    public static final Block MELON = register("melon");
    public static final Block PLAYER_HEAD = register("player_head");
    public static final Block REDSTONE_BLOCK = register("redstone_block");
    private Blocks() {}
    /** Registers a block kind under minecraft:path; the host uses it for any other block. */
    public static Block register(String path) { return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(path), new Block()); }
}
