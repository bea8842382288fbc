// Stand-in for Minecraft's HoverEvent: the hover action the mod reads, no game logic.
package net.minecraft.network.chat;

/** What hovering over a piece of chat text shows. */
public interface HoverEvent {
    /** Shows a text tooltip. Equal when the texts are (deep component equality). */
    record ShowText(Component value) implements HoverEvent {}
}
