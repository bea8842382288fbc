// Stand-in for Minecraft's ChatComponent: just what the mod and the host call, no game logic.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** The chat box: every line shown, server's and client's, in order. */
public class ChatComponent {
    /** A chat line and whether the client itself added it. */
    public record Line(Component message, boolean local) {}
    /**
     * Unlike Minecraft, which drops lines past 100, this list keeps every line.
     */
    private final List<Line> lines = java.util.Collections.synchronizedList(new ArrayList<>());
    public void addMessage(Component message) { lines.add(new Line(message, false)); }
    public void addClientSystemMessage(Component message) { lines.add(new Line(message, true)); }
    public List<Line> lines() { synchronized (lines) { return List.copyOf(lines); } }
    public void clearMessages() { lines.clear(); }
    /** Re-lays the lines out; nothing is cached here. */
    public void rescaleChat() {}
    /** Draws the last ten lines through the font, bottom line last. */
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font) {
        List<Line> shown = lines();
        int from = Math.max(0, shown.size() - 10);
        for (int i = from; i < shown.size(); i++) graphics.text(font, shown.get(i).message(), 2, graphics.guiHeight() - 40 - (shown.size() - i) * 9, 0xFFFFFFFF, true);
    }
}
