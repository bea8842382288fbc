// Stand-in for Minecraft's Component: styled chat text with siblings; literal text only, no game logic.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;

/**
 * A piece of chat text: its own text and {@link Style}, followed by sibling components that
 * inherit every style property they leave unset. Equality is deep (text, style and siblings).
 */
public interface Component extends FormattedText {
    /** A new component holding {@code text} with {@link Style#EMPTY} and no siblings. */
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** A new component with no text, {@link Style#EMPTY} and no siblings. */
    static MutableComponent empty() {
        return new MutableComponent("");
    }

    /** The component's own style, as set on it (not resolved against any parent). */
    Style getStyle();

    /** The sibling components, in order. */
    List<Component> getSiblings();

    /** The own text followed by each sibling's {@link #getString()}, recursively. */
    @Override
    String getString();

    /** A new component with the same text, style and siblings (the siblings themselves shared). */
    MutableComponent copy();

    /**
     * One new literal component per non-empty text run, in order, each carrying its fully
     * resolved style: this component's style over {@code parent}, a sibling's over that, and so on.
     */
    List<Component> toFlatList(Style parent);

    /** {@link #toFlatList(Style)} with {@link Style#EMPTY} as the parent. */
    default List<Component> toFlatList() {
        return toFlatList(Style.EMPTY);
    }

    /**
     * The text as shown: each code point of each run with its resolved style, legacy {@code §}
     * codes in the text applied and not shown (see {@link StringDecomposer#iterateFormatted}).
     * The index is the char offset within the run's text. The runs are taken when this is called,
     * so later appends do not change the returned sequence.
     */
    default FormattedCharSequence getVisualOrderText() {
        List<Component> runs = toFlatList();
        return sink -> {
            for (Component run : runs) {
                if (!StringDecomposer.iterateFormatted(run.getString(), run.getStyle(), sink)) return false;
            }
            return true;
        };
    }
}
