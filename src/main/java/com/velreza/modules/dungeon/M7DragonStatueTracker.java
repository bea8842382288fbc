package com.velreza.modules.dungeon;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Watches the five dragon statue sentinel blocks and records when each one turns to air.
 *
 * A statue that was observed present and then air is "destroyed"; one never observed present
 * (e.g. already air when first sampled) is ignored, since there is no destruction moment to record.
 */
final class M7DragonStatueTracker {

    /** The five statues, keyed by dragon colour, with their sentinel block positions. */
    enum DragonColor {
        ORANGE("Orange", new BlockPos(80, 23, 56)),
        RED("Red", new BlockPos(32, 22, 59)),
        GREEN("Green", new BlockPos(32, 23, 94)),
        BLUE("Blue", new BlockPos(79, 23, 94)),
        PURPLE("Purple", new BlockPos(56, 22, 120));

        private final String label;
        private final BlockPos sentinel;

        DragonColor(String label, BlockPos sentinel) {
            this.label = label;
            this.sentinel = sentinel;
        }

        String label() {
            return label;
        }

        BlockPos sentinel() {
            return sentinel;
        }
    }

    /**
     * Both maps hold an entry for every colour after reset(), so get() in tick never returns null.
     */
    private final Map<DragonColor, Boolean> seenPresent = new EnumMap<>(DragonColor.class);
    private final Map<DragonColor, Long> destroyedAt = new EnumMap<>(DragonColor.class);
    private long phaseStartedAt;

    M7DragonStatueTracker() {
        reset();
    }

    /**
     * Sample every sentinel against the current level. A new phase start time resets the state;
     * a missing phase clock clears it.
     */
    void tick(Minecraft client, long phaseStartedAt) {
        // A missing client or level keeps the current state. Only a phase time of zero or less
        // clears it.
        if (phaseStartedAt <= 0L || client == null || client.level == null) {
            if (phaseStartedAt <= 0L) reset();
            return;
        }
        // A different phase start time means a new phase, so earlier statue observations are
        // dropped.
        if (this.phaseStartedAt != phaseStartedAt) {
            reset();
            this.phaseStartedAt = phaseStartedAt;
        }
        long now = System.currentTimeMillis();
        for (DragonColor color : DragonColor.values()) {
            // A statue's first destruction time is kept, so later air samples never move it.
            if (destroyedAt.get(color) > 0L) continue;
            final boolean air;
            try {
                air = client.level.getBlockState(color.sentinel()).isAir();
            } catch (RuntimeException ignored) {
                continue; // skip sentinels whose block state can't be read
            }
            if (!air) {
                seenPresent.put(color, true);
            } else if (seenPresent.get(color)) {
                destroyedAt.put(color, now);
            }
        }
    }

    /** Epoch-ms the statue was destroyed, or 0 if it never was. */
    long destroyedAt(DragonColor color) {
        return destroyedAt.getOrDefault(color, 0L);
    }

    int completedCount() {
        int count = 0;
        // Counts the statues destroyed so far in this phase, from 0 to 5.
        for (long time : destroyedAt.values()) if (time > 0L) count++;
        return count;
    }

    void reset() {
        phaseStartedAt = 0L;
        seenPresent.clear();
        destroyedAt.clear();
        for (DragonColor color : DragonColor.values()) {
            seenPresent.put(color, false);
            destroyedAt.put(color, 0L);
        }
    }
}
