// Stand-in for Minecraft's Font: measures with a fixed-width measure and records what is drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;
import net.minecraft.util.StringDecomposer;

import org.joml.Matrix4fc;

/**
 * The game font. Widths come from {@link StringSplitter}'s fixed-width measure (space 4, any other
 * code point 6, {@code §} codes 0), rounded up. Nothing is rendered: each {@code drawInBatch} call
 * adds a {@link Drawn} to {@link #DRAWN}. Each text kind (String, Component or FormattedText,
 * FormattedCharSequence) has its own {@code width} and {@code drawInBatch}, and none calls another.
 */
public class Font {
    /**
     * Every text drawn, in call order, from all Font instances. Synchronized; iterate it inside
     * {@code synchronized (Font.DRAWN)} or take {@code List.copyOf(Font.DRAWN)}, and clear it
     * between checks.
     */
    public static final List<Drawn> DRAWN = Collections.synchronizedList(new ArrayList<>());

    private final StringSplitter splitter = new StringSplitter();

    public Font() {}

    public StringSplitter getSplitter() {
        return splitter;
    }

    /** The width of {@code text}, rounded up; its {@code §} codes count 0. */
    public int width(String text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    /** The width of {@code text}'s plain string, rounded up; its {@code §} codes count 0. */
    public int width(FormattedText text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    /** The width of the code points {@code text} yields, rounded up. */
    public int width(FormattedCharSequence text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    /** Records {@code text} as shown, {@code §} codes removed. */
    public void drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4fc pose,
                            MultiBufferSource bufferSource, DisplayMode displayMode, int backgroundColor,
                            int packedLight) {
        // Shadow, pose, display mode, background and light are ignored here; the real font also
        // draws a darker shadow copy when shadow is set.
        StringBuilder shown = new StringBuilder();
        if (text != null) StringDecomposer.iterateFormatted(text, Style.EMPTY, appendTo(shown));
        record(shown, x, y, color);
    }

    /** Records the text of {@code text} as shown ({@link Component#getVisualOrderText()}). */
    public void drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4fc pose,
                            MultiBufferSource bufferSource, DisplayMode displayMode, int backgroundColor,
                            int packedLight) {
        StringBuilder shown = new StringBuilder();
        if (text != null) text.getVisualOrderText().accept(appendTo(shown));
        record(shown, x, y, color);
    }

    /** Records the code points {@code text} yields. */
    public void drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow,
                            Matrix4fc pose, MultiBufferSource bufferSource, DisplayMode displayMode,
                            int backgroundColor, int packedLight) {
        StringBuilder shown = new StringBuilder();
        if (text != null) text.accept(appendTo(shown));
        record(shown, x, y, color);
    }

    private static FormattedCharSink appendTo(StringBuilder shown) {
        return (index, style, codePoint) -> {
            shown.appendCodePoint(codePoint);
            return true;
        };
    }

    private static void record(StringBuilder shown, float x, float y, int color) {
        DRAWN.add(new Drawn(shown.toString(), x, y, color));
    }

    /** How drawn text is layered against the world. */
    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }

    /** One drawInBatch call: the text as shown, its position and its ARGB colour. */
    public record Drawn(String text, float x, float y, int color) {}
}
