// Stand-in for Minecraft's NameTagFeatureRenderer: just what the mod and the host call, no game logic.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.network.chat.Component;
import org.joml.Matrix4f;

/** Draws the frame's name tags through the font, centred on their attachment. */
public class NameTagFeatureRenderer {
    public void renderTranslucent(SubmitNodeCollection nodeCollection, MultiBufferSource.BufferSource bufferSource, Font font) {
        for (SubmitNodeCollection.NameTagSubmit tag : nodeCollection.nameTags) {
            Component text = tag.text();
            float x = -font.width(text) / 2.0F;
            // Identity matrix, so tags ignore their pose, unlike Minecraft.
            font.drawInBatch(text, x, 0.0F, 0x20FFFFFF, false, new Matrix4f(), bufferSource, Font.DisplayMode.SEE_THROUGH, 0x40000000, 15728880);
        }
    }
}
