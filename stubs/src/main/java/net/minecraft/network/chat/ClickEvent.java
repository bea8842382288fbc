// Stand-in for Minecraft's ClickEvent: the click actions the mod reads or sends, no game logic.
package net.minecraft.network.chat;

import java.net.URI;

/** What clicking a piece of chat text does. */
public interface ClickEvent {
    /** Runs a command (typed without the leading slash, as Minecraft stores it). */
    record RunCommand(String command) implements ClickEvent {}

    /** Puts a command into the chat box without sending it. */
    record SuggestCommand(String command) implements ClickEvent {}

    /** Opens a link in the browser. */
    record OpenUrl(URI uri) implements ClickEvent {}
}
