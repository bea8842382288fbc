// Stand-in for Minecraft's PlayerTabOverlay: just what the mod and the host call, no game logic.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.PlayerTeam;

/** The tab list (player list) overlay. */
public class PlayerTabOverlay {
    /** The entry's tab display name, else its profile name decorated by its team. */
    public Component getNameForDisplay(PlayerInfo info) {
        if (info.getTabListDisplayName() != null) return info.getTabListDisplayName().copy();
        return PlayerTeam.formatNameForTeam(info.getTeam(), Component.literal(info.getProfile().name()));
    }
    /** Draws every listed entry's name, one per row. */
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, ClientPacketListener connection) {
        // Drawn in insertion order; Minecraft sorts the entries and caps them at 80.
        List<PlayerInfo> entries = new ArrayList<>(connection.getListedOnlinePlayers());
        for (int i = 0; i < entries.size(); i++) graphics.text(font, getNameForDisplay(entries.get(i)), graphics.guiWidth() / 2 - 60, 10 + i * 9, 0xFFFFFFFF, true);
    }
}
