package com.velreza.skyblock.context;

/** Where the current numeric score came from. */
public enum DungeonScoreSource {
    /**
     * EXACT score as read; ESTIMATED is computed; UNKNOWN means no score.
     */
    EXACT,
    ESTIMATED,
    UNKNOWN
}
