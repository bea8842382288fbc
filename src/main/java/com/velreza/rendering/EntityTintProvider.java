package com.velreza.rendering;

import net.minecraft.world.entity.LivingEntity;

@FunctionalInterface
public interface EntityTintProvider {
    /**
     * Zero means no highlight. Any other value is the ARGB model tint.
     */
    int tintFor(LivingEntity entity);
    /**
     * When true, the tint is forced to full alpha and the overlay to full brightness.
     */
    default boolean solidFill() { return false; }
    default boolean fullBrightOverlay() { return false; }
    default boolean drawHitbox() { return false; }
    default float hitboxLineWidth() { return 3f; }
    /** Rendered box grows by this much on every side, without changing the real hitbox. */
    default double hitboxInflation() { return 0d; }
    default boolean drawTracer() { return false; }
    default float tracerLineWidth() { return 24f; }
    default boolean glowingOutline() { return false; }
}
