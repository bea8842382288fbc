// Stand-in for Minecraft's SimpleContainer: just what the mod and the host call, no game logic.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** A plain container, such as a chest's contents. */
public class SimpleContainer implements Container {
    private final ItemStack[] items;
    public SimpleContainer(int size) { items = new ItemStack[size]; java.util.Arrays.fill(items, ItemStack.EMPTY); }
    @Override public int getContainerSize() { return items.length; }
    @Override public ItemStack getItem(int slot) { return items[slot]; }
    /**
     * Null becomes EMPTY; Minecraft's item list rejects null.
     */
    @Override public void setItem(int slot, ItemStack stack) { items[slot] = stack == null ? ItemStack.EMPTY : stack; }
}
