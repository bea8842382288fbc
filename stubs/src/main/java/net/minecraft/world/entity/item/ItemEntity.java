// Stand-in for Minecraft's ItemEntity: just what the mod and the host call, no game logic.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A dropped item on the ground. */
public class ItemEntity extends Entity {
    private final ItemStack item;
    public ItemEntity(Level level, ItemStack item) { super(EntityType.ITEM, level); this.item = item; setSize(0.25F, 0.25F); }
    public ItemStack getItem() { return item; }
}
