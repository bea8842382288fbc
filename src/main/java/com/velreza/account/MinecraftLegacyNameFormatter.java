package com.velreza.account;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * Turns a name written with legacy {@code §} formatting codes into a styled component.
 */
public final class MinecraftLegacyNameFormatter {
    private static final char SECTION_SIGN = '\u00a7';

    private MinecraftLegacyNameFormatter() {
    }

    /**
     * Parses {@code §}-codes into styles: a colour code starts a fresh style with only that colour
     * (so it clears bold, italic and the other decorations), a decoration code adds to the current
     * style, and {@code §r} clears everything. A code letter is read case-insensitively; an unknown
     * code and a {@code §} at the very end are dropped without showing. For example
     * {@code "§6§lCaptain"} gives gold bold "Captain".
     *
     * <p>The result is an empty root with one literal child per run of text in one style, adjacent
     * runs of the same style merged, so equal input gives an equal component. Its
     * {@code getString()} is the visible text.
     *
     * @return the component, or null for null input or when no visible (non-blank) text is left
     */
    public static Component parse(String formatted) {
        if (formatted == null) return null;

        MutableComponent root = Component.empty();
        StringBuilder visible = new StringBuilder();
        StringBuilder run = new StringBuilder();
        Style runStyle = Style.EMPTY;
        Style style = Style.EMPTY;

        for (int i = 0; i < formatted.length(); i++) {
            char c = formatted.charAt(i);
            if (c == SECTION_SIGN) {
                // The code character is consumed even when it is unknown.
                if (i + 1 >= formatted.length()) break;
                // The pre-increment consumes the code letter, so it never reaches the visible
                // text. For example, "§zA" shows just "A".
                ChatFormatting format = ChatFormatting.getByCode(formatted.charAt(++i));
                if (format == null) continue;
                if (format == ChatFormatting.RESET) {
                    style = Style.EMPTY;
                } else if (format.isColor()) {
                    // Order matters: "§l§6x" gives gold x without bold, because the colour starts
                    // from an empty style. "§6§lx" gives gold bold x.
                    style = Style.EMPTY.applyFormat(format);
                } else {
                    style = style.applyFormat(format);
                }
                continue;
            }
            // A run is flushed only when text follows a style change, so codes with no text
            // between them never create an empty literal.
            if (run.length() > 0 && !runStyle.equals(style)) {
                root.append(Component.literal(run.toString()).setStyle(runStyle));
                run.setLength(0);
            }
            // A new run takes the style in force at its first character.
            if (run.length() == 0) runStyle = style;
            run.append(c);
            visible.append(c);
        }
        // The last run is never followed by a style change, so it is flushed here.
        if (run.length() > 0) root.append(Component.literal(run.toString()).setStyle(runStyle));

        // Codes with only whitespace between them count as nothing visible. For example, "§6 "
        // gives null.
        return visible.toString().isBlank() ? null : root;
    }
}
