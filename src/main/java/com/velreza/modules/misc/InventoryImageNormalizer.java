package com.velreza.modules.misc;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/**
 * Reads an image file with ImageIO and copies it into a transparent square ARGB atlas, scaled down
 * first when either side is above the texture limit.
 */
public final class InventoryImageNormalizer {

    private InventoryImageNormalizer() {
    }

    /**
     * Returns null when ImageIO cannot read the file (unknown format, I/O or decoder error) or the
     * image has no pixels. An image with a side above {@code maxTextureSide} is scaled uniformly so
     * its larger side equals the limit (each side at least 1); smaller images keep their size. The
     * atlas side is the larger content side and the content sits at its top-left corner (0, 0);
     * the rest of the atlas is fully transparent. For example 2048x1024 with limit 1024 gives a
     * 1024x1024 atlas whose content rectangle is 0, 0, 1024x512.
     */
    public static NormalizedImage load(Path path, int maxTextureSide) {
        BufferedImage source;
        try {
            // Decoders can throw unchecked exceptions on corrupt data, so those are caught too and
            // give null just like an I/O error.
            source = ImageIO.read(path.toFile());
        } catch (IOException | RuntimeException exception) {
            return null;
        }
        // ImageIO.read returns null when no installed reader accepts the file.
        if (source == null) {
            return null;
        }
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            source.flush();
            return null;
        }

        int contentWidth = sourceWidth;
        int contentHeight = sourceHeight;
        // The test is strictly greater, so an image exactly at the limit is copied unscaled.
        if (sourceWidth > maxTextureSide || sourceHeight > maxTextureSide) {
            InventoryRandomImageModule.ImageSize fitted =
                    InventoryRandomImageModule.fitInside(sourceWidth, sourceHeight, maxTextureSide, maxTextureSide);
            contentWidth = fitted.width();
            contentHeight = fitted.height();
        }
        // For 300x200 with a limit of 1024 the atlas is 300x300 and the content 300x200; the lower
        // 100 rows stay transparent.
        int textureSide = Math.max(contentWidth, contentHeight);

        // A new ARGB image starts with every pixel zero, which is what leaves everything outside
        // the content transparent.
        BufferedImage atlas = new BufferedImage(textureSide, textureSide, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = atlas.createGraphics();
        try {
            // Src copies colour and alpha as they are, instead of blending onto the empty atlas.
            graphics.setComposite(AlphaComposite.Src);
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            graphics.drawImage(source, 0, 0, contentWidth, contentHeight, null);
        } finally {
            graphics.dispose();
            // This sits in finally so the source's resources are released even if drawing throws.
            source.flush();
        }
        return new NormalizedImage(atlas, sourceWidth, sourceHeight, 0, 0, contentWidth, contentHeight, textureSide);
    }

    /**
     * A square atlas of side {@code textureSide} whose rectangle at {@code contentX, contentY} of
     * size {@code contentWidth x contentHeight} holds the picture; {@code sourceWidth} and
     * {@code sourceHeight} are the size of the file as read, before any scaling.
     */
    public record NormalizedImage(
            BufferedImage atlas,
            int sourceWidth,
            int sourceHeight,
            int contentX,
            int contentY,
            int contentWidth,
            int contentHeight,
            int textureSide
    ) {
    }
}
