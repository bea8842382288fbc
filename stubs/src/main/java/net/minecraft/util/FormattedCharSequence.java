// Stand-in for Minecraft's FormattedCharSequence: styled characters in display order; no game logic.
package net.minecraft.util;

/** Text in display order, fed to a sink one styled code point at a time. */
@FunctionalInterface
public interface FormattedCharSequence {
    /** The sequence with no characters. */
    FormattedCharSequence EMPTY = sink -> true;

    /**
     * Feeds every code point to {@code sink} in order, stopping early when it returns false.
     *
     * @return true when every code point was accepted, false when the sink stopped the walk
     */
    boolean accept(FormattedCharSink sink);
}
