// Stand-in for Minecraft's Team: just what the mod and the host call, no game logic.
package net.minecraft.world.scores;

/** A scoreboard team. */
public abstract class Team {
    public abstract String getName();
}
