// Stand-in for Minecraft's FormattedText: text that can be measured and drawn; no game logic.
package net.minecraft.network.chat;

/** A piece of text, possibly styled, that a Font can measure and draw. */
public interface FormattedText {
    /** The plain text, with all styling dropped (legacy {@code §} codes stay in). */
    String getString();
}
