// Stand-in for Minecraft's Slot: just what the mod and the host call, no game logic.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** One slot of a menu, backed by a container. */
public class Slot {
    public final Container container;
    private final int slot;
    public int x, y;
    public Slot(Container container, int slot, int x, int y) { this.container = container; this.slot = slot; this.x = x; this.y = y; }
    public ItemStack getItem() { return container.getItem(slot); }
    public int getContainerSlot() { return slot; }
}
