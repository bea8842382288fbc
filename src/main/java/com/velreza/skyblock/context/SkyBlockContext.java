/*
 * Holds one snapshot of Hypixel, SkyBlock and dungeon state: flags, floor and phase, score and
 * room statistics, split timestamps, mayor details and the raw sidebar and tab lines it was parsed
 * from.
 */
package com.velreza.skyblock.context;

import java.util.List;

/** Immutable context derived from client-side state. */
public record SkyBlockContext(
        boolean hypixel,
        boolean skyBlock,
        boolean dungeon,
        DungeonFloor floor,
        DungeonPhase phase,
        int score,
        DungeonScoreSource scoreSource,
        int deaths,
        String secrets,
        int clearedPercent,
        double secretsPercent,
        int crypts,
        int completedRooms,
        int failedPuzzles,
        boolean mimicKilled,
        boolean princeKilled,
        boolean batKilled,
        int personalSecrets,
        long elapsedSeconds,
        long runStartedAtMillis,
        long bloodOpenedAtMillis,
        long bloodClearedAtMillis,
        long bossStartedAtMillis,
        long completedAtMillis,
        String mayor,
        boolean paulEzpz,
        List<String> sidebarLines,
        List<String> tabLines
) {
    /**
     * Uses -1 to mark unknown numeric statistics, 0 for timestamps and personal secrets, UNKNOWN
     * for enums, and empty strings and lists.
     */
    public static SkyBlockContext empty() {
        return new SkyBlockContext(false, false, false, DungeonFloor.UNKNOWN, DungeonPhase.UNKNOWN,
                -1, DungeonScoreSource.UNKNOWN, -1, "", -1, -1D, -1, -1, -1, false, false, false, 0, -1L,
                0L, 0L, 0L, 0L, 0L, "", false, List.of(), List.of());
    }

    /**
     * Read from the floor, so UNKNOWN and E count as normal mode.
     */
    public boolean masterMode() {
        return floor.master();
    }
}
