// Stand-in for Minecraft's OverlayTexture: just what the mod and the host call, no game logic.
package net.minecraft.client.renderer.texture;

/** The packed hurt/white overlay value. */
public final class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;
    private OverlayTexture() {}
}
