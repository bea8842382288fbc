/*
 * Tracks one dungeon run at a time from two feeds that write the same mutable fields: periodic
 * telemetry snapshots passed to merge, and single chat or action-bar lines passed to
 * onGameMessage. merge decides from sidebar and tab evidence when a run starts, resumes, is
 * suspended or is abandoned, and it folds counters into a score. onGameMessage stamps the blood,
 * boss, boss-phase and completion times and counts deaths, puzzle failures and personal secrets.
 * merge then builds a SkyBlockContext that carries the tracked values only while the dungeon is
 * published, and blanks or passes through the observed ones otherwise. Completion, death and
 * secret events are kept as snapshots with sequence numbers, and a run left before any completion
 * line is held as a pending exit that a late completion line can still promote.
 */
package com.velreza.skyblock.context;

import com.velreza.skyblock.parsing.DungeonRoomCountEstimator;
import com.velreza.skyblock.parsing.DungeonScoreCalculator;
import com.velreza.skyblock.parsing.HypixelTextParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * runToken identifies the current run and is zero when no run exists. Each resetForRun takes the
 * next value of nextRunToken, so tokens keep rising until clear resets the counter.
 */
final class DungeonRunTracker {
    /**
     * If merge sees no dungeon flag and no hub location for longer than this, an active run goes
     * inactive. The run's fields are kept.
     */
    private static final long SIGNAL_GRACE_MS = 8_000L;
    /**
     * For this long after the last dungeon signal, an active run stays published even though both
     * sidebar and tab are empty.
     */
    private static final long DISPLAY_SIGNAL_GRACE_MS = 1_000L;
    /**
     * This is the window after an exit or a completion. Within it, a completion line can promote a
     * pending exit and a Secrets Found line can amend the frozen completion. It also bounds how
     * long a suspended run still expects a world completion signal.
     */
    private static final long EXIT_COMPLETION_GRACE_MS = 15_000L;
    /**
     * For this long after suspend, dungeon telemetry cannot revive the run, even if it carries
     * dungeon markers.
     */
    private static final long WORLD_HANDOFF_REARM_MS = 5_000L;
    /**
     * The score calculator is told that Blood has settled only once the clear is at least this
     * old.
     */
    private static final long BLOOD_SCORE_SETTLE_MS = 5_500L;
    /**
     * An action-bar room count change counts as the player's own secret only if
     * markPotentialOwnSecretAction ran within this window.
     */
    private static final long OWN_SECRET_ACTION_WINDOW_MS = 900L;
    /**
     * An explicit personal-secret message this recent covers an action-bar room change, so the
     * same pickup is not flagged as own twice.
     */
    private static final long EXPLICIT_SECRET_DEDUPE_MS = 650L;
    /**
     * For this long after a chat puzzle failure, a lower tab count does not lower failedPuzzles.
     */
    private static final long PUZZLE_CHAT_TAB_SETTLE_MS = 2_000L;
    /**
     * For this long after a first-draft reset, a tab count above the corrected ceiling is capped
     * to that ceiling.
     */
    private static final long PUZZLE_RESET_TAB_SETTLE_MS = 5_000L;
    /**
     * This must match the whole line. It accepts either a "+1 secret" form or a "you found a
     * secret" style sentence, and each accepted line outside the duplicate window adds one to
     * personalSecrets.
     */
    private static final Pattern PERSONAL_SECRET = Pattern.compile("(?i).*(?:\\+\\s*1\\s+secret\\b|you (?:found|discovered|collected|obtained) (?:a|1) secret\\b).*");
    /**
     * The exact count of one to four digits replaces personalSecrets outright instead of adding to
     * it.
     */
    private static final Pattern EXTRA_STATS_PERSONAL_SECRETS = Pattern.compile("(?i)^\\s*Secrets Found:\\s*([0-9]{1,4})\\s*$");
    /**
     * This has two alternatives. "3/7 secrets" fills groups 1 and 2, and "Secrets: 3/7" fills
     * groups 3 and 4. It is used with find, so the count may sit anywhere in the action bar text.
     */
    private static final Pattern ROOM_SECRETS = Pattern.compile("(?i)(?:\\b([0-9]{1,3})\\s*/\\s*([0-9]{1,3})\\s+secrets?\\b|\\bsecrets?\\s*:?\\s*([0-9]{1,3})\\s*/\\s*([0-9]{1,3})\\b)");
    /**
     * These lines are compared against the plain text exactly. isBloodOpen also accepts any
     * boss-tagged Watcher key other than the clear line.
     */
    private static final Set<String> BLOOD_OPEN_MESSAGES = Set.of(
            "[BOSS] The Watcher: Congratulations, you made it through the Entrance.",
            "[BOSS] The Watcher: Ah, you've finally arrived.",
            "[BOSS] The Watcher: Ah, we meet again...",
            "[BOSS] The Watcher: So you made it this far... interesting.",
            "[BOSS] The Watcher: You've managed to scratch and claw your way here, eh?",
            "[BOSS] The Watcher: I'm starting to get tired of seeing you around here.",
            "[BOSS] The Watcher: Oh.. hello?",
            "[BOSS] The Watcher: Things feel a little more roomy now, eh?",
            "The BLOOD DOOR has been opened!"
    );
    private static final String BLOOD_CLEAR_MESSAGE = "[BOSS] The Watcher: You have proven yourself. You may pass.";
    /**
     * These are exact plain-text matches only. While no run is active, any of them starts a fresh
     * run.
     */
    private static final Set<String> DUNGEON_START_MESSAGES = Set.of(
            "[NPC] Mort: Good luck.",
            "[NPC] Mort: Here, I found this map when I first entered the dungeon.",
            "[NPC] Mort: Right-click the Orb for spells, and Left-click (or Drop) to use your Ultimate!"
    );
    /**
     * These are the exact entry lines. isBossEntry also accepts key matches for the same speakers.
     */
    private static final Set<String> BOSS_ENTRY_MESSAGES = Set.of(
            "[BOSS] Bonzo: Gratz for making it this far, but I'm basically unbeatable.",
            "[BOSS] Scarf: This is where the journey ends for you, Adventurers.",
            "[BOSS] The Professor: I was burdened with terrible news recently...",
            "[BOSS] Thorn: Welcome Adventurers! I am Thorn, the Spirit! And host of the Vegan Trials!",
            "[BOSS] Livid: Welcome, you've arrived right on time. I am Livid, the Master of Shadows.",
            "[BOSS] Sadan: So you made it all the way here... Now you wish to defy me? Sadan?!",
            "[BOSS] Maxor: WELL! WELL! WELL! LOOK WHO'S HERE!"
    );
    /**
     * Each phase-end line is matched exactly or by a key fallback. It records a split once per run
     * and forces the BOSS phase.
     */
    private static final String F6_TERRACOTTAS_END = "[BOSS] Sadan: ENOUGH!";
    private static final String F6_GIANTS_END = "[BOSS] Sadan: You did it. I understand now, you have earned my respect.";
    private static final String F7_MAXOR_END = "[BOSS] Storm: Pathetic Maxor, just like expected.";
    private static final String F7_STORM_END = "[BOSS] Goldor: Who dares trespass into my domain?";
    private static final String F7_TERMINALS_END = "The Core entrance is opening!";
    private static final String F7_GOLDOR_END = "[BOSS] Necron: You went further than any human before, congratulations.";
    private static final String M7_NECRON_END = "[BOSS] Necron: All this, for nothing...";

