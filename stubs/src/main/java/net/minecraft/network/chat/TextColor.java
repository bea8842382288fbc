// Stand-in for Minecraft's TextColor: an RGB text colour, no game logic.
package net.minecraft.network.chat;

import java.util.Locale;

import net.minecraft.ChatFormatting;

/** An RGB text colour. Two colours are equal when their RGB values are. */
public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /** The colour of a colour format, or null for a decoration or RESET. */
    public static TextColor fromLegacyFormat(ChatFormatting format) {
        Integer rgb = format.getColor();
        // A new instance on each call, where Minecraft hands out one cached colour per format;
        // compare with equals.
        return rgb == null ? null : new TextColor(rgb, format.name().toLowerCase(Locale.ROOT));
    }

    /** The colour as 0xRRGGBB. */
    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TextColor color && color.value == value;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(value);
    }

    /** The format name, for example "red". */
    @Override
    public String toString() {
        return name;
    }
}
