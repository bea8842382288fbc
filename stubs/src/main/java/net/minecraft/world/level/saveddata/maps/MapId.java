// Stand-in for Minecraft's MapId: just what the mod and the host call, no game logic.
package net.minecraft.world.level.saveddata.maps;

/** A map's number. */
public record MapId(int id) {}
