/*
 * Immutable set of epoch-millisecond timestamps for run milestones, including splits kept only for
 * particular floors' boss fights; empty() sets all twelve to zero.
 */
package com.velreza.skyblock.context;

public record DungeonSplitSnapshot(
        long runStartedAtMillis,
        long bloodOpenedAtMillis,
        long bloodClearedAtMillis,
        long bossEnteredAtMillis,
        long f6TerracottasEndedAtMillis,
        long f6GiantsEndedAtMillis,
        long f7MaxorEndedAtMillis,
        long f7StormEndedAtMillis,
        long f7TerminalsEndedAtMillis,
        long f7GoldorEndedAtMillis,
        long m7NecronEndedAtMillis,
        long completedAtMillis
) {
    public static DungeonSplitSnapshot empty() {
        return new DungeonSplitSnapshot(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
    }
}
