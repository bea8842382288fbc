package com.velreza.skyblock.parsing;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the last observed secret count per dungeon room.
 *
 * <p>When a room is observed again with an unchanged total, only the increase in found secrets since
 * the previous observation is reported, so revisits are not counted twice.</p>
 */
public final class DungeonRoomSecretCounter {
    private final Map<String, Counter> counters = new HashMap<>();

    public int observe(String roomId, int found, int total) {
        // Invalid or unnamed observations are ignored and leave the stored counter unchanged.
        if (roomId == null || roomId.isBlank() || found < 0 || total < 0 || found > total) return 0;
        // The new observation is stored even when it reports nothing, so a changed total becomes
        // the new baseline.
        Counter before = counters.put(roomId, new Counter(found, total));
        // A first sighting, a changed total or a count that did not rise yields zero; only a rise
        // on the same total is reported.
        if (before == null || before.total != total || found <= before.found) return 0;
        return found - before.found;
    }

    public int total(String roomId) {
        Counter counter = counters.get(roomId);
        return counter == null ? -1 : counter.total;
    }

    public int found(String roomId) {
        Counter counter = counters.get(roomId);
        return counter == null ? -1 : counter.found;
    }

    public void clear() {
        counters.clear();
    }

    private record Counter(int found, int total) {
    }
}
