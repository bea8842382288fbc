// Stand-in for Minecraft's RenderLayerParent: just what the mod and the host call, no game logic.
package net.minecraft.client.renderer.entity;

/** A renderer that owns layers and a model. */
public interface RenderLayerParent<S, M> {
    M getModel();
}
