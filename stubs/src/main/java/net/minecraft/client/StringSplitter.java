// Stand-in for Minecraft's StringSplitter: text width with a fixed-width measure, no font data.
package net.minecraft.client;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;

/**
 * Measures text in GUI pixels with a fixed-width measure: a space is 4 wide, every other code
 * point 6 (style, bold included, does not matter). Legacy {@code §} codes in strings are 0 wide.
 */
public final class StringSplitter {
    /** Width of a space. */
    public static final float SPACE_WIDTH = 4.0F;
    /** Width of every code point other than a space. */
    public static final float GLYPH_WIDTH = 6.0F;

    /** The width of {@code text}, its {@code §} codes not counted. */
    public float stringWidth(String text) {
        if (text == null) return 0.0F;
        float[] width = {0.0F};
        StringDecomposer.iterateFormatted(text, Style.EMPTY, (index, style, codePoint) -> {
            width[0] += widthOf(codePoint);
            return true;
        });
        return width[0];
    }

    /** The width of {@code text}'s plain string, its {@code §} codes not counted. */
    public float stringWidth(FormattedText text) {
        if (text == null) return 0.0F;
        float[] width = {0.0F};
        StringDecomposer.iterateFormatted(text.getString(), Style.EMPTY, (index, style, codePoint) -> {
            width[0] += widthOf(codePoint);
            return true;
        });
        return width[0];
    }

    /** The width of every code point {@code text} yields. */
    public float stringWidth(FormattedCharSequence text) {
        if (text == null) return 0.0F;
        float[] width = {0.0F};
        text.accept((index, style, codePoint) -> {
            width[0] += widthOf(codePoint);
            return true;
        });
        return width[0];
    }

    private static float widthOf(int codePoint) {
        // Bold adds nothing here and every glyph is 6; real glyph widths vary, and bold widens
        // each by one.
        return codePoint == ' ' ? SPACE_WIDTH : GLYPH_WIDTH;
    }
}
