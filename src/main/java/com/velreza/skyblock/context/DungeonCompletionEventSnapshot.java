/*
 * Immutable record of one finished dungeon run; the constructor turns a null floor, score source
 * or secrets text into UNKNOWN or an empty string, so readers need no null checks.
 */
package com.velreza.skyblock.context;

public record DungeonCompletionEventSnapshot(
        long sequence,
        long runToken,
        DungeonFloor floor,
        int score,
        DungeonScoreSource scoreSource,
        int deaths,
        String secrets,
        int completedRooms,
        int personalSecrets,
        long startedAtMillis,
        long completedAtMillis
) {
    public DungeonCompletionEventSnapshot {
        floor = floor == null ? DungeonFloor.UNKNOWN : floor;
        scoreSource = scoreSource == null ? DungeonScoreSource.UNKNOWN : scoreSource;
        secrets = secrets == null ? "" : secrets;
    }

    /**
     * Zero sequence, run token and completion time make available() false; -1 marks the score and
     * room count as unknown.
     */
    public static DungeonCompletionEventSnapshot none() {
        return new DungeonCompletionEventSnapshot(
                0L, 0L, DungeonFloor.UNKNOWN, -1, DungeonScoreSource.UNKNOWN, 0, "", -1, 0, 0L, 0L
        );
    }

    /**
     * Needs all three of sequence, run token and completion time to be positive.
     */
    public boolean available() {
        return sequence > 0L && runToken > 0L && completedAtMillis > 0L;
    }
}
