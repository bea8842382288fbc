// Stand-in for Minecraft's Gui: just what the mod and the host call, no game logic.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.network.chat.Component;

/**
 * The in-game overlay: chat, tab list, action bar, title and subtitle. The action bar shows for 60
 * ticks and a title with its subtitle for 100 (fade in 10, stay 70, fade out 20), as the game's
 * defaults; each is drawn through the font while it shows.
 */
public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private final PlayerTabOverlay tabList = new PlayerTabOverlay();
    private Component overlayMessage, title, subtitle, nowPlaying;
    private int overlayMessageTime, titleTime;
    public ChatComponent getChat() { return chat; }
    public PlayerTabOverlay getTabList() { return tabList; }
    public void setOverlayMessage(Component message, boolean animateColor) { overlayMessage = message; overlayMessageTime = 60; }
    public void setTitle(Component title) { this.title = title; titleTime = 100; }
    public void setSubtitle(Component subtitle) { this.subtitle = subtitle; }
    /**
     * Kept apart and never drawn here; the real Gui puts it in the action bar as a now-playing
     * message.
     */
    public void setNowPlaying(Component nowPlaying) { this.nowPlaying = nowPlaying; }
    public Component overlayMessage() { return overlayMessage; }
    public Component title() { return title; }
    public Component subtitle() { return subtitle; }
    /** One client tick: the action bar and title count down; a title's end clears its subtitle. */
    public void tick() {
        if (overlayMessageTime > 0) overlayMessageTime--;
        if (titleTime > 0 && --titleTime == 0) { title = null; subtitle = null; }
    }
    /** Draws the action bar above the hotbar and the title and subtitle centred, while they show. */
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font) {
        int centerX = graphics.guiWidth() / 2;
        if (overlayMessage != null && overlayMessageTime > 0) graphics.centeredText(font, overlayMessage, centerX, graphics.guiHeight() - 68, 0xFFFFFFFF);
        if (titleTime > 0) {
            if (title != null) graphics.centeredText(font, title, centerX, graphics.guiHeight() / 2 - 20, 0xFFFFFFFF);
            if (subtitle != null) graphics.centeredText(font, subtitle, centerX, graphics.guiHeight() / 2 + 5, 0xFFFFFFFF);
        }
    }
}
