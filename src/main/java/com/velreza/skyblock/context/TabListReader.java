package com.velreza.skyblock.context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.PlayerTeam;

/** Reads the real client player list (TAB) as plain text, in the order the tab list shows it. */
public final class TabListReader {
    /** The tab list shows at most this many entries. */
    private static final int MAX_ENTRIES = 80;

    /**
     * Tab-list order first (higher values on top), then team name, then profile name ignoring case,
     * as the vanilla tab list sorts its entries.
     */
    private static final Comparator<PlayerInfo> TAB_ORDER = Comparator
            .<PlayerInfo>comparingInt(info -> -info.getTabListOrder())
            .thenComparing(TabListReader::teamName)
            .thenComparing(TabListReader::profileName, String.CASE_INSENSITIVE_ORDER);

    /**
     * Returns one line per shown entry, at most 80: the entry's tab display name when it has one,
     * else its profile name with its team's prefix and suffix. Without a connection, or on any
     * failure while reading, the list is empty; it is never null and this never throws.
     */
    public List<String> read(Minecraft client) {
        if (client == null) return List.of();
        try {
            ClientPacketListener connection = client.getConnection();
            if (connection == null) return List.of();
            // The entries are copied because sort works in place; the copy leaves the connection's
            // own collection untouched.
            List<PlayerInfo> entries = new ArrayList<>(connection.getListedOnlinePlayers());
            entries.sort(TAB_ORDER);
            // Entries past the 80th in sort order are dropped.
            int count = Math.min(entries.size(), MAX_ENTRIES);
            List<String> lines = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                lines.add(text(entries.get(i)));
            }
            return List.copyOf(lines);
        } catch (Exception ignored) {
            // Any exception from the client objects ends in an empty list instead of reaching the
            // caller.
            return List.of();
        }
    }

    private static String text(PlayerInfo info) {
        Component display = info.getTabListDisplayName();
        if (display != null) return display.getString();
        return PlayerTeam.formatNameForTeam(info.getTeam(), Component.literal(profileName(info))).getString();
    }

    private static String teamName(PlayerInfo info) {
        PlayerTeam team = info.getTeam();
        // A null team or team name becomes "", so the comparator's natural string order never
        // meets null.
        return team == null || team.getName() == null ? "" : team.getName();
    }

    private static String profileName(PlayerInfo info) {
        String name = info.getProfile() == null ? null : info.getProfile().name();
        // The same goes for a missing profile or name, which CASE_INSENSITIVE_ORDER would
        // otherwise throw on.
        return name == null ? "" : name;
    }
}
