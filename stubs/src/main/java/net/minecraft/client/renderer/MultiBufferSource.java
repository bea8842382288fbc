// Stand-in for Minecraft's MultiBufferSource: just what the mod and the host call, no game logic.
package net.minecraft.client.renderer;

/** Where vertices go; nothing is drawn here. */
public interface MultiBufferSource {
    /** The frame's buffers. */
    class BufferSource implements MultiBufferSource {}
}
