// Stand-in for Minecraft's Mth: just what the mod and the host call, no game logic.
package net.minecraft.util;

/** Small math helpers. */
public final class Mth {
    private Mth() {}
    public static float clamp(float value, float min, float max) { return value < min ? min : Math.min(value, max); }
    public static double lerp(double delta, double start, double end) { return start + delta * (end - start); }
}