    /**
     * Only while active do merge recompute the score and onGameMessage count deaths, puzzles and
     * secrets.
     */
    private boolean active;
    /**
     * This is refreshed on every dungeon merge that takes the run and on every strong chat event.
     * Both grace windows measure from it.
     */
    private long lastDungeonSignalAt;
    /**
     * This is the run start in epoch milliseconds, with 0 meaning unknown. Most run-level
     * decisions require it to be positive.
     */
    private long startedAt;
    /**
     * -1 until merge sees a server elapsed value. It is used to detect a clock reset and to
     * back-date the start.
     */
    private long lastElapsedSeconds = -1L;
    /**
     * Each milestone time is 0 until reached and is set only on its first signal in a run.
     */
    private long bloodOpenedAt;
    private long bloodClearedAt;
    private long bossStartedAt;
    private long completedAt;
    private long f6TerracottasEndedAt;
    private long f6GiantsEndedAt;
    private long f7MaxorEndedAt;
    private long f7StormEndedAt;
    private long f7TerminalsEndedAt;
    private long f7GoldorEndedAt;
    private long m7NecronEndedAt;
    private DungeonFloor floor = DungeonFloor.UNKNOWN;
    private DungeonPhase phase = DungeonPhase.UNKNOWN;
    /**
     * -1 with source UNKNOWN means no score. EXACT comes from telemetry or a Team Score line, and
     * ESTIMATED comes from the calculator.
     */
    private int score = -1;
    private DungeonScoreSource scoreSource = DungeonScoreSource.UNKNOWN;
    /**
     * deaths follows telemetry and chatDeaths counts death lines in chat. Whatever is published or
     * stored in events is the larger of the two.
     */
    private int deaths;
    private int chatDeaths;
    /**
     * This is the raw secrets text from telemetry, kept as is. A blank observation leaves it
     * unchanged.
     */
    private String secrets = "";
    private int clearedPercent = -1;
    private double secretsPercent = -1.0D;
    private int crypts = -1;
    private int completedRooms = -1;
    /**
     * -1 means no penalty count yet. chatFailedPuzzles counts failures seen in chat and is
     * reconciled against telemetry in merge.
     */
    private int failedPuzzles = -1;
    private int chatFailedPuzzles;
    private long lastPuzzleFailureAt;
    private long lastPuzzleResetAt;
    /**
     * -1 means no ceiling is in force. Otherwise it is the corrected penalty count set by a
     * first-draft reset.
     */
    private int puzzleResetCeiling = -1;
    private boolean mimicKilled;
    private boolean princeKilled;
    private boolean batKilled;
    /**
     * This is fed pairs of completed rooms and cleared percent, and its estimate goes into the
     * score calculation.
     */
    private final DungeonRoomCountEstimator roomCountEstimator = new DungeonRoomCountEstimator();
    /**
     * This matches a skull glyph, then a name of 1 to 16 word characters, then more text. The
     * lookahead rejects lines starting with "Defeated", which are boss summaries handled
     * elsewhere.
     */
    private static final Pattern DEATH_MESSAGE = Pattern.compile(
            "^\\s*\u2620\\s+(?!Defeated\\b)(?<player>[A-Za-z0-9_]{1,16})\\s+.+",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * Group 1 is the boss name and group 2 the time. Only the fact that a line matches is used, as
     * a completion signal.
     */
    private static final Pattern ODIN_DEFEATED_BOSS = Pattern.compile(
            "^\\s*\u2620\\s*Defeated\\s+(.+)\\s+in\\s+0?([\\dhms ]+?)(?:\\s*\\(NEW RECORD!\\))?\\s*$",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * Group 1 is the score of one to four digits, and group 2 is one or two characters in
     * parentheses. An optional record tag may follow.
     */
    private static final Pattern ODIN_TEAM_SCORE = Pattern.compile(
            "^\\s*Team Score:\\s*([0-9]{1,4})\\s*\\((.{1,2})\\)\\s*(?:\\(NEW RECORD!\\))?\\s*$",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * This matches a run-end header naming a floor or the entrance. The next pattern accepts the
     * same header followed by "Stats".
     */
    private static final Pattern NOAMM_RUN_END = Pattern.compile(
            "^\\s*(?:Master Mode)?\\s*(?:The)?\\s*Catacombs\\s*-\\s*(?:Floor\\s+.{1,3}|Entrance)\\s*$",
            Pattern.CASE_INSENSITIVE
    );
    private static final Pattern RUN_END_STATS_COMPAT = Pattern.compile(
            "^\\s*(?:Master Mode)?\\s*(?:The)?\\s*Catacombs\\s*-\\s*(?:Floor\\s+.{1,3}|Entrance)\\s+Stats\\s*$",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * Counts deaths per player, keyed by the lowercased name so that differently cased names share
     * one count. It is emptied with each run reset.
     */
    private final Map<String, Integer> playerDeathCounts = new HashMap<>();
    private DungeonDeathEventSnapshot lastDeathEvent = DungeonDeathEventSnapshot.none();
    /**
     * This rises by one per chat death and goes back to zero on each run reset.
     */
    private long deathEventSequence;
    private int personalSecrets;
    /**
     * This holds the fingerprint and time of the last counted explicit secret line, and it drives
     * the 750 ms duplicate check.
     */
    private String lastSecretSignal = "";
    private long lastSecretSignalAt;
    private long potentialOwnSecretActionAt;
    private DungeonSecretEventSnapshot lastSecretEvent = DungeonSecretEventSnapshot.none();
    private long secretEventSequence;
    private DungeonCompletionEventSnapshot lastCompletionEvent = DungeonCompletionEventSnapshot.none();
    /**
     * This counter is not touched by resetFields, so completion sequences keep rising across runs
     * until clear.
     */
    private long completionEventSequence;
    private long runToken;
    private long nextRunToken;
    /**
     * This is set when the sidebar or tab names the dungeon hub. While set, late chat lines cannot
     * start or reopen a run and observed dungeon fields are blanked. It is cleared by a merge that
     * takes the run, by resetForRun and by clear.
     */
    private boolean authoritativeOutside;
    // Holds back a suspended run until fresh dungeon sidebar evidence shows up.
    // This does not mark the run completed; a later completion signal still
    // goes through markCompleted.
    private boolean awaitingFreshDungeonEvidence;
    // When the run was suspended; bounds the handoff guard and the window in
    // which a world completion signal is still expected.
    private long suspendedAtMillis;
    /**
     * This holds an uncompleted run that was left for the hub, so that a completion line soon
     * after can still publish it as completed.
     */
    private PendingExitSnapshot pendingExit = PendingExitSnapshot.none();

    // Merges observed telemetry with the run state tracked here and decides
    // when a run begins, persists and ends.
    SkyBlockContext merge(SkyBlockContext observed, MayorService.Snapshot mayor, long now) {
        // The hub location is checked first, so it wins even when the observed context also claims
        // to be in a dungeon.
        boolean outside = authoritativeOutsideDungeon(observed);
        if (outside) {
            authoritativeOutside = true;
            // Any trace of a run, whether active, started or tokened, is turned into a pending
            // exit (when uncompleted) and wiped.
            if (active || startedAt > 0L || runToken > 0L) {
                abandonActiveRun(now);
            }
            // A pending exit expires once it is more than 15 s old. An exit that abandon has just
            // recorded carries now, so it survives this check.
            if (pendingExit.available() && now - pendingExit.exitedAtMillis() > EXIT_COMPLETION_GRACE_MS) {
                pendingExit = PendingExitSnapshot.none();
            }
        } else if (observed.dungeon()) {
            // Right after a handoff, or until fresh dungeon evidence appears,
            // the suspended run stays inactive.
            boolean suppressingHandoff = awaitingFreshDungeonEvidence
                    && suspendedAtMillis > 0L
                    && now - suspendedAtMillis < WORLD_HANDOFF_REARM_MS;
            // Suppose the run was suspended at t = 10,000. At t = 13,000 the run stays inactive
            // whatever the telemetry says. At t = 16,000 it resumes only if a sidebar line shows
            // dungeon markers such as "cleared:".
            if (awaitingFreshDungeonEvidence && (suppressingHandoff || !hasFreshDungeonEvidence(observed))) {
                active = false;
            } else {
                // Resuming ends the suspended state and any earlier hub verdict.
                awaitingFreshDungeonEvidence = false;
                suspendedAtMillis = 0L;
                authoritativeOutside = false;
                long observedElapsed = observed.elapsedSeconds();
                // A run clock that moves backward by more than a few seconds
                // means a new run.
                boolean elapsedReset = observedElapsed >= 0 && lastElapsedSeconds >= 0
                        && observedElapsed + 5L < lastElapsedSeconds;
                // Because && binds tighter than ||, a new run starts in three cases: the clock
                // went back, a completed run now shows PRE_RUN, or no run is tracked and none has
                // started.
                boolean newRun = elapsedReset || completedAt > 0L && observed.phase() == DungeonPhase.PRE_RUN || !active && startedAt <= 0L;
                if (newRun) {
                    // resetForRun zeroes every field, and the code below refills them from this
                    // same observation.
                    resetForRun(now);
                } else {
                    active = true;
                }
                lastDungeonSignalAt = now;
                // An UNKNOWN floor never overwrites a floor that is already known.
                if (observed.floor() != DungeonFloor.UNKNOWN) {
                    floor = observed.floor();
                }
                // Server elapsed time is authoritative when present.
                if (observedElapsed >= 0L) {
                    lastElapsedSeconds = observedElapsed;
                    // For example, now = 1,000,000 ms and elapsed = 120 s give 880,000. The stored
                    // start moves only when it differs by more than 2.5 s, so rounding to whole
                    // seconds does not make it jitter.
                    long recoveredStart = now - observedElapsed * 1_000L;
                    if (startedAt <= 0L || Math.abs(recoveredStart - startedAt) > 2_500L) {
                        startedAt = recoveredStart;
                    }
                } else if (startedAt <= 0L && observed.phase() != DungeonPhase.PRE_RUN && observed.clearedPercent() >= 0) {
                    // Run progress without an elapsed time: use the first
                    // observation as the start until the server clock shows up.
                    startedAt = now;
                }

                // The count published from telemetry never falls below the deaths counted from
                // chat.
                if (observed.deaths() >= 0) {
                    deaths = Math.max(observed.deaths(), chatDeaths);
                } else {
                    deaths = Math.max(deaths, chatDeaths);
                }
                // Each telemetry field replaces the stored one only when it is present, so that is
                // non-blank or non-negative. A missing field keeps the last value.
                if (!observed.secrets().isBlank()) {
                    secrets = observed.secrets();
                }
                if (observed.clearedPercent() >= 0) {
                    clearedPercent = observed.clearedPercent();
                }
                if (observed.secretsPercent() >= 0.0D) {
                    secretsPercent = observed.secretsPercent();
                }
                if (observed.crypts() >= 0) {
                    crypts = observed.crypts();
                }
                if (observed.completedRooms() >= 0) {
                    // Keep the highest completed-room count seen this run so a
                    // stale snapshot cannot lower it.
                    completedRooms = Math.max(completedRooms, observed.completedRooms());
                }
                // The estimator only gets samples where both values are positive. Any zero or
                // unknown pair is skipped.
                if (completedRooms > 0 && clearedPercent > 0) {
                    roomCountEstimator.update(completedRooms, clearedPercent);
                }
                // Chat says a puzzle failed immediately; the tab/scoreboard count
                // can remain stale for several ticks. Do not let an older
                // snapshot erase that newly observed event. Once telemetry
                // catches up, it becomes authoritative again so a missed chat
                // line self-heals.
                if (observed.failedPuzzles() >= 0) {
                    int observedPenalties = Math.max(0, observed.failedPuzzles());
                    // For example, a reset sets a ceiling of 1 at time t. If the tab reads 2 at t
                    // + 3 s, it is capped to 1. If it reads 1 or less, or any value after t + 5 s,
                    // the ceiling is dropped and the tab value is used as is.
                    if (puzzleResetCeiling >= 0) {
                        if (now - lastPuzzleResetAt <= PUZZLE_RESET_TAB_SETTLE_MS
                                && observedPenalties > puzzleResetCeiling) {
                            observedPenalties = puzzleResetCeiling;
                        } else if (observedPenalties <= puzzleResetCeiling
                                || now - lastPuzzleResetAt > PUZZLE_RESET_TAB_SETTLE_MS) {
                            puzzleResetCeiling = -1;
                            lastPuzzleResetAt = 0L;
                        }
                    }
                    // For example, chat counted 2 failures at time t. If the tab shows 1 at t + 1
                    // s, the count stays 2. If it still shows 1 at t + 3 s, both failedPuzzles and
                    // chatFailedPuzzles drop to 1.
                    if (now - lastPuzzleFailureAt <= PUZZLE_CHAT_TAB_SETTLE_MS
                            && observedPenalties < chatFailedPuzzles) {
                        failedPuzzles = Math.max(observedPenalties, chatFailedPuzzles);
                    } else {
                        failedPuzzles = observedPenalties;
                        if (observedPenalties < chatFailedPuzzles) {
                            chatFailedPuzzles = observedPenalties;
                        }
                    }
                } else {
                    // With no tab count, chat failures can only raise the value.
                    failedPuzzles = Math.max(failedPuzzles, chatFailedPuzzles);
                }
                // Bonus kills are sticky for the run. Telemetry can set them but never clear them.
                mimicKilled |= observed.mimicKilled();
                princeKilled |= observed.princeKilled();
                batKilled |= observed.batKilled();
                // A BOSS phase from telemetry starts the boss timer only after Blood has been
                // cleared.
                if (bossStartedAt == 0L && bloodClearedAt > 0L && observed.phase() == DungeonPhase.BOSS) {
                    bossStartedAt = now;
                    phase = DungeonPhase.BOSS;
                }
                // Telemetry completion goes through markCompleted, which still needs an active run
                // with a start time.
                if (completedAt == 0L && observed.phase() == DungeonPhase.COMPLETE) {
                    markCompleted(now);
                }
            }
        } else {
            // This is telemetry that is neither a dungeon nor the hub. The run lingers for the
            // grace window and then goes inactive without being reset.
            if (active && now - lastDungeonSignalAt > SIGNAL_GRACE_MS) {
                active = false;
            }
        }
        // This runs on every branch. Recorded milestones override the observed phase.
        phase = resolvedPhase(observed.phase());

        // The observed server elapsed value is used first, then whole seconds since startedAt,
        // then -1. For example, a start of 880,000 and now = 1,000,500 give 120.
        long elapsed = observed.elapsedSeconds() >= 0L
                ? observed.elapsedSeconds()
                : startedAt > 0L ? Math.max(0L, (now - startedAt) / 1_000L) : -1L;
        // While inactive, the stored score is not recomputed.
        if (active) {
            // An exact score in telemetry overrides any estimate, and after completion an exact
            // score (the chat Team Score) is kept. Otherwise a negative estimate publishes UNKNOWN
            // rather than keeping an older score.
            if (observed.score() >= 0) {
                score = observed.score();
                scoreSource = DungeonScoreSource.EXACT;
            } else if (completedAt == 0L || scoreSource != DungeonScoreSource.EXACT) {
                boolean bloodSettledForScore = bloodClearedAt > 0L
                        && now - bloodClearedAt >= BLOOD_SCORE_SETTLE_MS;
                // Deaths use the larger of the telemetry and chat counts. The last two flags give
                // the calculator the settled-Blood state and whether the boss has started.
                int calculated = DungeonScoreCalculator.calculate(
                        floor,
                        Math.max(deaths, chatDeaths),
                        failedPuzzles,
                        completedRooms,
                        roomCountEstimator.estimate(),
                        clearedPercent,
                        secretsPercent,
                        crypts,
                        mimicKilled,
                        princeKilled,
                        batKilled,
                        elapsed,
                        mayor.paulEzpz(),
                        bloodSettledForScore,
                        bossStartedAt > 0L
                );
                // A negative result resets the score to unknown instead of keeping an older
                // estimate.
                if (calculated >= 0) {
                    score = calculated;
                    scoreSource = DungeonScoreSource.ESTIMATED;
                } else {
                    score = -1;
                    scoreSource = DungeonScoreSource.UNKNOWN;
                }
            }
        }
        // The completion snapshot is refreshed on every merge after completion, so later telemetry
        // (secrets, an exact score) still lands in it under the same sequence; an exact score is
        // never replaced there by an estimate.
        if (completedAt > 0L) {
            refreshCompletionEvent();
        }

        // An empty sidebar and an empty tab together mean no telemetry this tick. This differs
        // from telemetry that shows some other place.
        boolean telemetryBlank = observed.sidebarLines().isEmpty() && observed.tabLines().isEmpty();
        // While waiting for fresh evidence after a handoff, the previous run's
        // telemetry stays out of the published context.
        boolean suppressTransferredDungeonTelemetry = awaitingFreshDungeonEvidence;
        // The dungeon is published when the observed context says dungeon, or briefly while an
        // active run sees blank telemetry. Neither applies after a hub verdict or while waiting
        // for fresh evidence.
        boolean publishedDungeon = !authoritativeOutside && !suppressTransferredDungeonTelemetry
                && (observed.dungeon() || active && telemetryBlank && now - lastDungeonSignalAt <= DISPLAY_SIGNAL_GRACE_MS);
        // The context counts as SkyBlock when observed as SkyBlock, or when a published dungeon is
        // seen on the network while the SkyBlock flag is absent.
        boolean publishedSkyBlock = observed.skyBlock() || publishedDungeon && observed.hypixel();
        // When not published, each dungeon field is blanked if sanitizing is on. Otherwise it
        // carries the observed value unchanged.
        boolean sanitizeOutsideTelemetry = authoritativeOutside || suppressTransferredDungeonTelemetry;
        // The tracked values appear only when publishedDungeon is true. Personal secrets, elapsed
        // time and the milestone stamps are zeroed otherwise. Mayor data and the raw lines always
        // pass through.
        return new SkyBlockContext(
                observed.hypixel(),
                publishedSkyBlock,
                publishedDungeon,
                publishedDungeon ? floor : sanitizeOutsideTelemetry ? DungeonFloor.UNKNOWN : observed.floor(),
                publishedDungeon ? phase : sanitizeOutsideTelemetry ? DungeonPhase.UNKNOWN : observed.phase(),
                publishedDungeon ? score : sanitizeOutsideTelemetry ? -1 : observed.score(),
                publishedDungeon ? scoreSource : sanitizeOutsideTelemetry ? DungeonScoreSource.UNKNOWN : observed.scoreSource(),
                publishedDungeon ? Math.max(deaths, chatDeaths) : sanitizeOutsideTelemetry ? -1 : observed.deaths(),
                publishedDungeon ? secrets : sanitizeOutsideTelemetry ? "" : observed.secrets(),
                publishedDungeon ? clearedPercent : sanitizeOutsideTelemetry ? -1 : observed.clearedPercent(),
                publishedDungeon ? secretsPercent : sanitizeOutsideTelemetry ? -1.0D : observed.secretsPercent(),
                publishedDungeon ? crypts : sanitizeOutsideTelemetry ? -1 : observed.crypts(),
                publishedDungeon ? completedRooms : sanitizeOutsideTelemetry ? -1 : observed.completedRooms(),
                publishedDungeon ? failedPuzzles : sanitizeOutsideTelemetry ? -1 : observed.failedPuzzles(),
                publishedDungeon && mimicKilled,
                publishedDungeon && princeKilled,
                publishedDungeon && batKilled,
                publishedDungeon ? personalSecrets : 0,
                publishedDungeon ? elapsed : -1L,
                publishedDungeon ? startedAt : 0L,
                publishedDungeon ? bloodOpenedAt : 0L,
                publishedDungeon ? bloodClearedAt : 0L,
                publishedDungeon ? bossStartedAt : 0L,
                publishedDungeon ? completedAt : 0L,
                mayor.name(),
                mayor.paulEzpz(),
                observed.sidebarLines(),
                observed.tabLines()
        );
    }

    /**
     * overlay marks an action-bar line. Room secret counts are parsed only from overlay lines,
     * while puzzle, bonus and death lines are handled only from non-overlay lines.
     */
    void onGameMessage(String raw, boolean overlay) {
        if (raw == null || raw.isBlank()) {
            return;
        }
        // Exact constants are compared against the plain text. Fuzzy checks use the key form,
        // whose phrases appear in lowercase with punctuation dropped.
        String plain = HypixelTextParser.plain(raw);
        String key = HypixelTextParser.key(plain);
        // This wall-clock time is compared against stamps that merge set from its own now
        // argument.
        long now = System.currentTimeMillis();

        // An exact "Secrets Found" line updates the live count and, shortly
        // after completion, the frozen completion snapshot.
        Matcher exactPersonalSecretsMatcher = EXTRA_STATS_PERSONAL_SECRETS.matcher(plain);
        if (exactPersonalSecretsMatcher.matches()) {
            // An unparsable count falls back to -1 and is ignored.
            int exactPersonalSecrets = parseInt(exactPersonalSecretsMatcher.group(1), -1);
            if (exactPersonalSecrets >= 0) {
                // While inactive, the live count is left alone, but a recent completion can still
                // take the value.
                if (active) {
                    personalSecrets = exactPersonalSecrets;
                }
                if (lastCompletionEvent.available()
                        && now - lastCompletionEvent.completedAtMillis() <= EXIT_COMPLETION_GRACE_MS) {
                    updateFrozenCompletionPersonalSecrets(exactPersonalSecrets);
                }
            }
        }

        // Each detector accepts either the exact constant or a key fallback. Where a fallback is
        // split into two phrases, both the speaker and the phrase must appear.
        boolean dungeonStart = DUNGEON_START_MESSAGES.contains(plain);
        boolean bloodOpen = isBloodOpen(plain);
        boolean bloodClear = BLOOD_CLEAR_MESSAGE.equals(plain) || key.contains("you have proven yourself you may pass");
        boolean bossEntry = isBossEntry(plain);
        boolean f6TerracottasEnd = F6_TERRACOTTAS_END.equals(plain) || key.contains("[boss] sadan: enough!");
        boolean f6GiantsEnd = F6_GIANTS_END.equals(plain) || key.contains("[boss] sadan:") && key.contains("you have earned my respect");
        boolean f7MaxorEnd = F7_MAXOR_END.equals(plain) || key.contains("[boss] storm:") && key.contains("pathetic maxor");
        boolean f7StormEnd = F7_STORM_END.equals(plain) || key.contains("[boss] goldor:") && key.contains("who dares trespass");
        boolean f7TerminalsEnd = F7_TERMINALS_END.equals(plain) || key.contains("the core entrance is opening");
        boolean f7GoldorEnd = F7_GOLDOR_END.equals(plain) || key.contains("[boss] necron:") && key.contains("went further than any human before");
        boolean m7NecronEnd = M7_NECRON_END.equals(plain) || key.contains("[boss] necron:") && key.contains("all this for nothing");
        Matcher teamScoreMatcher = ODIN_TEAM_SCORE.matcher(plain);
        boolean teamScoreLine = teamScoreMatcher.matches();
        int parsedTeamScore = teamScoreLine ? parseInt(teamScoreMatcher.group(1), -1) : -1;
        // This accepts the run-end header with or without a trailing "Stats".
        boolean resultsHeader = NOAMM_RUN_END.matcher(plain).matches() || RUN_END_STATS_COMPAT.matcher(plain).matches();
        // Sadan's final lines on F6/M6 mark the boss kill.
        boolean sadanFinalKill = (floor == DungeonFloor.F6 || floor == DungeonFloor.M6)
                && key.contains("[boss] sadan:")
                && ((key.contains("nooooo") && key.contains("this is impossible")) || key.contains("father forgive me"));
        // Any of these completes the run, including a Team Score line.
        boolean provenCompletionSignal = resultsHeader
                || sadanFinalKill
                || key.contains("dungeon cleared")
                || key.contains("extra stats")
                || ODIN_DEFEATED_BOSS.matcher(plain).matches()
                || teamScoreLine;
        // A run closed by leaving the dungeon is held as a pending exit and
        // promoted to a completion when a completion signal arrives shortly after.
        if (!active && authoritativeOutside && provenCompletionSignal
                && pendingExit.available()
                && now - pendingExit.exitedAtMillis() <= EXIT_COMPLETION_GRACE_MS) {
            // The line is used up by the promotion and returns early, because the run's fields
            // were already wiped when it was abandoned.
            promotePendingExit(now, parsedTeamScore);
            return;
        }
        // A Team Score line shortly after completion amends the frozen snapshot.
        if (teamScoreLine && !active && authoritativeOutside
                && lastCompletionEvent.available()
                && now - lastCompletionEvent.completedAtMillis() <= 10_000L) {
            // If there is no pending exit, a Team Score line within 10 s of completion amends only
            // the frozen snapshot's score, keeping its sequence.
            if (parsedTeamScore >= 0) {
                updateFrozenCompletionScore(parsedTeamScore);
            }
            return;
        }
        // A live Team Score line becomes the exact score while the run is active, including after
        // completion. It does the same for an inactive run that has started, is uncompleted and is
        // not known to be outside.
        if (teamScoreLine && parsedTeamScore >= 0 && (active
                || !authoritativeOutside && runToken > 0L && startedAt > 0L && completedAt == 0L)) {
            score = parsedTeamScore;
            scoreSource = DungeonScoreSource.EXACT;
        }
        // These seven boss-phase end lines mark splits. A boundary also starts the boss timer when
        // the entry line was missed.
        boolean phaseBoundary = f6TerracottasEnd || f6GiantsEnd
                || f7MaxorEnd || f7StormEnd || f7TerminalsEnd || f7GoldorEnd
                || m7NecronEnd;
        // Strong events refresh the signal time and may reactivate a run. Puzzle, bonus and death
        // lines are not strong events.
        boolean strongDungeonEvent = dungeonStart || bloodOpen || bloodClear || bossEntry
                || phaseBoundary || provenCompletionSignal;

        // A start line resets only when no run is active. A start line during an active run just
        // sets the CLEAR phase.
        if (strongDungeonEvent && !active) {
            if (dungeonStart) {
                // A start message always begins a fresh run.
                resetForRun(now);
            } else if (authoritativeOutside || startedAt <= 0L || completedAt != 0L) {
                // A late chat message cannot start a run or reopen a completed one.
                return;
            } else {
                // A started, uncompleted run that timed out or was suspended resumes on a strong
                // line, as long as no hub verdict is in force.
                active = true;
            }
        }
        if (strongDungeonEvent) {
            lastDungeonSignalAt = now;
        }
        // A start time already recovered from the server clock is kept.
        if (dungeonStart) {
            if (startedAt <= 0L) {
                startedAt = now;
            }
            phase = DungeonPhase.CLEAR;
        }
        // Only the first blood-open line stamps the time, but later Watcher lines do not move it.
        if (bloodOpen && bloodOpenedAt == 0L) {
            bloodOpenedAt = now;
            phase = DungeonPhase.BLOOD;
        }
        // A clear also implies the door opened, so a missed open line is back-filled with the same
        // time.
        if (bloodClear) {
            if (bloodOpenedAt == 0L) {
                bloodOpenedAt = now;
            }
            if (bloodClearedAt == 0L) {
                bloodClearedAt = now;
            }
            phase = DungeonPhase.BLOOD;
        }
        if (bossEntry && bossStartedAt == 0L) {
            bossStartedAt = now;
            phase = DungeonPhase.BOSS;
        }
        // A boss phase boundary after Blood was cleared means the boss fight
        // has started even if the entry line was missed.
        if (phaseBoundary && bossStartedAt == 0L && bloodClearedAt > 0L) {
            // The phase itself is forced to BOSS a few steps below.
            bossStartedAt = now;
        }
        // Each split is set once. Repeated lines leave the first time in place.
        if (f6TerracottasEnd && f6TerracottasEndedAt == 0L) {
            f6TerracottasEndedAt = now;
        }
        if (f6GiantsEnd && f6GiantsEndedAt == 0L) {
            f6GiantsEndedAt = now;
        }
        if (f7MaxorEnd && f7MaxorEndedAt == 0L) {
            f7MaxorEndedAt = now;
        }
        if (f7StormEnd && f7StormEndedAt == 0L) {
            f7StormEndedAt = now;
        }
        if (f7TerminalsEnd && f7TerminalsEndedAt == 0L) {
            f7TerminalsEndedAt = now;
        }
        if (f7GoldorEnd && f7GoldorEndedAt == 0L) {
            f7GoldorEndedAt = now;
        }
        if (m7NecronEnd && m7NecronEndedAt == 0L) {
            m7NecronEndedAt = now;
        }
        if (phaseBoundary) {
            phase = DungeonPhase.BOSS;
        }
        // markCompleted does nothing for an inactive run or for a run without a token or a start
        // time.
        if (provenCompletionSignal) {
            markCompleted(now);
        }
        if (!overlay && active) {
            // A first-draft reset takes one failure back. For example, with failedPuzzles 2 and
            // chatFailedPuzzles 1, the corrected value is 1: failedPuzzles becomes 1,
            // chatFailedPuzzles becomes min(1, 1) = 1 and the ceiling becomes 1.
            boolean firstDraftReset = key.contains("architect") && key.contains("first draft") && key.contains("reset");
            if (firstDraftReset) {
                int currentPenalty = Math.max(0, Math.max(failedPuzzles, chatFailedPuzzles));
                int correctedPenalty = Math.max(0, currentPenalty - 1);
                failedPuzzles = correctedPenalty;
                chatFailedPuzzles = Math.min(chatFailedPuzzles, correctedPenalty);
                puzzleResetCeiling = correctedPenalty;
                lastPuzzleResetAt = now;
                // Clearing the failure time keeps the 2 s chat window from restoring the count it
                // just removed.
                lastPuzzleFailureAt = 0L;
            } else if (key.contains("puzzle fail") || key.contains("failed") && key.contains("puzzle")) {
                chatFailedPuzzles++;
                failedPuzzles = Math.max(failedPuzzles, chatFailedPuzzles);
                lastPuzzleFailureAt = now;
                puzzleResetCeiling = -1;
                lastPuzzleResetAt = 0L;
            }
            if (key.contains("mimic dead") || key.contains("mimic killed")) {
                mimicKilled = true;
            }
            // Because && binds tighter than ||, the "falls" and "slain" forms need the bonus-score
            // phrase, while the dead and killed forms do not.
            if (key.contains("a prince falls") && key.contains("+1 bonus score") || key.contains("prince dead") || key.contains("prince killed")) {
                princeKilled = true;
            }
            if (key.contains("a bat has been slain") && key.contains("+1 bonus score") || key.contains("bat dead") || key.contains("bat killed")) {
                batKilled = true;
            }
            Matcher deathMatcher = DEATH_MESSAGE.matcher(plain);
            if (deathMatcher.matches()) {
                chatDeaths++;
                deaths = Math.max(deaths, chatDeaths);
                String player = deathMatcher.group("player");
                String playerKey = player.toLowerCase(Locale.ROOT);
                // merge returns the player's updated total, starting at 1.
                int playerDeaths = playerDeathCounts.merge(playerKey, 1, Integer::sum);
                // The snapshot carries the player's own count, the run's chat death total and a
                // new sequence number.
                lastDeathEvent = new DungeonDeathEventSnapshot(player, playerDeaths, chatDeaths, ++deathEventSequence);
            }
        }
        // The secret handling below applies only to an active run.
        if (!active) {
            return;
        }

        boolean explicitPersonalSecret = PERSONAL_SECRET.matcher(plain).matches();
        boolean countedExplicitThisMessage = false;
        if (explicitPersonalSecret) {
            String fingerprint = key.toLowerCase(Locale.ROOT);
            // An identical line within 750 ms is ignored, while a different line counts at once.
            // For example, the same text at t and t + 500 counts once, and at t + 800 it counts
            // twice.
            if (!fingerprint.equals(lastSecretSignal) || now - lastSecretSignalAt > 750L) {
                personalSecrets++;
                countedExplicitThisMessage = true;
                lastSecretSignal = fingerprint;
                lastSecretSignalAt = now;
            }
        }
        // Room secret counts from the action bar are published as secret events.
        if (overlay) {
            Matcher matcher = ROOM_SECRETS.matcher(plain);
            if (matcher.find()) {
                // Whichever alternative matched supplies the found and total groups.
                String foundGroup = matcher.group(1) != null ? matcher.group(1) : matcher.group(3);
                String totalGroup = matcher.group(2) != null ? matcher.group(2) : matcher.group(4);
                int found = parseInt(foundGroup, -1);
                int total = parseInt(totalGroup, -1);
                if (found >= 0 && total >= 0) {
                    // A room-count change counts as the player's own pickup only
                    // after a recent own action that an explicit secret message
                    // has not already covered.
                    boolean coveredByExplicit = countedExplicitThisMessage
                            || now - lastSecretSignalAt <= EXPLICIT_SECRET_DEDUPE_MS;
                    // For example, an explicit secret line at t covers an action-bar change at t +
                    // 400. Without that line, an own action at t + 300 makes the change at t + 400
                    // count as the player's own.
                    boolean recentOwnAction = now - potentialOwnSecretActionAt <= OWN_SECRET_ACTION_WINDOW_MS;
                    boolean ownSecret = recentOwnAction && !coveredByExplicit;
                    // Every parsed room count yields a new event with a new sequence, even when
                    // the numbers have not changed.
                    lastSecretEvent = new DungeonSecretEventSnapshot(
                            found, total, ownSecret, now, ++secretEventSequence);
                }
            }
        }
    }

    /**
     * This builds the completion event from the run frozen at exit. It uses the signal's time as
     * the completion time, and a parsed Team Score replaces the exit score as EXACT.
     */
    private void promotePendingExit(long now, int parsedTeamScore) {
        PendingExitSnapshot exit = pendingExit;
        if (!exit.available()) {
            return;
        }
        int finalScore = parsedTeamScore >= 0 ? parsedTeamScore : exit.score();
        DungeonScoreSource finalSource = parsedTeamScore >= 0 ? DungeonScoreSource.EXACT : exit.scoreSource();
        lastCompletionEvent = new DungeonCompletionEventSnapshot(
                ++completionEventSequence,
                exit.runToken(),
                exit.floor(),
                finalScore,
                finalSource,
                exit.deaths(),
                exit.secrets(),
                exit.completedRooms(),
                exit.personalSecrets(),
                exit.startedAtMillis(),
                now
        );
        // Clearing the exit allows only one promotion per exit.
        pendingExit = PendingExitSnapshot.none();
    }

    /**
     * This needs an active, tokened run. Telemetry or chat can therefore complete only a run that
     * this tracker holds.
     */
    private void markCompleted(long now) {
        if (!active || runToken <= 0L) {
            return;
        }
        // For example, a last elapsed of 600 s at now = 2,000,000 back-dates the start to
        // 1,400,000.
        if (startedAt <= 0L && lastElapsedSeconds >= 0L) {
            // A server elapsed value anchors the real start even when the
            // start message was missed. Without it, no completed run is made up.
            startedAt = now - lastElapsedSeconds * 1_000L;
        }
        if (startedAt <= 0L) {
            return;
        }
        // The first completion time is kept, and later signals only refresh the event.
        if (completedAt == 0L) {
            completedAt = now;
        }
        phase = DungeonPhase.COMPLETE;
        refreshCompletionEvent();
    }

    /**
     * The sequence is reused while the token, start and completion time all match. Otherwise a new
     * one is taken. For example, the first completion gets 1, later merges keep reissuing 1, and
     * the next run's completion gets 2.
     */
    private void refreshCompletionEvent() {
        if (completedAt <= 0L || runToken <= 0L) {
            return;
        }
        long eventSequence = lastCompletionEvent.available()
                && lastCompletionEvent.runToken() == runToken
                && lastCompletionEvent.startedAtMillis() == startedAt
                && lastCompletionEvent.completedAtMillis() == completedAt
                ? lastCompletionEvent.sequence()
                : ++completionEventSequence;
        // This is rebuilt from the live fields, so scores, secrets and deaths that arrive later
        // show up in it.
        lastCompletionEvent = new DungeonCompletionEventSnapshot(
                eventSequence,
                runToken,
                floor,
                score,
                scoreSource,
                Math.max(deaths, chatDeaths),
                secrets,
                completedRooms,
                personalSecrets,
                startedAt,
                completedAt
        );
    }

    /**
     * This keeps every field and the sequence except the score, which it marks EXACT. Its caller
     * has already checked that the event exists.
     */
    private void updateFrozenCompletionScore(int finalScore) {
        DungeonCompletionEventSnapshot event = lastCompletionEvent;
        lastCompletionEvent = new DungeonCompletionEventSnapshot(
                event.sequence(), event.runToken(), event.floor(), finalScore,
                DungeonScoreSource.EXACT, event.deaths(), event.secrets(),
                event.completedRooms(), event.personalSecrets(), event.startedAtMillis(),
                event.completedAtMillis());
    }

    /**
     * A negative count is clamped to 0. An absent event is left as is.
     */
    private void updateFrozenCompletionPersonalSecrets(int exactPersonalSecrets) {
        DungeonCompletionEventSnapshot event = lastCompletionEvent;
        if (!event.available()) {
            return;
        }
        lastCompletionEvent = new DungeonCompletionEventSnapshot(
                event.sequence(), event.runToken(), event.floor(), event.score(),
                event.scoreSource(), event.deaths(), event.secrets(),
                event.completedRooms(), Math.max(0, exactPersonalSecrets),
                event.startedAtMillis(), event.completedAtMillis());
    }

    /**
     * The sidebar is checked with the extra glyph-row rule. Tab lines count only when they name
     * the hub outright.
     */
    private boolean authoritativeOutsideDungeon(SkyBlockContext observed) {
        if (observed == null) {
            return false;
        }
        if (containsAuthoritativeOutsideLocation(observed.sidebarLines(), true)) {
            return true;
        }
        return containsAuthoritativeOutsideLocation(observed.tabLines(), false);
    }

    /**
     * This returns true as soon as any line qualifies. An empty list yields false.
     */
    private boolean containsAuthoritativeOutsideLocation(Iterable<String> lines, boolean acceptGlyphRow) {
        for (String line : lines) {
            String plain = HypixelTextParser.plain(line);
            String key = HypixelTextParser.key(plain).trim();
            // Compare the complete location phrase, not any key containing
            // these words: either the standalone row or a bounded
            // Area/Location/Server prefix.
            String location = key.replace('\u23e3', ' ')
                    .replace('\u0444', ' ')
                    .replace(':', ' ')
                    .replace('|', ' ')
                    .replaceAll("\\s+", " ")
                    .trim();
            // Glyphs, colons and bars become spaces and runs of spaces collapse. For example, a
            // key of "area: dungeon hub" compares as "area dungeon hub", while a longer phrase
            // that merely contains the words does not match.
            if (location.equals("dungeon hub")
                    || location.equals("the dungeon hub")
                    || location.equals("area dungeon hub")
                    || location.equals("location dungeon hub")
                    || location.equals("server dungeon hub")
                    || location.startsWith("area dungeon hub ")
                    || location.startsWith("location dungeon hub ")
                    || location.startsWith("server dungeon hub ")) {
                return true;
            }
            // A sidebar location row with the location glyph that does not
            // name the catacombs means the player is outside the dungeon.
            if (acceptGlyphRow
                    && (plain.contains("\u23e3") || plain.contains("\u0444"))
                    && !key.contains("catacombs")) {
                // A sidebar location row that shows either glyph but does not name the catacombs
                // is taken to mean the player is outside.
                return true;
            }
        }
        return false;
    }

    /**
     * Only sidebar lines are examined. Any dungeon scoreboard marker counts, so one such line is
     * enough to lift the suspended state.
     */
    private boolean hasFreshDungeonEvidence(SkyBlockContext observed) {
        if (observed == null) {
            return false;
        }
        for (String line : observed.sidebarLines()) {
            String key = HypixelTextParser.key(line);
            if (key.contains("catacombs")
                    || key.contains("cleared:")
                    || key.contains("time elapsed:")
                    || key.contains("secrets found")
                    || key.contains("completed rooms:")
                    || key.contains("crypts:")
                    || key.contains("puzzles:")
                    || key.contains("dungeon cleared")
                    || key.contains("extra stats")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A Watcher line other than the clear line counts as an open, so late lines still open Blood
     * when the door message is missed.
     */
    private boolean isBloodOpen(String plain) {
        if (BLOOD_OPEN_MESSAGES.contains(plain)) {
            return true;
        }
        String key = HypixelTextParser.key(plain);
        if (key.contains("blood door has been opened")) {
            return true;
        }
        // Any other Watcher line except the clear message also means Blood is open.
        return key.contains("[boss] the watcher:")
                && !key.contains("you have proven yourself you may pass");
    }

    /**
     * Completion signal from the world. Completes the current run only if it
     * has started, is not yet completed and the player is not known to be
     * outside the dungeon.
     */
    void onWorldCompletionSignal(long now) {
        // A suspended or timed-out run is revived so that markCompleted accepts it. This also ends
        // the wait for fresh evidence.
        if (!authoritativeOutside && runToken > 0L && startedAt > 0L && completedAt <= 0L) {
            if (!active) {
                active = true;
            }
            awaitingFreshDungeonEvidence = false;
            suspendedAtMillis = 0L;
            lastDungeonSignalAt = now;
            markCompleted(now);
        }
    }

    /**
     * lateRun requires the boss to have started, the BOSS phase, or at least 95 percent cleared.
     */
    boolean expectsWorldCompletionSignal(long now) {
        // Does not require the run to be active: a suspended run still counts
        // while the handoff window is open, as long as it has reached a late stage.
        boolean lateRun = bossStartedAt > 0L
                || phase == DungeonPhase.BOSS
                || clearedPercent >= 95;
        // If the run was not suspended, the window is always open. If it was suspended at time t,
        // the window is open at t + 10 s and closed at t + 16 s.
        boolean handoffWindowOpen = !awaitingFreshDungeonEvidence
                || suspendedAtMillis > 0L
                && now - suspendedAtMillis <= EXIT_COMPLETION_GRACE_MS;
        return !authoritativeOutside && handoffWindowOpen && runToken > 0L
                && startedAt > 0L && completedAt == 0L && lateRun;
    }

    /**
     * This is the same check using the wall clock.
     */
    boolean expectsWorldCompletionSignal() {
        return expectsWorldCompletionSignal(System.currentTimeMillis());
    }

    /**
     * Each unreached milestone is reported as 0.
     */
    DungeonSplitSnapshot splits() {
        return new DungeonSplitSnapshot(
                startedAt, bloodOpenedAt, bloodClearedAt, bossStartedAt,
                f6TerracottasEndedAt, f6GiantsEndedAt, f7MaxorEndedAt,
                f7StormEndedAt, f7TerminalsEndedAt, f7GoldorEndedAt,
                m7NecronEndedAt, completedAt);
    }

    /**
     * This returns the latest death. Its sequence rises with each chat death and restarts with
     * each run.
     */
    DungeonDeathEventSnapshot deathEvent() {
        return lastDeathEvent;
    }

    /**
     * This returns the latest room-count event. Its sequence rises per parsed action bar and
     * restarts with each run.
     */
    DungeonSecretEventSnapshot secretEvent() {
        return lastSecretEvent;
    }

    /**
     * This returns the latest completion, and it survives run resets until clear. Its sequence is
     * reused while the same completion is refreshed.
     */
    DungeonCompletionEventSnapshot completionEvent() {
        return lastCompletionEvent;
    }

    /**
     * An action outside an active run is ignored, so it cannot flag a later room change.
     */
    void markPotentialOwnSecretAction(long now) {
        if (active) {
            potentialOwnSecretActionAt = now;
        }
    }

    /**
     * Boss-tagged Watcher lines are excluded first, so Blood lines never count as a boss entry.
     */
    private boolean isBossEntry(String plain) {
        if (BOSS_ENTRY_MESSAGES.contains(plain)) {
            return true;
        }
        String key = HypixelTextParser.key(plain);
        if (!key.contains("[boss]") || key.contains("[boss] the watcher:")) {
            return false;
        }
        return key.contains("[boss] bonzo:")
                || key.contains("[boss] scarf:")
                || key.contains("[boss] the professor:")
                || key.contains("[boss] thorn:")
                || key.contains("[boss] livid:")
                || key.contains("[boss] sadan:") && key.contains("made it all the way here")
                || key.contains("[boss] maxor:") && key.contains("look who's here");
    }

    // Run milestones take precedence over the observed phase.
    private DungeonPhase resolvedPhase(DungeonPhase observed) {
        // Milestones rank complete, then boss, then blood. Only when none is set does an observed,
        // known phase win.
        if (completedAt > 0L) {
            return DungeonPhase.COMPLETE;
        }
        if (bossStartedAt > 0L) {
            return DungeonPhase.BOSS;
        }
        if (bloodOpenedAt > 0L) {
            return DungeonPhase.BLOOD;
        }
        if (observed != null && observed != DungeonPhase.UNKNOWN) {
            return observed;
        }
        // With no signal at all, an UNKNOWN phase is reported as CLEAR, and any other stored phase
        // is kept.
        return phase == DungeonPhase.UNKNOWN ? DungeonPhase.CLEAR : phase;
    }

    /**
     * Null, non-numeric and overflowing input all throw a RuntimeException subclass and return the
     * fallback.
     */
    private int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * This is the same as suspend(long) but uses the wall clock.
     */
    void suspend() {
        suspend(System.currentTimeMillis());
    }

    /** Variant of {@link #suspend()} with an explicit timestamp. */
    void suspend(long now) {
        // A started, not yet completed run waits for fresh dungeon evidence
        // before it is shown again.
        if (runToken > 0L && startedAt > 0L && completedAt == 0L) {
            // Only a started, uncompleted run is held. The time opens the 5 s rearm guard and the
            // 15 s completion window.
            awaitingFreshDungeonEvidence = true;
            suspendedAtMillis = now;
        }
        // Every run goes inactive here, but its fields stay intact so the run can resume.
        active = false;
    }

    /**
     * This is the only full reset. Unlike a run reset, it also drops the completion event, the
     * pending exit, the completion sequence and the token counter.
     */
    void clear() {
        active = false;
        authoritativeOutside = false;
        awaitingFreshDungeonEvidence = false;
        suspendedAtMillis = 0L;
        resetFields();
        lastDungeonSignalAt = 0L;
        lastCompletionEvent = DungeonCompletionEventSnapshot.none();
        pendingExit = PendingExitSnapshot.none();
        completionEventSequence = 0L;
        nextRunToken = 0L;
    }

    /**
     * An uncompleted, started run is saved as a pending exit stamped now, then the tracker's run
     * fields are wiped.
     */
    private void abandonActiveRun(long now) {
        if (completedAt <= 0L && runToken > 0L && startedAt > 0L) {
            pendingExit = new PendingExitSnapshot(
                    runToken, floor, score, scoreSource,
                    Math.max(deaths, chatDeaths), secrets, completedRooms,
                    personalSecrets, startedAt, now);
        } else {
            pendingExit = PendingExitSnapshot.none();
        }
        active = false;
        awaitingFreshDungeonEvidence = false;
        suspendedAtMillis = 0L;
        resetFields();
        lastDungeonSignalAt = 0L;
    }

    /**
     * resetFields zeroes runToken, so the new token must be assigned after it. PRE_RUN is the
     * phase until a start line or a later milestone moves it on.
     */
    private void resetForRun(long now) {
        active = true;
        authoritativeOutside = false;
        awaitingFreshDungeonEvidence = false;
        suspendedAtMillis = 0L;
        resetFields();
        runToken = ++nextRunToken;
        pendingExit = PendingExitSnapshot.none();
        phase = DungeonPhase.PRE_RUN;
        lastDungeonSignalAt = now;
    }

    /**
     * This does not touch the active flag, the hub verdict, suspension, the signal time, the
     * pending exit, the completion event or the token counter. Callers set those themselves.
     */
    private void resetFields() {
        floor = DungeonFloor.UNKNOWN;
        phase = DungeonPhase.UNKNOWN;
        score = -1;
        scoreSource = DungeonScoreSource.UNKNOWN;
        deaths = 0;
        chatDeaths = 0;
        secrets = "";
        clearedPercent = -1;
        secretsPercent = -1.0D;
        crypts = -1;
        completedRooms = -1;
        failedPuzzles = -1;
        chatFailedPuzzles = 0;
        lastPuzzleFailureAt = 0L;
        lastPuzzleResetAt = 0L;
        puzzleResetCeiling = -1;
        mimicKilled = false;
        princeKilled = false;
        batKilled = false;
        roomCountEstimator.reset();
        playerDeathCounts.clear();
        lastDeathEvent = DungeonDeathEventSnapshot.none();
        deathEventSequence = 0L;
        personalSecrets = 0;
        runToken = 0L;
        startedAt = 0L;
        lastElapsedSeconds = -1L;
        bloodOpenedAt = 0L;
        bloodClearedAt = 0L;
        bossStartedAt = 0L;
        completedAt = 0L;
        f6TerracottasEndedAt = 0L;
        f6GiantsEndedAt = 0L;
        f7MaxorEndedAt = 0L;
        f7StormEndedAt = 0L;
        f7TerminalsEndedAt = 0L;
        f7GoldorEndedAt = 0L;
        m7NecronEndedAt = 0L;
        lastSecretSignal = "";
        lastSecretSignalAt = 0L;
        potentialOwnSecretActionAt = 0L;
        lastSecretEvent = DungeonSecretEventSnapshot.none();
        secretEventSequence = 0L;
    }

    /**
     * This is an exit-time copy of the run that a late completion line turns into a completion
     * event.
     */
    private record PendingExitSnapshot(long runToken, DungeonFloor floor, int score, DungeonScoreSource scoreSource,
                                       int deaths, String secrets, int completedRooms, int personalSecrets,
                                       long startedAtMillis, long exitedAtMillis) {
        /**
         * Null floor, source and secrets are normalized, so a promoted event never carries them as
         * null.
         */
        private PendingExitSnapshot {
            floor = floor == null ? DungeonFloor.UNKNOWN : floor;
            scoreSource = scoreSource == null ? DungeonScoreSource.UNKNOWN : scoreSource;
            secrets = secrets == null ? "" : secrets;
        }

        /**
         * A zero token and zero times make this snapshot unavailable.
         */
        static PendingExitSnapshot none() {
            return new PendingExitSnapshot(0L, DungeonFloor.UNKNOWN, -1, DungeonScoreSource.UNKNOWN,
                    0, "", -1, 0, 0L, 0L);
        }

        /**
         * A snapshot is usable only when it has a run token, a start time and an exit time.
         */
        boolean available() {
            return runToken > 0L && startedAtMillis > 0L && exitedAtMillis > 0L;
        }
    }

}
