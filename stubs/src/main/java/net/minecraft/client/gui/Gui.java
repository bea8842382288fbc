// Stand-in for Minecraft's Gui: just what the mod and the host call, no game logic.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.network.chat.Component;

/** The in-game overlay: chat, tab list, action bar, title and subtitle. */
public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private final PlayerTabOverlay tabList = new PlayerTabOverlay();
    private Component overlayMessage, title, subtitle, nowPlaying;
    public ChatComponent getChat() { return chat; }
    public PlayerTabOverlay getTabList() { return tabList; }
    public void setOverlayMessage(Component message, boolean animateColor) { overlayMessage = message; }
    public void setTitle(Component title) { this.title = title; }
    public void setSubtitle(Component subtitle) { this.subtitle = subtitle; }
    public void setNowPlaying(Component nowPlaying) { this.nowPlaying = nowPlaying; }
    public Component overlayMessage() { return overlayMessage; }
    public Component title() { return title; }
    public Component subtitle() { return subtitle; }
}
