// Stand-in for Minecraft's Item: just what the mod and the host call, no game logic.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

/** An item kind; compared by identity. */
public class Item {
    private final String name;
    public Item(String name) { this.name = name; }
    public Component getName() { return Component.literal(name); }
    @Override public String toString() { return name; }

    /** What a tooltip is built in (no state needed here). */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }
}
