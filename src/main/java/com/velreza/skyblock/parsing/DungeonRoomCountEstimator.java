package com.velreza.skyblock.parsing;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Estimates the total dungeon room count from completed rooms and the displayed cleared percentage.
 *
 * <p>Candidate totals compatible with both observed completed rooms and the displayed cleared percentage
 * are intersected across recent observations. The candidate nearest to the naive total becomes the
 * estimate; a single contradicting observation keeps the last estimate, and only a repeated contradiction
 * replaces the candidates.</p>
 */
public final class DungeonRoomCountEstimator {
    /**
     * Upper bound of the candidate search, raised to the completed count when more rooms than this
     * are already done.
     */
    private static final int MAX_REASONABLE_ROOMS = 64;

    private Set<Integer> candidates = Set.of();
    private int estimate = -1;
    private int incompatibleStreak;

    public int update(int completedRooms, int clearedPercent) {
        // Rejects input that gives no usable evidence, including a zero percentage that would
        // divide by zero below.
        if (completedRooms <= 0 || clearedPercent <= 0 || clearedPercent > 100) return estimate;
        Set<Integer> compatible = compatibleTotals(completedRooms, clearedPercent);
        // No total can produce this percentage, so the reading is ignored rather than counted as a
        // contradiction.
        if (compatible.isEmpty()) return estimate;

        if (candidates.isEmpty()) {
            candidates = compatible;
            incompatibleStreak = 0;
        } else {
            Set<Integer> intersection = new LinkedHashSet<>(candidates);
            intersection.retainAll(compatible);
            if (!intersection.isEmpty()) {
                candidates = intersection;
                incompatibleStreak = 0;
            } else if (++incompatibleStreak >= 2) {
                // Recovery is allowed after repeated contradiction. New evidence is valid immediately after a reset.
                candidates = compatible;
                incompatibleStreak = 0;
            } else {
                // A first contradiction keeps both the candidate set and the estimate untouched.
                return estimate;
            }
        }

        // An estimate still inside the candidate set is kept so the reported total does not jump
        // between readings.
        if (estimate > 0 && candidates.contains(estimate)) return estimate;
        // Example: 6 completed at 25% gives 24; nearest picks among candidates around that value.
        int naive = (int) Math.round(completedRooms / (clearedPercent / 100.0));
        estimate = nearest(candidates, naive);
        return estimate;
    }

    public int estimate() {
        return estimate;
    }

    public int candidateCount() {
        return candidates.size();
    }

    public void reset() {
        candidates = Set.of();
        estimate = -1;
        incompatibleStreak = 0;
    }

    /**
     * Example: 3 rooms at 13% matches totals 23 and 24, since 300/23 rounds to 13 and 300/24 is
     * 12.5, which rounds up to 13.
     */
    static Set<Integer> compatibleTotals(int completedRooms, int clearedPercent) {
        Set<Integer> compatible = new LinkedHashSet<>();
        int upper = Math.max(MAX_REASONABLE_ROOMS, completedRooms);
        for (int total = completedRooms; total <= upper; total++) {
            int displayed = (int) Math.round((100.0 * completedRooms) / total);
            if (displayed == clearedPercent) compatible.add(total);
        }
        return compatible;
    }

    private static int nearest(Set<Integer> values, int target) {
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int value : values) {
            int distance = Math.abs(value - target);
            // On equal distance the larger total wins; -1 is returned only for an empty set.
            if (distance < bestDistance || (distance == bestDistance && value > best)) {
                best = value;
                bestDistance = distance;
            }
        }
        return best;
    }
}
