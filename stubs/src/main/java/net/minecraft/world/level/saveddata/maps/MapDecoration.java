// Stand-in for Minecraft's MapDecoration: just what the mod and the host call, no game logic.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.Holder;

/** One marker on a map, at map coordinates -128..127. */
public record MapDecoration(Holder<MapDecorationType> type, byte x, byte y, byte rot) {}
