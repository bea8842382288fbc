// Stand-in for Minecraft's EntityRendererProvider: just what the mod and the host call, no game logic.
package net.minecraft.client.renderer.entity;

/** What renderers are made with. */
public interface EntityRendererProvider {
    /** The renderer factory's context (nothing needed here). */
    class Context {}
}
