/*
 * Turns the client's sidebar objective into a title plus text lines, ordered by score from highest
 * to lowest. Each line is the entry owner's name passed through its team's prefix and suffix
 * formatting, followed by the rendered score value when that is not blank. A missing level, a
 * missing sidebar objective or any exception while reading gives Snapshot.EMPTY.
 */
package com.velreza.skyblock.context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.StyledFormat;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/** Reads the real client scoreboard sidebar, preserving objective title and team-decorated lines. */
public final class SidebarReader {
    public Snapshot read(Minecraft client) {
        if (client.level == null) return Snapshot.EMPTY;
        try {
            Scoreboard scoreboard = client.level.getScoreboard();
            Objective objective = scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR);
            if (objective == null) return Snapshot.EMPTY;
            String title = objective.getDisplayName().getString();
            List<PlayerScoreEntry> scores = new ArrayList<>(scoreboard.listPlayerScores(objective));
            // Hidden entries are dropped, then entries are sorted by value with the highest first,
            // so scores 3, 7 and 5 give lines in the order 7, 5, 3.
            scores.removeIf(PlayerScoreEntry::isHidden);
            scores.sort(Comparator.comparingInt(PlayerScoreEntry::value).reversed());
            List<String> lines = new ArrayList<>(scores.size());
            for (PlayerScoreEntry entry : scores) {
                String owner = entry.owner();
                Component base = entry.ownerName();
                // Falls back to the raw owner string when the display name is missing or blank.
                if (base == null || base.getString().isBlank()) base = Component.literal(owner);
                PlayerTeam team = scoreboard.getPlayersTeam(owner);
                String decorated = PlayerTeam.formatNameForTeam(team, base).getString();
                String line = decorated.isBlank() ? owner : decorated;
                String formattedValue = entry
                        .formatValue(objective.numberFormatOrDefault(StyledFormat.SIDEBAR_DEFAULT))
                        .getString();
                // The value is added after a space only when the number format renders some text;
                // otherwise the line is just the name.
                if (!formattedValue.isBlank()) line = line + " " + formattedValue;
                lines.add(line);
            }
            return new Snapshot(title, List.copyOf(lines));
        } catch (Exception ignored) {
            return Snapshot.EMPTY;
        }
    }

    public record Snapshot(String title, List<String> lines) {
        public static final Snapshot EMPTY = new Snapshot("", List.of());
    }
}
