// Stand-in for Minecraft's Style: colour, decorations, click, hover and insertion; no game logic.
package net.minecraft.network.chat;

import java.util.Objects;
import java.util.StringJoiner;

import net.minecraft.ChatFormatting;

/**
 * The immutable formatting of a piece of text. Every property may be unset (null); an unset
 * property is inherited from the parent style by {@link #applyTo(Style)}.
 */
public final class Style {
    /** The style with every property unset. */
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null, null);

    /**
     * Holds no font or shadow colour, which Minecraft's Style also has, so neither is stored nor
     * inherited.
     */
    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    private final String insertion;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  Boolean obfuscated, ClickEvent clickEvent, HoverEvent hoverEvent, String insertion) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.insertion = insertion;
    }

    /** The colour, or null when unset. */
    public TextColor getColor() {
        return color;
    }

    /** The click action, or null. */
    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    /** The hover action, or null. */
    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }

    /** The text shift-clicking inserts into the chat box, or null. */
    public String getInsertion() {
        return insertion;
    }

    public Style withColor(TextColor color) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion);
    }

    /** Sets the colour of a colour format; a decoration or RESET (no colour) unsets it. */
    public Style withColor(ChatFormatting format) {
        return withColor(format == null ? null : TextColor.fromLegacyFormat(format));
    }

    public Style withBold(Boolean bold) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion);
    }

    public Style withItalic(Boolean italic) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion);
    }

    public Style withUnderlined(Boolean underlined) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion);
    }

    public Style withStrikethrough(Boolean strikethrough) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion);
    }

    public Style withObfuscated(Boolean obfuscated) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion);
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion);
    }

    public Style withInsertion(String insertion) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion);
    }

    /**
     * Applies one format: a decoration is set to true, a colour replaces the colour and leaves
     * the decorations as they are, and RESET gives {@link #EMPTY}.
     */
    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case OBFUSCATED -> withObfuscated(true);
            case BOLD -> withBold(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case UNDERLINE -> withUnderlined(true);
            case ITALIC -> withItalic(true);
            case RESET -> EMPTY;
            default -> withColor(format);
        };
    }

    /**
     * Applies one format the way a legacy {@code §} code inside a string does: like
     * {@link #applyFormat}, except that a colour also turns every decoration off.
     */
    public Style applyLegacyFormat(ChatFormatting format) {
        if (format.isColor()) {
            return new Style(TextColor.fromLegacyFormat(format), false, false, false, false, false,
                    clickEvent, hoverEvent, insertion);
        }
        return applyFormat(format);
    }

    /**
     * This style laid over a parent: each property set here wins, each unset one is taken from
     * {@code parent}.
     */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent == null ? EMPTY : parent;
        if (parent == null || parent == EMPTY) return this;
        return new Style(
                color != null ? color : parent.color,
                bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic,
                underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated,
                clickEvent != null ? clickEvent : parent.clickEvent,
                hoverEvent != null ? hoverEvent : parent.hoverEvent,
                insertion != null ? insertion : parent.insertion);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Style style)) return false;
        return Objects.equals(color, style.color)
                && Objects.equals(bold, style.bold)
                && Objects.equals(italic, style.italic)
                && Objects.equals(underlined, style.underlined)
                && Objects.equals(strikethrough, style.strikethrough)
                && Objects.equals(obfuscated, style.obfuscated)
                && Objects.equals(clickEvent, style.clickEvent)
                && Objects.equals(hoverEvent, style.hoverEvent)
                && Objects.equals(insertion, style.insertion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion);
    }

    /** Lists the set properties only, for example {@code {color=red,bold}}. */
    @Override
    public String toString() {
        StringJoiner out = new StringJoiner(",", "{", "}");
        if (color != null) out.add("color=" + color);
        addFlag(out, "bold", bold);
        addFlag(out, "italic", italic);
        addFlag(out, "underlined", underlined);
        addFlag(out, "strikethrough", strikethrough);
        addFlag(out, "obfuscated", obfuscated);
        if (clickEvent != null) out.add("clickEvent=" + clickEvent);
        if (hoverEvent != null) out.add("hoverEvent=" + hoverEvent);
        if (insertion != null) out.add("insertion=" + insertion);
        return out.toString();
    }

    private static void addFlag(StringJoiner out, String name, Boolean value) {
        if (value != null) out.add(value ? name : "!" + name);
    }
}
