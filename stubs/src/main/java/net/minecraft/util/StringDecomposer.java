// Stand-in for Minecraft's StringDecomposer: walks a string's code points, reading legacy § codes.
package net.minecraft.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Style;

/** Splits strings into styled code points, the way text reaches the screen. */
public final class StringDecomposer {
    private StringDecomposer() {}

    /**
     * Feeds each code point of {@code text} to {@code sink}, starting in {@code style}. A
     * {@code §} and the character after it are not fed: a known code changes the style of what
     * follows ({@link Style#applyLegacyFormat}; {@code §r} goes back to {@code style}), an unknown
     * one is dropped, and a {@code §} at the very end is dropped. The index given to the sink is
     * the char offset within {@code text}; an unpaired surrogate is fed as U+FFFD.
     *
     * @return false when the sink stopped the walk, else true
     */
    public static boolean iterateFormatted(String text, Style style, FormattedCharSink sink) {
        Style current = style;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == ChatFormatting.PREFIX_CODE) {
                if (i + 1 >= length) break;
                ChatFormatting format = ChatFormatting.getByCode(text.charAt(i + 1));
                if (format != null) {
                    current = format == ChatFormatting.RESET ? style : current.applyLegacyFormat(format);
                }
                i++;
            } else if (Character.isHighSurrogate(c) && i + 1 < length && Character.isLowSurrogate(text.charAt(i + 1))) {
                if (!sink.accept(i, current, Character.toCodePoint(c, text.charAt(i + 1)))) return false;
                i++;
            } else {
                int codePoint = Character.isSurrogate(c) ? 0xFFFD : c;
                if (!sink.accept(i, current, codePoint)) return false;
            }
        }
        return true;
    }
}
