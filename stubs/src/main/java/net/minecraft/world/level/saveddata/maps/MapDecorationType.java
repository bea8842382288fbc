// Stand-in for Minecraft's MapDecorationType: just what the mod and the host call, no game logic.
package net.minecraft.world.level.saveddata.maps;

/** A map marker kind. */
public record MapDecorationType(String name) {}
