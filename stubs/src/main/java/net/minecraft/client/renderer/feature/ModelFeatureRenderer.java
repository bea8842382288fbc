// Stand-in for Minecraft's ModelFeatureRenderer: just what the mod and the host call, no game logic.
package net.minecraft.client.renderer.feature;

/** Draws submitted models. */
public class ModelFeatureRenderer {
    /** The block-breaking overlay of a model. */
    public static class CrumblingOverlay {}
}
