// Stand-in for Minecraft's Container: just what the mod and the host call, no game logic.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Something with item slots. */
public interface Container {
    int getContainerSize();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack stack);
}
