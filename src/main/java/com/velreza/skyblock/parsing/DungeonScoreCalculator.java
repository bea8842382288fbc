/*
 * Computes a live dungeon score as the sum of skill, exploration, speed and a capped bonus, where
 * skill and room exploration both come from a projected room-completion ratio. The three public
 * calculate overloads all end in the fullest one, which validates input and then draws on
 * projectRooms, secretRequirement and timeLimitSeconds. Invalid input yields -1. No state is kept,
 * so calls need no ordering.
 */
package com.velreza.skyblock.parsing;

import com.velreza.skyblock.context.DungeonFloor;

public final class DungeonScoreCalculator {
    private DungeonScoreCalculator() {
    }

    /**
     * A cleared percentage of 0 gives -1 here, because it becomes the completed-room count, which
     * must be positive.
     */
    public static int calculate(
            DungeonFloor floor,
            int deaths,
            int puzzlePenalties,
            int clearedPercent,
            double secretsPercent,
            int crypts,
            boolean mimicKilled,
            long elapsedSeconds,
            boolean paulEzpz
    ) {
        // Without a room count the cleared percentage stands in for it, as rooms out of 100 with
        // none projected ahead, so the room ratio is the percentage itself.
        return calculate(floor, deaths, puzzlePenalties, clearedPercent, 100, clearedPercent, secretsPercent,
                crypts, mimicKilled, false, false, elapsedSeconds, paulEzpz, false, true);
    }

    public static int calculate(
            DungeonFloor floor,
            int deaths,
            int puzzlePenalties,
            int completedRooms,
            int clearedPercent,
            double secretsPercent,
            int crypts,
            boolean mimicKilled,
            boolean princeKilled,
            boolean batKilled,
            long elapsedSeconds,
            boolean paulEzpz,
            boolean bloodCleared,
            boolean bossStarted
    ) {
        // The -1 hint makes projectRooms derive the total from the percentage; for example, 12
        // rooms at 40% give a total of 30.
        return calculate(floor, deaths, puzzlePenalties, completedRooms, -1, clearedPercent, secretsPercent,
                crypts, mimicKilled, princeKilled, batKilled, elapsedSeconds, paulEzpz, bloodCleared, bossStarted);
    }

    /**
     * Calculates the module's live SkyBlock dungeon score estimate.
     *
     * <p>Room completion starts at the completed-room count already visible to the player and adds the
     * rooms still expected before the boss: one or two outside Entrance, depending on whether blood is
     * cleared, and none once the boss has started.</p>
     */
    public static int calculate(
            DungeonFloor floor,
            int deaths,
            int puzzlePenalties,
            int completedRooms,
            int totalRoomsHint,
            int clearedPercent,
            double secretsPercent,
            int crypts,
            boolean mimicKilled,
            boolean princeKilled,
            boolean batKilled,
            long elapsedSeconds,
            boolean paulEzpz,
            boolean bloodCleared,
            boolean bossStarted
    ) {
        // Deaths are not checked because negatives are floored to zero below; a cleared percentage
        // of 0 passes but yields a room ratio of 0.
        if (floor == null || floor == DungeonFloor.UNKNOWN || clearedPercent < 0 || secretsPercent < 0.0
                || elapsedSeconds < 0L || puzzlePenalties < 0 || completedRooms <= 0 || crypts < 0) return -1;

        RoomProjection rooms = projectRooms(floor, completedRooms, totalRoomsHint, clearedPercent, bloodCleared, bossStarted);
        int deathPenalty = Math.max(0, deaths) * 2;
        int puzzlePenalty = Math.max(0, puzzlePenalties) * 10;
        // Skill ranges from 20 to 100: for a ratio of 14/30, floor(80 × 0.4667) = 37, minus 10 per
        // puzzle penalty and 2 per death, clamped to 0..80, plus 20.
        int skill = 20 + clamp((int) Math.floor(80.0 * rooms.ratio()) - puzzlePenalty - deathPenalty, 0, 80);

        int roomExplore = clamp((int) Math.floor(60.0 * rooms.ratio()), 0, 60);
        double requiredSecrets = secretRequirement(floor);
        // Secrets are capped at the floor's requirement, so on a floor needing 50%, a 25% rate
        // gives floor(40 × 25 / 50) = 20, and any rate of 50% or more gives 40.
        int secretExplore = requiredSecrets <= 0.0 ? 0
                : clamp((int) Math.floor(40.0 * Math.min(requiredSecrets, secretsPercent) / requiredSecrets), 0, 40);
        int explore = roomExplore + secretExplore;

        int speed = speedScore(floor, elapsedSeconds);
        int bonus = clamp(Math.max(0, crypts), 0, 5);
        // Only floors numbered 6 or 7 grant the 2-point mimic bonus, and 100% secrets counts as a
        // kill there; crypts add at most 5.
        boolean mimicFloor = floor.number() == 6 || floor.number() == 7;
        if (mimicFloor && (mimicKilled || secretsPercent >= 100.0)) bonus += 2;
        if (princeKilled) bonus++;
        if (batKilled) bonus++;
        if (paulEzpz) bonus += 10;

        int score = skill + explore + speed + bonus;
        // Entrance rounds each part at 70% separately, so a 5-point bonus becomes 4 (3.5 rounded
        // up) and is not folded into one rounded total.
        if (floor == DungeonFloor.E) {
            score = Math.round(skill * 0.7f)
                    + Math.round(explore * 0.7f)
                    + Math.round(speed * 0.7f)
                    + Math.round(bonus * 0.7f);
        }
        return Math.max(0, score);
    }

