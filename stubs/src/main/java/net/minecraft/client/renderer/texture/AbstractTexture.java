// Stand-in for Minecraft's AbstractTexture: just what the mod and the host call, no game logic.
package net.minecraft.client.renderer.texture;

/** A texture the GPU holds. */
public abstract class AbstractTexture implements AutoCloseable {
    /**
     * Does nothing here; Minecraft releases the GPU texture.
     */
    @Override public void close() {}
}
