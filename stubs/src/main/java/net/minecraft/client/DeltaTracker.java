// Stand-in for Minecraft's DeltaTracker: just what the mod and the host call, no game logic.
package net.minecraft.client;

/** The partial tick between two game ticks. */
public interface DeltaTracker {
    DeltaTracker ONE = ignored -> 1.0F;
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
