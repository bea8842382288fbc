// Stand-in for Minecraft's AbstractContainerMenu: just what the mod and the host call, no game logic.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

/** A menu's slots: the open container's first, then the player's 36 main and hotbar slots. */
public class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    /** The player's own menu. */
    public AbstractContainerMenu(Inventory inventory) { this(null, inventory); }
    /** A chest-like menu over the given container (may be null). */
    public AbstractContainerMenu(Container container, Inventory inventory) {
        if (container != null) for (int i = 0; i < container.getContainerSize(); i++) slots.add(new Slot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        for (int i = 9; i < 36; i++) slots.add(new Slot(inventory, i, 8 + (i % 9) * 18, 84 + (i / 9 - 1) * 18));
        for (int i = 0; i < 9; i++) slots.add(new Slot(inventory, i, 8 + i * 18, 142));
    }
}
