// Stand-in for Minecraft's DisplaySlot: just what the mod and the host call, no game logic.
package net.minecraft.world.scores;

/** Where an objective is shown. */
public enum DisplaySlot { LIST, SIDEBAR, BELOW_NAME }
