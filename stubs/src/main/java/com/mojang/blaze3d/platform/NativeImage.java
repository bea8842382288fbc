// Stand-in for Minecraft's NativeImage: just what the mod and the host call, no game logic.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/** A decoded image (PNG). */
public class NativeImage implements AutoCloseable {
    private final int width, height;
    private NativeImage(int width, int height) { this.width = width; this.height = height; }
    public static NativeImage read(InputStream input) throws IOException {
        BufferedImage image = ImageIO.read(input);
        if (image == null) throw new IOException("Bad PNG");
        // Keeps only the size and drops the pixels, unlike Minecraft's NativeImage.
        return new NativeImage(image.getWidth(), image.getHeight());
    }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    @Override public void close() {}
}
