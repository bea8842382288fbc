package com.velreza.rendering;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.minecraft.client.Minecraft;

/**
 * Per-frame hook for queueing world gizmos. Implementations submit their requests through
 * the public {@link net.minecraft.gizmos.Gizmos} API.
 */
@FunctionalInterface
public interface WorldGizmoProvider {
    /**
     * The context supplies the camera position and partial tick used for interpolation.
     */
    void collectGizmos(Minecraft client, LevelExtractionContext context);
}
