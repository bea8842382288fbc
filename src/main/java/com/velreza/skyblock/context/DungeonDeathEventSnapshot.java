/*
 * Immutable record of the latest dungeon death; none() gives an empty name, zero counts and
 * sequence zero.
 */
package com.velreza.skyblock.context;

public record DungeonDeathEventSnapshot(
        String playerName,
        int playerDeaths,
        int partyDeaths,
        long sequence
) {
    public static DungeonDeathEventSnapshot none() {
        return new DungeonDeathEventSnapshot("", 0, 0, 0L);
    }
}
