// Stand-in for Minecraft's GuiGraphicsExtractor: just what the mod and the host call, no game logic.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;
import org.joml.Vector2f;

/**
 * Collects one frame of GUI drawing. Text goes through the Font; what the font drew, the
 * rectangles and the images are recorded at their screen position (after the pose) for the host.
 */
public class GuiGraphicsExtractor {
    /** Text as the font drew it, at screen position, with the pose's scale. */
    public record Text(String text, float x, float y, int color, float scale) {}
    /** A filled rectangle at screen position. */
    public record Fill(float x1, float y1, float x2, float y2, int color) {}
    /** A textured rectangle at screen position. */
    public record Blit(Identifier texture, float x, float y, float width, float height) {}

    private final Records records;
    private final Matrix3x2fStack pose;
    private final int guiWidth, guiHeight;
    private final MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();

    private record Records(List<Text> texts, List<Fill> fills, List<Blit> blits) {}

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.records = new Records(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        this.pose = new Matrix3x2fStack(16);
        this.guiWidth = guiWidth; this.guiHeight = guiHeight;
    }
    /** Shares the other's records, pose and size. */
    protected GuiGraphicsExtractor(GuiGraphicsExtractor shared) {
        this.records = shared.records; this.pose = shared.pose; this.guiWidth = shared.guiWidth; this.guiHeight = shared.guiHeight;
    }

    public Matrix3x2fStack pose() { return pose; }
    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }
    public List<Text> texts() { return records.texts; }
    public List<Fill> fills() { return records.fills; }
    public List<Blit> blits() { return records.blits; }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        // Corners are kept in the order given here; the real fill orders them first, so either
        // order fills the same area.
        Vector2f a = pose.transformPosition(x1, y1, new Vector2f()), b = pose.transformPosition(x2, y2, new Vector2f());
        records.fills.add(new Fill(a.x, a.y, b.x, b.y, argb));
    }
    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        int before = Font.DRAWN.size();
        font.drawInBatch(text, x, y, argb, shadow, new Matrix4f(), buffers, Font.DisplayMode.NORMAL, 0, 15728880);
        record(before);
    }
    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        int before = Font.DRAWN.size();
        font.drawInBatch(text, x, y, argb, shadow, new Matrix4f(), buffers, Font.DisplayMode.NORMAL, 0, 15728880);
        record(before);
    }
    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        int before = Font.DRAWN.size();
        font.drawInBatch(text, x, y, argb, shadow, new Matrix4f(), buffers, Font.DisplayMode.NORMAL, 0, 15728880);
        record(before);
    }
    public void centeredText(Font font, String text, int centerX, int y, int argb) { text(font, text, centerX - font.width(text) / 2, y, argb, true); }
    public void centeredText(Font font, Component text, int centerX, int y, int argb) { text(font, text, centerX - font.width(text) / 2, y, argb, true); }
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        // u, v and the region and texture sizes are ignored here; only the target rectangle is
        // recorded.
        Vector2f a = pose.transformPosition(x, y, new Vector2f()), b = pose.transformPosition(x + width, y + height, new Vector2f());
        records.blits.add(new Blit(texture, a.x, a.y, b.x - a.x, b.y - a.y));
    }

    private void record(int before) {
        List<Font.Drawn> drawn;
        synchronized (Font.DRAWN) { drawn = List.copyOf(Font.DRAWN.subList(Math.min(before, Font.DRAWN.size()), Font.DRAWN.size())); }
        for (Font.Drawn d : drawn) {
            Vector2f at = pose.transformPosition(d.x(), d.y(), new Vector2f());
            records.texts.add(new Text(d.text(), at.x, at.y, d.color(), pose.m00()));
        }
    }
}
