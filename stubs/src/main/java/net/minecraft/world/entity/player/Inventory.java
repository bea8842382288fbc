// Stand-in for Minecraft's Inventory: just what the mod and the host call, no game logic.
package net.minecraft.world.entity.player;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** The player's 41 inventory slots (hotbar 0-8, main 9-35, armor, offhand). */
public class Inventory implements Container {
    private final ItemStack[] items = new ItemStack[41];
    public Inventory() { java.util.Arrays.fill(items, ItemStack.EMPTY); }
    @Override public int getContainerSize() { return items.length; }
    @Override public ItemStack getItem(int slot) { return items[slot]; }
    /**
     * Null becomes EMPTY; Minecraft's item list rejects null.
     */
    @Override public void setItem(int slot, ItemStack stack) { items[slot] = stack == null ? ItemStack.EMPTY : stack; }
}
