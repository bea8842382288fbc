// Stand-in for Minecraft's StyledFormat: a score shown as its digits in a style; no game logic.
package net.minecraft.network.chat.numbers;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/** Shows a score as its decimal digits in {@code style}. */
public record StyledFormat(Style style) implements NumberFormat {
    /** Digits in red: the sidebar's default. */
    public static final StyledFormat SIDEBAR_DEFAULT = new StyledFormat(Style.EMPTY.withColor(ChatFormatting.RED));

    @Override
    public MutableComponent format(int number) {
        return Component.literal(Integer.toString(number)).setStyle(style);
    }
}
