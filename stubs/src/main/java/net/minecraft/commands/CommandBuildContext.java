// Stand-in for Minecraft's CommandBuildContext: just what the mod and the host call, no game logic.
package net.minecraft.commands;

/** The registries commands may read (none needed). */
public interface CommandBuildContext {}
