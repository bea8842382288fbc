/*
 * Builds a HUD card of dungeon split times and keeps personal bests for each boss phase. Each tick
 * takes the context service's split snapshot and adopts it while in a dungeon. After the player
 * leaves, it keeps the last splits and fills in the finish time from the completion event, or from
 * a completed snapshot, when that matches the same run. A run is identified by its start time, and
 * starts within 2.5 seconds of each other count as one run. Phase durations are the gaps between
 * consecutive end times in the snapshot, plus per-colour dragon times from the M7 tracker; they
 * are rendered as lines and offered to BossPhasePbStore under a floor and phase key.
 */
package com.velreza.modules.dungeon;

import com.velreza.VelreZaClient;
import com.velreza.config.BooleanSetting;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.hud.ArowosHudElement;
import com.velreza.hud.HudCardRenderer;
import com.velreza.hud.HudPlacement;
import com.velreza.skyblock.context.DungeonCompletionEventSnapshot;
import com.velreza.skyblock.context.DungeonFloor;
import com.velreza.skyblock.context.DungeonSplitSnapshot;
import com.velreza.skyblock.context.SkyBlockContext;
import com.velreza.skyblock.context.SkyBlockContextService;
import com.velreza.skyblock.dungeon.BossPhasePbStore;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class DungeonSplitsModule extends ArowosModule implements ArowosHudElement {
    /**
     * Durations under 250 ms or over 15 minutes are not offered as personal bests.
     */
    private static final long MIN_PHASE_MS = 250L;
    private static final long MAX_PHASE_MS = 15L * 60_000L;

    private final BooleanSetting showPbs = setting(new BooleanSetting(
            "show_pbs",
            "Show PB times",
            true
    ));

    private final M7DragonStatueTracker dragons = new M7DragonStatueTracker();
    private final BossPhasePbStore phasePbs = new BossPhasePbStore();
    /**
     * Last known floor; kept after leaving the dungeon so the final lines and PB keys still use
     * the run's floor.
     */
    private DungeonFloor floor = DungeonFloor.UNKNOWN;
    private DungeonSplitSnapshot split = DungeonSplitSnapshot.empty();
    /**
     * Start time of the tracked run; 0 means none, and visible() then hides the card.
     */
    private long runStart;
    /**
     * Whether the previous tick was inside a dungeon; liveLines uses it to decide whether
     * unfinished segments keep counting against the wall clock.
     */
    private boolean wasDungeon;

    public DungeonSplitsModule() {
        super(new ModuleMetadata(
                "dungeon_splits",
                "Dungeon Splits",
                "Floor aware Blood/Portal and F6/F7/M7 boss splits with persistent per phase PBs and M7 dragon PBs.",
                ModuleCategory.DUNGEON,
                false,
                List.of("splits", "blood", "portal", "pb", "maxor", "storm", "goldor", "necron", "sadan", "terracotta", "dragons")
        ));
    }

    @Override
    public void onDisable() {
        clear();
    }

    @Override
    public void tick(Minecraft client) {
        SkyBlockContextService contextService = VelreZaClient.services().context();
        SkyBlockContext context = contextService.get();
        DungeonSplitSnapshot next = contextService.splits();
        // Prefers the split snapshot's start time and falls back to the context's own.
        long contextStart = next.runStartedAtMillis() > 0L
                ? next.runStartedAtMillis()
                : context.runStartedAtMillis();
        // Start times within 2.5s of each other belong to the same run.
        if (context.dungeon() && contextStart > 0L && (runStart == 0L || Math.abs(contextStart - runStart) > 2500L)) {
            // Example: with runStart 10000, a start of 11000 differs by 1000 and keeps the run,
            // while 20000 starts a new one and drops the old splits and dragon state.
            runStart = contextStart;
            split = DungeonSplitSnapshot.empty();
            dragons.reset();
        }
        if (context.dungeon()) {
            // An UNKNOWN floor reading never overwrites a floor already learned.
            if (context.floor() != DungeonFloor.UNKNOWN) {
                floor = context.floor();
            }
            split = next;
            // The dragon tracker is only fed on M7, using the Necron end time; on any other floor
            // its state is reset.
            if (floor == DungeonFloor.M7) {
                dragons.tick(client, split.m7NecronEndedAtMillis());
            } else {
                dragons.reset();
            }
        } else if (runStart > 0L) {
            // Outside the dungeon the last splits are kept. A finish time is only taken from a
            // completion event, or a completed snapshot, whose start lies within 2.5 seconds of
            // runStart.
            DungeonCompletionEventSnapshot completion = contextService.completionEvent();
            if (completion.available()
                    && Math.abs(completion.startedAtMillis() - runStart) <= 2500L
                    && completion.completedAtMillis() > 0L) {
                if (completion.floor() != DungeonFloor.UNKNOWN) {
                    floor = completion.floor();
                }
                // Fills in only a missing finish time; a snapshot that already has one is left as
                // it is.
                split = withCompletion(split, completion.completedAtMillis());
            } else if (next.runStartedAtMillis() > 0L
                    && Math.abs(next.runStartedAtMillis() - runStart) <= 2500L
                    && next.completedAtMillis() > 0L) {
                split = next;
            }
        }
        // Runs every tick, so each phase is offered to the PB store once its start and end are
        // both known, including after leaving the dungeon.
        recordCompletedBossPbs();
        wasDungeon = context.dungeon();
    }

    @Override
    public boolean visible() {
        // The card hides outside a dungeon even though the run's state is kept.
        return enabled() && runStart > 0L && VelreZaClient.services().context().get().dungeon();
    }

    @Override
    public String previewText() {
        return showPbs.get() ? "Maxor 00:31.420  PB 00:29.902" : "Maxor 00:31.420";
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, HudPlacement placement, boolean editorPreview) {
        List<String> lines = editorPreview ? previewLines() : liveLines();
        HudCardRenderer.lines(graphics, "DUNGEON SPLITS", lines);
    }

    private List<String> previewLines() {
        if (!showPbs.get()) {
            return List.of(
                    "Run          05:21.314",
                    "Blood Open   00:29.870",
                    "Blood Clear  00:17.590",
                    "Portal Entry 00:05.280",
                    "Boss Entry   00:52.740",
                    "Maxor        00:31.420",
                    "Storm        00:42.650",
                    "Terminals    00:37.810",
                    "Goldor       00:15.230",
                    "Necron       00:28.440",
                    "Finish       05:21.314"
            );
        }

        return List.of(
                "Run          05:21.314",
                "Blood Open   00:29.870",
                "Blood Clear  00:17.590",
                "Portal Entry 00:05.280",
                "Boss Entry   00:52.740",
                "Maxor        00:31.420  PB 00:29.902",
                "Storm        00:42.650  PB 00:39.114",
                "Terminals    00:37.810  PB 00:35.228",
                "Goldor       00:15.230  PB 00:13.881",
                "Necron       00:28.440  PB 00:25.716",
                "Finish       05:21.314"
        );
    }

    private List<String> liveLines() {
        long finishAt = split.completedAtMillis();
        // While in a dungeon with no finish, open segments count to the wall clock. Otherwise they
        // freeze at the finish, or at runStart when that is larger. With no finish after leaving,
        // a segment starting at runStart shows 00:00.000, and one starting later shows dashes
        // because its end precedes its start.
        long now = wasDungeon && finishAt <= 0L ? System.currentTimeMillis() : Math.max(finishAt, runStart);
        List<String> lines = new ArrayList<>();
        long bloodOpen = split.bloodOpenedAtMillis();
        long bloodClear = split.bloodClearedAtMillis();
        long bossEntry = split.bossEnteredAtMillis();

        lines.add("Run          " + formatDuration(runStart, finishAt > 0L ? finishAt : now));
        lines.add("Blood Open   " + liveSegment(runStart, bloodOpen, now));
        lines.add("Blood Clear  " + gatedSegment(bloodOpen, bloodClear, now));
        lines.add("Portal Entry " + gatedSegment(bloodClear, bossEntry, now));
        // Shows the fixed time from run start to boss entry once known, and otherwise a time still
        // counting from run start.
        lines.add("Boss Entry   " + (bossEntry > 0L ? formatDuration(runStart, bossEntry) : liveSegment(runStart, 0L, now)));

        // Only F6/M6 and F7/M7 get boss phase lines; other floors show the generic lines and
        // Finish.
        if (floor == DungeonFloor.F6 || floor == DungeonFloor.M6) {
            addF6(lines, bossEntry, finishAt, now);
        } else if (floor == DungeonFloor.F7 || floor == DungeonFloor.M7) {
            addF7(lines, bossEntry, finishAt, now);
        }

        lines.add("Finish       " + (finishAt > 0L ? formatDuration(runStart, finishAt) : "--:--.---"));
        return lines;
    }

    private void addF6(List<String> lines, long bossEntry, long finishAt, long now) {
        long terracottaEnd = split.f6TerracottasEndedAtMillis();
        long giantsEnd = split.f6GiantsEndedAtMillis();
        lines.add(phaseLine("Terracottas", "TERRACOTTAS", bossEntry, terracottaEnd, now));
        lines.add(phaseLine("Giants", "GIANTS", terracottaEnd, giantsEnd, now));
        lines.add(phaseLine("Sadan", "SADAN", giantsEnd, finishAt, now));
    }

    private void addF7(List<String> lines, long bossEntry, long finishAt, long now) {
        long maxorEnd = split.f7MaxorEndedAtMillis();
        long stormEnd = split.f7StormEndedAtMillis();
        long terminalsEnd = split.f7TerminalsEndedAtMillis();
        long goldorEnd = split.f7GoldorEndedAtMillis();

        lines.add(phaseLine("Maxor", "MAXOR", bossEntry, maxorEnd, now));
        lines.add(phaseLine("Storm", "STORM", maxorEnd, stormEnd, now));
        lines.add(phaseLine("Terminals", "TERMINALS", stormEnd, terminalsEnd, now));
        lines.add(phaseLine("Goldor", "GOLDOR", terminalsEnd, goldorEnd, now));

        if (floor == DungeonFloor.M7) {
            long necronEnd = split.m7NecronEndedAtMillis();
            lines.add(phaseLine("Necron", "NECRON", goldorEnd, necronEnd, now));
            // The Dragons phase runs from Necron's end to the finish, with the tracker's completed
            // count out of 5 in its label.
            lines.add(phaseLine("Dragons " + dragons.completedCount() + "/5", "DRAGONS", necronEnd, finishAt, now));
            addDragon(lines, M7DragonStatueTracker.DragonColor.ORANGE, necronEnd, now);
            addDragon(lines, M7DragonStatueTracker.DragonColor.RED, necronEnd, now);
            addDragon(lines, M7DragonStatueTracker.DragonColor.GREEN, necronEnd, now);
            addDragon(lines, M7DragonStatueTracker.DragonColor.BLUE, necronEnd, now);
            addDragon(lines, M7DragonStatueTracker.DragonColor.PURPLE, necronEnd, now);
        } else {
            lines.add(phaseLine("Necron", "NECRON", goldorEnd, finishAt, now));
        }
    }

    private void addDragon(
            List<String> lines,
            M7DragonStatueTracker.DragonColor color,
            long p5Start,
            long now
    ) {
        long destroyed = dragons.destroyedAt(color);
        // Each dragon is timed from Necron's end (the p5Start argument) to that colour's destroy
        // time; an undestroyed dragon keeps counting like any open segment.
        lines.add(phaseLine(color.label() + " Dragon", "DRAGON_" + color.name(), p5Start, destroyed, now));
    }

    private String phaseLine(String label, String phaseKey, long start, long end, long now) {
        // Labels are padded to 13 columns to line up with the fixed lines, so "Maxor" gets 8
        // trailing spaces; labels of 13 or more characters get a single space.
        String padded = label.length() >= 13 ? label + " " : String.format("%-13s", label);
        String current = gatedSegment(start, end, now);
        if (!showPbs.get()) {
            return padded + current;
        }

        long best = phasePbs.best(pbKey(phaseKey));
        // The PB store's Long.MAX_VALUE result is shown as dashes.
        return padded + current + "  PB " + (best == Long.MAX_VALUE ? "--:--.---" : DungeonTimerModule.format(best));
    }

    /**
     * Copies every split field and fills completedAt only when it is still unset.
     */
    private static DungeonSplitSnapshot withCompletion(DungeonSplitSnapshot value, long completedAt) {
        if (value == null) {
            return DungeonSplitSnapshot.empty();
        }
        if (value.completedAtMillis() > 0L) {
            return value;
        }
        return new DungeonSplitSnapshot(
                value.runStartedAtMillis(),
                value.bloodOpenedAtMillis(),
                value.bloodClearedAtMillis(),
                value.bossEnteredAtMillis(),
                value.f6TerracottasEndedAtMillis(),
                value.f6GiantsEndedAtMillis(),
                value.f7MaxorEndedAtMillis(),
                value.f7StormEndedAtMillis(),
                value.f7TerminalsEndedAtMillis(),
                value.f7GoldorEndedAtMillis(),
                value.m7NecronEndedAtMillis(),
                completedAt
        );
    }

    /**
     * Uses the same phase boundaries and keys as addF6 and addF7, so a recorded PB is the one the
     * matching line displays.
     */
    private void recordCompletedBossPbs() {
        if (floor == DungeonFloor.UNKNOWN || runStart <= 0L) return;
        long bossEntry = split.bossEnteredAtMillis();
        long finish = split.completedAtMillis();
        if (floor == DungeonFloor.F6 || floor == DungeonFloor.M6) {
            long terracottaEnd = split.f6TerracottasEndedAtMillis();
            long giantsEnd = split.f6GiantsEndedAtMillis();
            recordPhase("TERRACOTTAS", bossEntry, terracottaEnd);
            recordPhase("GIANTS", terracottaEnd, giantsEnd);
            recordPhase("SADAN", giantsEnd, finish);
            return;
        }
        if (floor == DungeonFloor.F7 || floor == DungeonFloor.M7) {
            long maxorEnd = split.f7MaxorEndedAtMillis();
            long stormEnd = split.f7StormEndedAtMillis();
            long terminalsEnd = split.f7TerminalsEndedAtMillis();
            long goldorEnd = split.f7GoldorEndedAtMillis();
            recordPhase("MAXOR", bossEntry, maxorEnd);
            recordPhase("STORM", maxorEnd, stormEnd);
            recordPhase("TERMINALS", stormEnd, terminalsEnd);
            recordPhase("GOLDOR", terminalsEnd, goldorEnd);
            if (floor == DungeonFloor.M7) {
                long necronEnd = split.m7NecronEndedAtMillis();
                recordPhase("NECRON", goldorEnd, necronEnd);
                recordPhase("DRAGONS", necronEnd, finish);
                for (M7DragonStatueTracker.DragonColor color : M7DragonStatueTracker.DragonColor.values()) {
                    long destroyed = dragons.destroyedAt(color);
                    recordPhase("DRAGON_" + color.name(), necronEnd, destroyed);
                }
            } else {
                recordPhase("NECRON", goldorEnd, finish);
            }
        }
    }

    private void recordPhase(String phaseKey, long start, long end) {
        // Example: start 100000 and end 131420 give 31420 ms, which is offered to the store; an
        // unset start, or an end not after the start, records nothing.
        if (start <= 0L || end <= start) return;
        long elapsed = end - start;
        if (elapsed < MIN_PHASE_MS || elapsed > MAX_PHASE_MS) return;
        phasePbs.updateIfBetter(pbKey(phaseKey), elapsed);
    }

    private String pbKey(String phaseKey) {
        // Keys combine floor and phase, such as "M7:MAXOR", so each floor keeps its own bests.
        return floor.name() + ":" + phaseKey;
    }

    private String gatedSegment(long start, long end, long now) {
        if (start <= 0L) return "--:--.---";
        return liveSegment(start, end, now);
    }

    private String liveSegment(long start, long end, long now) {
        if (start <= 0L) return "--:--.---";
        return formatDuration(start, end > 0L ? end : now);
    }

    private String formatDuration(long start, long end) {
        // Missing or reversed times show dashes instead of a negative duration.
        if (start <= 0L || end <= 0L || end < start) return "--:--.---";
        return DungeonTimerModule.format(end - start);
    }

    /**
     * Resets run state and the dragon tracker on disable; phasePbs is not touched, so stored bests
     * remain.
     */
    private void clear() {
        floor = DungeonFloor.UNKNOWN;
        split = DungeonSplitSnapshot.empty();
        runStart = 0L;
        wasDungeon = false;
        dragons.reset();
    }
}
