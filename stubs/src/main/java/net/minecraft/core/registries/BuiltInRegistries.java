// Stand-in for Minecraft's BuiltInRegistries: just what the mod and the host call, no game logic.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

/** The registries the mod reads names from. */
public final class BuiltInRegistries {
    /**
     * Unlike Minecraft, unregistered values get null, not a default key.
     */
    public static final Registry<Block> BLOCK = new Registry<>();
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>();
    private BuiltInRegistries() {}
}