    /**
     * Unlike calculate, this uses the raw cleared percentage with no room projection, and each
     * ratio is clamped to 0..1 before flooring.
     */
    static int exploreScore(DungeonFloor floor, int clearedPercent, double secretsPercent) {
        double requiredSecrets = secretRequirement(floor);
        int room = (int) Math.floor(60.0 * clamp(clearedPercent / 100.0, 0.0, 1.0));
        int secrets = requiredSecrets <= 0.0 ? 0
                : (int) Math.floor(40.0 * clamp(secretsPercent / requiredSecrets, 0.0, 1.0));
        return room + secrets;
    }

    /**
     * Master floors always need 100%, as do normal floors outside 1 to 7; a null floor is not
     * handled here, so calculate checks it first.
     */
    static double secretRequirement(DungeonFloor floor) {
        if (floor == DungeonFloor.E) return 30.0;
        if (floor.master()) return 100.0;
        return switch (floor.number()) {
            case 1 -> 30.0;
            case 2 -> 40.0;
            case 3 -> 50.0;
            case 4 -> 60.0;
            case 5 -> 70.0;
            case 6 -> 85.0;
            case 7 -> 100.0;
            default -> 100.0;
        };
    }

    /**
     * The score stays at 100 under the limit, then drops piecewise by how far past it the run is
     * in percent: 660 s on a 600 s limit is 10% over, giving 100 − 10/2 = 95, and 720 s is 20%
     * over, giving 90.
     */
    static int speedScore(DungeonFloor floor, long elapsedSeconds) {
        int limit = timeLimitSeconds(floor);
        if (limit <= 0 || elapsedSeconds < 0L) return 0;
        if (elapsedSeconds < limit) return 100;
        double past = ((double) (elapsedSeconds - limit) / limit) * 100.0;
        if (past < 20.0) return 100 - (int) past / 2;
        if (past < 40.0) return 100 - (int) (10.0 + (past - 20.0) / 4.0);
        if (past < 50.0) return 100 - (int) (15.0 + (past - 40.0) / 5.0);
        if (past < 60.0) return 100 - (int) (17.0 + (past - 50.0) / 6.0);
        // Beyond 60% over, one point is lost per further 7% after a truncated base of 56/3, so
        // exactly 60% gives 82; the clamp stops the score below 0.
        return clamp(100 - (int) (56.0 / 3.0 + (past - 60.0) / 7.0), 0, 100);
    }

    /**
     * Null, unknown or unlisted floors give 0, which speedScore turns into a speed score of 0.
     */
    static int timeLimitSeconds(DungeonFloor floor) {
        if (floor == null || floor == DungeonFloor.UNKNOWN) return 0;
        if (floor == DungeonFloor.E) return 20 * 60;
        if (floor.master()) {
            if (floor.number() <= 5) return 8 * 60;
            if (floor.number() == 6) return 10 * 60;
            return 14 * 60;
        }
        return switch (floor.number()) {
            case 1, 2, 3, 5 -> 10 * 60;
            case 4, 6 -> 12 * 60;
            case 7 -> 14 * 60;
            default -> 0;
        };
    }

    static RoomProjection projectRooms(DungeonFloor floor, int completedRooms, int clearedPercent,
            boolean bloodCleared, boolean bossStarted) {
        return projectRooms(floor, completedRooms, -1, clearedPercent, bloodCleared, bossStarted);
    }

    static RoomProjection projectRooms(DungeonFloor floor, int completedRooms, int totalRoomsHint, int clearedPercent,
            boolean bloodCleared, boolean bossStarted) {
        double clearRatio = clamp(clearedPercent / 100.0, 0.0, 1.0);
        if (completedRooms <= 0 || clearedPercent <= 0) return new RoomProjection(-1, -1, clearRatio);

        // The 0.0001 floor keeps the division finite, and the outer max stops rounding from giving
        // fewer rooms than are already completed.
        int naiveTotalRooms = Math.max(completedRooms, (int) Math.round(completedRooms / Math.max(0.0001, clearRatio)));
        // A hint below the completed count, including the -1 sentinel, is ignored in favour of the
        // naive total.
        int totalRooms = totalRoomsHint >= completedRooms ? totalRoomsHint : naiveTotalRooms;
        int extraRooms;
        if (floor == DungeonFloor.E) extraRooms = bloodCleared ? 0 : 1;
        else extraRooms = bossStarted ? 0 : (bloodCleared ? 1 : 2);
        // The projection never exceeds the total, so with 29 of 30 rooms done and 2 expected, it
        // is 30.
        int projectedCompleted = Math.min(totalRooms, completedRooms + extraRooms);
        double ratio = clamp(projectedCompleted / (double) Math.max(1, totalRooms), 0.0, 1.0);
        return new RoomProjection(totalRooms, projectedCompleted, ratio);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    record RoomProjection(int totalRooms, int projectedCompletedRooms, double ratio) {
    }
}
