// Stand-in for Minecraft's ItemLore: just what the mod and the host call, no game logic.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.network.chat.Component;

/** An item's lore lines. */
public record ItemLore(List<Component> lines) {}
