// Stand-in for Minecraft's DynamicTexture: just what the mod and the host call, no game logic.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

/** A texture made from an image in memory. */
public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private final NativeImage pixels;
    /**
     * No GPU upload here, unlike Minecraft.
     */
    public DynamicTexture(Supplier<String> label, NativeImage pixels) { this.label = label; this.pixels = pixels; }
    public NativeImage getPixels() { return pixels; }
    @Override public void close() { pixels.close(); }
}
