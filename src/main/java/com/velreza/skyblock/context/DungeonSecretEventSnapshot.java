/*
 * Immutable record of a room-secret event; none() uses -1 for the found and total counts and zero
 * for time and sequence.
 */
package com.velreza.skyblock.context;

public record DungeonSecretEventSnapshot(
        int roomFound,
        int roomTotal,
        boolean likelyLocal,
        long atMillis,
        long sequence
) {
    public static DungeonSecretEventSnapshot none() {
        return new DungeonSecretEventSnapshot(-1, -1, false, 0L, 0L);
    }
}
