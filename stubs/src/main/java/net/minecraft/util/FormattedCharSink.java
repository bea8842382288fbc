// Stand-in for Minecraft's FormattedCharSink: receives styled characters; no game logic.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Receives the characters of a text one code point at a time. */
@FunctionalInterface
public interface FormattedCharSink {
    /**
     * Takes one code point.
     *
     * @param index     the char offset of the code point within the string it came from
     * @param style     its fully resolved style (never null)
     * @param codePoint the Unicode code point
     * @return true to go on, false to stop the walk
     */
    boolean accept(int index, Style style, int codePoint);
}
