/*
 * Reads dungeon and island state from scoreboard sidebar lines and tab-list lines. Both lists are
 * reduced to plain text without blank lines and joined with " | ", so the regex finders can scan
 * one string. The sidebar alone decides whether the player is outside a dungeon and whether a
 * floor is believed. Floor, phase, score, deaths, secrets, crypts, rooms, puzzle penalties, mimic
 * state and elapsed time are each found separately, mostly with -1 or UNKNOWN meaning not seen,
 * and packed into one SkyBlockContext.
 */
package com.velreza.skyblock.parsing;

import com.velreza.skyblock.context.DungeonFloor;
import com.velreza.skyblock.context.DungeonPhase;
import com.velreza.skyblock.context.DungeonScoreSource;
import com.velreza.skyblock.context.SkyBlockContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DungeonContextParser {
    /**
     * A floor token such as {@code F3} for the Catacombs or {@code M7} for Master Mode, limited to
     * floors 1 to 7.
     */
    private static final Pattern CATACOMBS_FLOOR_TOKEN = Pattern.compile("(?i)\\b([fm])\\s*([1-7])\\b");
    /**
     * Read only when the Cleared line carries no score of its own.
     */
    private static final Pattern SCORE = Pattern.compile("(?i)\\bscore\\s*:?\\s*([0-9]{1,4})\\b");
    /**
     * Matches Cleared: 85% with an optional score after it, either in parentheses as in Cleared:
     * 85% (270), which fills group 2, or bare as in Cleared: 85% 270, which fills group 3.
     */
    private static final Pattern CLEARED = Pattern.compile("(?i)\\bcleared\\s*:?\\s*([0-9]{1,3})\\s*%(?:\\s*(?:\\(([0-9]{1,4})\\)|([0-9]{2,4})\\b))?");
    /**
     * The parentheses are optional, so both Deaths: 2 and Deaths: (2) give 2.
     */
    private static final Pattern DEATHS = Pattern.compile("(?i)\\bdeaths?\\s*:?\\s*\\(?([0-9]{1,3})\\)?");
    /**
     * Accepts decimals such as Secrets Found: 42.5%; findDecimal strips commas before matching.
     */
    private static final Pattern SECRETS_PERCENT = Pattern.compile("(?i)\\bsecrets?(?:\\s+found)?\\s*:?\\s*([0-9]+(?:\\.[0-9]+)?)\\s*%");
    /**
     * Used only when no percent form matched; it captures up to twelve characters of digits,
     * commas and dots, such as 1,234.
     */
    private static final Pattern SECRETS_VALUE = Pattern.compile("(?i)\\bsecrets?(?:\\s+found)?\\s*:?\\s*([0-9][0-9,.]{0,11})\\b");
    private static final Pattern CRYPTS = Pattern.compile("(?i)\\bcrypts?\\s*:?\\s*([0-9]{1,3})\\b");
    private static final Pattern COMPLETED_ROOMS = Pattern.compile("(?i)\\bcompleted\\s+rooms?\\s*:?\\s*([0-9]{1,3})\\b");
    private static final Pattern PUZZLE_COUNT = Pattern.compile("(?i)\\bpuzzles?\\s*:?\\s*\\(?([0-9]{1,2})\\)?");
    /**
     * Must match a whole row of the form name: [ glyph ] and captures the glyph for
     * findPuzzlePenaltyCount to classify.
     */
    private static final Pattern PUZZLE_STATE = Pattern.compile(".*?:\\s*\\[\\s*([✖✦✔✓])\\s*].*");
    // Time elapsed written as 1h 2m 3s, or as a clock h:mm:ss or mm:ss.
    private static final Pattern ELAPSED_WORDS = Pattern.compile("(?i)\\btime\\s+elapsed\\s*:?\\s*(?:(\\d{1,2})h\\s*)?(?:(\\d{1,3})m\\s*)?(\\d{1,2})s\\b");
    /**
     * Clock fallback: 1:02:03 fills hours 1, minutes 2 and seconds 3, while 12:34 leaves the hour
     * group empty.
     */
    private static final Pattern ELAPSED_CLOCK = Pattern.compile("(?i)\\btime\\s+elapsed\\s*:?\\s*(?:(\\d{1,2}):)?(\\d{1,2}):(\\d{2})\\b");

    public SkyBlockContext parse(boolean hypixel, List<String> lines) {
        // Treats every line as sidebar, with an empty tab list.
        return parse(hypixel, lines, List.of());
    }

    public SkyBlockContext parse(boolean hypixel, List<String> sidebarLines, List<String> tabLines) {
        List<String> sidebar = clean(sidebarLines);
        List<String> tab = clean(tabLines);
        List<String> cleaned = new ArrayList<>(sidebar.size() + tab.size());
        cleaned.addAll(sidebar);
        cleaned.addAll(tab);
        // The separator keeps words from neighbouring lines apart, so patterns with word
        // boundaries cannot join the end of one line to the start of the next.
        String joined = String.join(" | ", cleaned);
        String key = HypixelTextParser.key(joined);
        String sidebarJoined = String.join(" | ", sidebar);
        String sidebarKey = HypixelTextParser.key(sidebarJoined);

        // Floors are read from the sidebar and the tab list separately; the sidebar location decides
        // whether the player is outside a dungeon.
        DungeonFloor sidebarFloor = findFloor(sidebar);
        DungeonFloor tabFloor = findFloor(tab);
        boolean sidebarDungeonHub = containsDungeonHubLocation(sidebar);
        boolean sidebarOutsideDungeon = containsNonDungeonLocation(sidebar);
        boolean sidebarRunFloor = sidebarFloor != DungeonFloor.UNKNOWN;
        boolean tabRunFloor = tabFloor != DungeonFloor.UNKNOWN;
        // The Dungeon Hub or any sidebar location outside the Catacombs rules out a dungeon.
        boolean hardOutsideDungeon = sidebarDungeonHub || sidebarOutsideDungeon;
        /*
         * A sidebar Catacombs floor is trusted alone. A tab floor only counts when the sidebar also shows
         * live-run progress (Time Elapsed, Secrets, Completed Rooms, Crypts, Puzzles, Cleared, Dungeon
         * Cleared, Extra Stats) or a dungeon boss.
         */
        DungeonFloor floor = hardOutsideDungeon ? DungeonFloor.UNKNOWN : sidebarRunFloor ? sidebarFloor : tabFloor;
        int clearedPercent = findClearedPercent(joined);
        int sidebarClearedPercent = findClearedPercent(sidebarJoined);
        // The Cleared percent is checked on the sidebar text alone, so a tab-list Cleared line
        // cannot by itself mark a run as live.
        boolean sidebarLiveProgressTelemetry = sidebarClearedPercent >= 0
                || sidebarKey.contains("time elapsed:")
                || sidebarKey.contains("secrets found")
                || sidebarKey.contains("completed rooms:")
                || sidebarKey.contains("crypts:")
                || sidebarKey.contains("puzzles:")
                || sidebarKey.contains("dungeon cleared")
                || sidebarKey.contains("extra stats");
        // Boss names are looked for in the sidebar only; a match counts as being in a run even
        // when no floor is shown.
        boolean sidebarBossTelemetry = containsAny(sidebarKey, "maxor", "the watcher", "storm", "goldor", "necron", "livid", "sadan", "thorn", "professor", "bonzo", "scarf");
        // For example, with no sidebar floor, a tab line naming the Catacombs with F3, and Time
        // Elapsed: 3m in the sidebar, F3 is kept; without that sidebar line the floor is cleared
        // on the next line.
        boolean explicitRunFloor = !hardOutsideDungeon && (sidebarRunFloor || tabRunFloor && (sidebarLiveProgressTelemetry || sidebarBossTelemetry));
        if (!explicitRunFloor) floor = DungeonFloor.UNKNOWN;
        // When the sidebar shows live progress or a boss but no floor was accepted, a floor token
        // from any line is tried, and a floor found there then counts as explicit.
        if (floor == DungeonFloor.UNKNOWN && !hardOutsideDungeon && (sidebarLiveProgressTelemetry || sidebarBossTelemetry)) {
            floor = findLiveFloorFallback(cleaned);
            explicitRunFloor = floor != DungeonFloor.UNKNOWN;
        }
        boolean dungeonSignals = !hardOutsideDungeon && (explicitRunFloor || sidebarLiveProgressTelemetry || sidebarBossTelemetry);
        // SkyBlock needs the caller's flag plus an island marker anywhere in the combined text or
        // the dungeon signals, while dungeon needs the flag plus the dungeon signals alone.
        boolean skyBlock = hypixel && (key.contains("skyblock") || key.contains("purse:") || key.contains("bits:") || key.contains("museum") || key.contains("catacombs") || key.contains("dungeon hub") || key.contains("master mode") || dungeonSignals);
        boolean dungeon = hypixel && dungeonSignals;
        // The phase reads the combined key, so tab lines can set it as well, but only once dungeon
        // is true.
        DungeonPhase phase = dungeon ? findPhase(key) : DungeonPhase.UNKNOWN;
        // A score inside the Cleared line wins over a separate Score: line; outside a dungeon
        // neither is read and the score stays -1.
        int score = hardOutsideDungeon ? -1 : findClearedScore(joined);
        if (score < 0 && !hardOutsideDungeon) {
            score = findNumber(SCORE, joined, -1);
        }

        // Deaths, secrets, crypts and rooms are read from the combined text whether or not a
        // dungeon was detected.
        int deaths = findNumber(DEATHS, joined, -1);
        double secretsFoundPercent = findDecimal(SECRETS_PERCENT, joined, -1);
        String secrets = findSecrets(joined, secretsFoundPercent);
        int crypts = findNumber(CRYPTS, joined, -1);
        int completedRooms = findNumber(COMPLETED_ROOMS, joined, -1);
        // Puzzle rows are read from the tab list when there is one, otherwise from all lines.
        int puzzleFailures = findPuzzlePenaltyCount(tab.isEmpty() ? cleaned : tab);
        // A mimic line must also show a check mark, yes or true; a line that only names the mimic
        // does not count.
        boolean mimicKilled = containsCompletedSignal(cleaned, "mimic dead") || containsCompletedSignal(cleaned, "mimic killed");
        long elapsedSeconds = findElapsedSeconds(joined);
        // The score source is EXACT only when some score was parsed.
        return new SkyBlockContext(hypixel, skyBlock, dungeon, floor, phase, score, score >= 0 ? DungeonScoreSource.EXACT : DungeonScoreSource.UNKNOWN, deaths, secrets, clearedPercent, secretsFoundPercent, crypts, completedRooms, puzzleFailures, mimicKilled, false, false, 0, elapsedSeconds, 0L, 0L, 0L, 0L, 0L, "", false, sidebar, tab);
    }

    private List<String> clean(List<String> lines) {
        if (lines == null) return List.of();
        // Lines are made plain before the blank test, so a line that holds only formatting codes
        // is dropped too.
        return lines.stream().map(HypixelTextParser::plain).filter(line -> !line.isBlank()).toList();
    }

    /**
     * Returns the floor of the first qualifying line and reads only the first floor token on that
     * line.
     */
    private DungeonFloor findFloor(List<String> lines) {
        for (String line : lines) {
            String key = HypixelTextParser.key(line);
            // Never infer the current run from the Dungeon Hub; only Catacombs lines carry a floor.
            if (key.contains("dungeon hub") || !key.contains("catacombs")) {
                continue;
            }
            // Entrance wins before any floor token on the same line is considered.
            if (key.contains("entrance")) {
                return DungeonFloor.E;
            }
            Matcher contextual = CATACOMBS_FLOOR_TOKEN.matcher(key);
            DungeonFloor floor = floorFromMatcher(contextual);
            if (floor != DungeonFloor.UNKNOWN) {
                return floor;
            }
        }
        return DungeonFloor.UNKNOWN;
    }

    private DungeonFloor findLiveFloorFallback(List<String> cleaned) {
        // First require the dungeon location/objective text to corroborate the floor. If that fails, a
        // singular active floor token is still better than missing the whole run; ambiguity remains unknown.
        DungeonFloor contextual = uniqueFloorToken(cleaned, true);
        if (contextual != DungeonFloor.UNKNOWN) return contextual;
        return uniqueFloorToken(cleaned, false);
    }

    /**
     * Collects floor tokens from every line and returns one only if they all agree: lines showing
     * F3 and M3 give UNKNOWN, while two F3 lines give F3. With requireDungeonContext set, a line
     * must also mention catacombs, dungeon, floor or master mode to be counted.
     */
    private DungeonFloor uniqueFloorToken(List<String> cleaned, boolean requireDungeonContext) {
        DungeonFloor found = DungeonFloor.UNKNOWN;
        for (String line : cleaned) {
            String key = HypixelTextParser.key(line);
            if (key.contains("dungeon hub") || requireDungeonContext && !containsAny(key, "catacombs", "dungeon", "floor", "master mode")) {
                continue;
            }
            // The Entrance counts as its own floor.
            if (key.contains("catacombs") && key.contains("entrance")) {
                if (found != DungeonFloor.UNKNOWN && found != DungeonFloor.E) return DungeonFloor.UNKNOWN;
                found = DungeonFloor.E;
                continue;
            }
            Matcher matcher = CATACOMBS_FLOOR_TOKEN.matcher(key);
            while (matcher.find()) {
                DungeonFloor candidate = floorFromGroups(matcher.group(1), matcher.group(2));
                // A token that names no floor is skipped rather than treated as a conflict.
                if (candidate == DungeonFloor.UNKNOWN) continue;
                if (found != DungeonFloor.UNKNOWN && found != candidate) return DungeonFloor.UNKNOWN;
                found = candidate;
            }
        }
        return found;
    }

    /**
     * Lines carrying either location glyph count as location lines, and any such line without
     * catacombs means the player is elsewhere; each line is made plain again before the check.
     */
    private boolean containsNonDungeonLocation(List<String> sidebarLines) {
        for (String line : sidebarLines) {
            String plain = HypixelTextParser.plain(line);
            String key = HypixelTextParser.key(plain);
            boolean isSidebarLocationLine = plain.contains("⏣") || plain.contains("Ф");
            if (isSidebarLocationLine && !key.contains("catacombs")) return true;
        }
        return false;
    }

    private boolean containsDungeonHubLocation(List<String> sidebarLines) {
        // Accept only an exact sidebar location payload. Ordinary chat/quest phrases such as
        // "Visit Dungeon Hub" can contain the same words, but they must not clear an active run.
        for (String line : sidebarLines) {
            // Glyphs, colons and pipes turn into spaces and repeated spaces collapse, so a key
            // reading ⏣ dungeon hub becomes dungeon hub and passes the first test.
            String key = HypixelTextParser.key(line);
            String normalized = key
                    .replace("⏣", " ")
                    .replace("Ф", " ")
                    .replace(':', ' ')
                    .replace('|', ' ')
                    .replaceAll("\\s+", " ")
                    .trim();
            // Only the start of the normalized line is compared, so text such as visit dungeon hub
            // does not match.
            if (normalized.equals("dungeon hub")
                    || normalized.equals("the dungeon hub")
                    || normalized.equals("area dungeon hub")
                    || normalized.equals("location dungeon hub")
                    || normalized.equals("server dungeon hub")
                    || normalized.startsWith("dungeon hub ")
                    || normalized.startsWith("the dungeon hub ")
                    || normalized.startsWith("area dungeon hub ")
                    || normalized.startsWith("location dungeon hub ")
                    || normalized.startsWith("server dungeon hub ")) {
                return true;
            }
        }
        return false;
    }

    private boolean containsKey(List<String> lines, String needle) {
        for (String line : lines) if (HypixelTextParser.key(line).contains(needle)) return true;
        return false;
    }

    private DungeonFloor floorFromMatcher(Matcher matcher) {
        if (!matcher.find()) {
            return DungeonFloor.UNKNOWN;
        }
        return floorFromGroups(matcher.group(1), matcher.group(2));
    }

    private DungeonFloor floorFromGroups(String mode, String number) {
        try {
            // Builds an enum name such as F3 or M7 from the two groups; a name the enum lacks
            // throws and maps to UNKNOWN.
            return DungeonFloor.valueOf(mode.toUpperCase(Locale.ROOT) + number);
        } catch (RuntimeException ignored) {
            return DungeonFloor.UNKNOWN;
        }
    }

    private DungeonPhase findPhase(String key) {
        // The checks run in priority order: completion text beats a boss name, which beats blood
        // room text, which beats pre-run text, and anything else counts as clearing.
        if (key.contains("dungeon cleared") || key.contains("extra stats")) return DungeonPhase.COMPLETE;
        if (containsAny(key, "maxor", "storm", "goldor", "necron", "livid", "sadan", "thorn", "professor", "bonzo", "scarf")) return DungeonPhase.BOSS;
        if (containsAny(key, "the watcher", "blood room", "blood open", "blood cleared")) return DungeonPhase.BLOOD;
        if (containsAny(key, "starting in", "waiting for", "ready up")) return DungeonPhase.PRE_RUN;
        return DungeonPhase.CLEAR;
    }

    /**
     * Counts puzzle rows whose state glyph is a cross (✖) or a star (✦). Returns -1 when no puzzle rows
     * are seen, or fewer than the announced Puzzles: (N) count, and 0 when the count is announced as 0.
     */
    private int findPuzzlePenaltyCount(List<String> tabLines) {
        int expected = -1;
        int observed = 0;
        int penalties = 0;
        for (String line : tabLines) {
            Matcher announced = PUZZLE_COUNT.matcher(line);
            // A later announcement in the list overrides an earlier one.
            if (announced.find()) {
                expected = parseInt(announced.group(1), -1);
            }
            Matcher matcher = PUZZLE_STATE.matcher(line);
            if (!matcher.matches()) {
                continue;
            }
            observed++;
            String state = matcher.group(1);
            // A cross or a star counts as a penalty; check marks are only counted as observed.
            if ("✖".equals(state) || "✦".equals(state)) {
                penalties++;
            }
        }
        // An empty puzzle list is real and finite only when the visible tab says Puzzles: (0).
        if (expected == 0) return 0;
        // For example, Puzzles: (3) with only two rows seen gives -1, because the third puzzle's
        // state is unknown.
        if (expected > 0 && observed < expected) return -1;
        return observed == 0 ? -1 : penalties;
    }

    private boolean containsCompletedSignal(List<String> lines, String prefix) {
        for (String line : lines) {
            String key = HypixelTextParser.key(line);
            if (!key.contains(prefix)) {
                continue;
            }
            if (line.contains("✔") || line.contains("✓") || key.contains("yes") || key.contains("true")) {
                return true;
            }
        }
        return false;
    }

    private boolean containsAny(String text, String... needles) {
        for (String needle : needles) if (text.contains(needle)) return true;
        return false;
    }

    private int findClearedPercent(String text) {
        Matcher matcher = CLEARED.matcher(text);
        return matcher.find() ? parseInt(matcher.group(1), -1) : -1;
    }

    /**
     * Unlike findClearedPercent, it keeps looking at later Cleared matches until one carries a
     * score; a percent alone never counts.
     */
    private int findClearedScore(String text) {
        Matcher matcher = CLEARED.matcher(text);
        while (matcher.find()) {
            if (matcher.group(2) != null) {
                return parseInt(matcher.group(2), -1);
            }
            if (matcher.group(3) != null) {
                return parseInt(matcher.group(3), -1);
            }
        }
        return -1;
    }

    private int findNumber(Pattern pattern, String text, int fallback) {
        // Commas are removed first, so 1,234 is read as 1234; any value Integer.parseInt rejects
        // returns the fallback.
        Matcher matcher = pattern.matcher(text.replace(",", ""));
        return matcher.find() ? parseInt(matcher.group(1), fallback) : fallback;
    }

    private int parseInt(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private double findDecimal(Pattern pattern, String text, double fallback) {
        Matcher matcher = pattern.matcher(text.replace(",", ""));
        if (!matcher.find()) {
            return fallback;
        }
        try {
            return Double.parseDouble(matcher.group(1));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * The worded form is tried first: Time Elapsed: 1h 2m 3s gives 3600 + 120 + 3 = 3723 seconds,
     * and a missing hour or minute part counts as 0. The result is -1 when neither form is found.
     */
    private long findElapsedSeconds(String text) {
        Matcher words = ELAPSED_WORDS.matcher(text);
        if (words.find()) {
            long hours = parseInt(words.group(1), 0);
            long minutes = parseInt(words.group(2), 0);
            long seconds = parseInt(words.group(3), 0);
            return hours * 3600L + minutes * 60L + seconds;
        }
        // The clock form Time Elapsed: 12:34 gives 12 * 60 + 34 = 754 seconds.
        Matcher clock = ELAPSED_CLOCK.matcher(text);
        if (clock.find()) {
            long hours = parseInt(clock.group(1), 0);
            long minutes = parseInt(clock.group(2), 0);
            long seconds = parseInt(clock.group(3), 0);
            return hours * 3600L + minutes * 60L + seconds;
        }
        return -1L;
    }

    private String findSecrets(String text, double percent) {
        // A percent wins, so 40.0 gives 40% and 42.5 gives 42.5%; otherwise the raw secrets value
        // is returned without commas, or an empty string.
        if (percent >= 0.0) {
            // Percentage form, without a ".0" for whole values.
            if (Math.rint(percent) == percent) {
                return ((int) percent) + "%";
            }
            return String.format(Locale.ROOT, "%.1f%%", percent);
        }
        Matcher matcher = SECRETS_VALUE.matcher(text);
        return matcher.find() ? matcher.group(1).replace(",", "").trim() : "";
    }
}
