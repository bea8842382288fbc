/*
 * Prints a colored chat report of a completed dungeon run, once per completion, using the
 * completion sequence in the dungeon intelligence service's snapshot to tell runs apart. tick
 * moves a sequence above sentSequence into a pending state and refreshes the held snapshot while
 * that sequence stays current. It prints only after the settle time, only while a player exists,
 * and only once member data is present or the grace period has passed. buildReport assembles a
 * header, optional run totals, identity and stats lines for each member, and a footer, with small
 * helpers formatting each piece.
 */
package com.velreza.modules.dungeon;

import com.velreza.VelreZaClient;
import com.velreza.config.BooleanSetting;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.skyblock.context.ClientChatSender;
import com.velreza.skyblock.dungeon.DungeonIntelligenceService;
import com.velreza.skyblock.dungeon.DungeonPartyTracker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class EndRunPartyStatsModule extends ArowosModule {
    /**
     * Minimum wait after a new completion is first seen before anything is printed; during it,
     * later snapshots for the same sequence can replace the held one.
     */
    private static final long FINAL_SETTLE_MS = 1_500L;

    // Longest wait for member data before the report is sent without it.
    private static final long MEMBER_TELEMETRY_GRACE_MS = 4_000L;
    private final BooleanSetting showClass = setting(new BooleanSetting("show_class", "Show dungeon class", true));
    private final BooleanSetting runSummary = setting(new BooleanSetting("run_summary", "Show run totals first", true));
    /**
     * Zero means no report is pending; otherwise this holds the completion sequence being waited
     * on, and pendingSince holds when it was first seen.
     */
    private long pendingSequence;
    private long pendingSince;
    /**
     * Highest completion sequence already reported; only a snapshot with a larger sequence starts
     * a new report.
     */
    private long sentSequence;
    private DungeonIntelligenceService.CompletedRunSnapshot pendingSnapshot;

    public EndRunPartyStatsModule() {
        super(new ModuleMetadata("live_party_stats", "End Run Party Stats",
                "Show a colored client side contribution report for room clears, observed secrets, deaths and puzzles once a completed run is detected.",
                ModuleCategory.DUNGEON, false,
                List.of("party stats", "rooms", "secrets", "deaths", "puzzles", "end run")));
    }

    @Override
    public void onEnable() {
        DungeonIntelligenceService.CompletedRunSnapshot snapshot =
                VelreZaClient.services().dungeonIntelligence().completedRun();
        // Treating an already available completion as sent keeps enabling the module after a run
        // from printing a report for that old run.
        this.sentSequence = snapshot.available() ? snapshot.completionSequence() : 0L;
        this.pendingSequence = 0L;
        this.pendingSince = 0L;
        this.pendingSnapshot = null;
    }

    @Override
    public void onDisable() {
        // Only the pending report is dropped here; sentSequence is left for onEnable to set again.
        this.pendingSequence = 0L;
        this.pendingSince = 0L;
        this.pendingSnapshot = null;
    }

    @Override
    public void tick(Minecraft client) {
        DungeonIntelligenceService.CompletedRunSnapshot snapshot =
                VelreZaClient.services().dungeonIntelligence().completedRun();
        long now = System.currentTimeMillis();

        // The tick that first sees a new completion only records it and returns, so the earliest
        // print comes FINAL_SETTLE_MS later.
        if (this.pendingSequence == 0L) {
            if (snapshot.available() && snapshot.completionSequence() > this.sentSequence) {
                this.pendingSequence = snapshot.completionSequence();
                this.pendingSince = now;
                this.pendingSnapshot = snapshot;
            }
            return;
        }

        // Keeping the newest snapshot for the pending sequence lets the report use data that kept
        // arriving after completion; a snapshot with a different sequence is ignored here.
        if (snapshot.available() && snapshot.completionSequence() == this.pendingSequence) {
            this.pendingSnapshot = snapshot;
        }

        if (now - this.pendingSince < FINAL_SETTLE_MS) {
            return;
        }

        // Without a player the pending state is kept and the check repeats on the next tick.
        if (client == null || client.player == null) {
            return;
        }

        DungeonIntelligenceService.CompletedRunSnapshot report = this.pendingSnapshot;
        if (report == null || !report.available() || report.completionSequence() != this.pendingSequence) {
            return;
        }

        // Without member data, wait out the grace period before reporting.
        if (report.members().isEmpty() && now - this.pendingSince < MEMBER_TELEMETRY_GRACE_MS) {
            // With no members, a report settles at 1,500 ms but waits until 4,000 ms; if a
            // refreshed snapshot brings members at 2,500 ms it prints then, otherwise it prints at
            // 4,000 ms with no member lines.
            return;
        }

        for (Component line : buildReport(report)) ClientChatSender.showLocal(client, line);

        // Recording the sequence as sent and clearing the pending state makes each completion
        // print only once.
        this.sentSequence = report.completionSequence();
        this.pendingSequence = 0L;
        this.pendingSince = 0L;
        this.pendingSnapshot = null;
    }

    private List<Component> buildReport(DungeonIntelligenceService.CompletedRunSnapshot run) {
        List<DungeonPartyTracker.MemberSnapshot> members = run.members();
        String floor = run.floor().name();
        int creditedPuzzles = members.stream().mapToInt(DungeonPartyTracker.MemberSnapshot::puzzles).sum();
        // The puzzle total is the larger of the map count and the sum credited to members, so
        // neither source can lower it.
        int totalPuzzles = Math.max(run.mapCompletedPuzzles(), creditedPuzzles);
        // Rooms take the larger of the map and tracked counts, floored at 0 and capped by the map
        // total when one is known: 30 total, 28 on the map and 31 tracked give 30, shown as 30/30;
        // with no map total, only the tracked count is used.
        int roomsDone = run.mapTotalRooms() > 0
                ? Math.min(run.mapTotalRooms(), Math.max(Math.max(0, run.mapCompletedRooms()), Math.max(0, run.completedRooms())))
                : Math.max(0, run.completedRooms());

        List<Component> lines = new ArrayList<>();
        MutableComponent header = Component.literal("━━━━━━━━ ").withStyle(ChatFormatting.DARK_AQUA)
                .append(Component.literal("VelreZa").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                .append(Component.literal(" • ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(floor).withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD))
                .append(Component.literal(" ━━━━━━━━").withStyle(ChatFormatting.DARK_AQUA));
        lines.add(header);

        // Only the summary depends on this setting; the header, member lines and footer are always
        // added.
        if (runSummary.get()) {
            lines.add(Component.literal("Run Summary").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
            MutableComponent primary = Component.literal("  ").withStyle(ChatFormatting.DARK_GRAY);
            appendPlayerStat(primary, "Rooms", run.mapTotalRooms() > 0 ? roomsDone + "/" + run.mapTotalRooms()
                    : Integer.toString(roomsDone), ChatFormatting.AQUA);
            // A blank secrets string from the snapshot is shown as ?.
            appendPlayerStat(primary, "Secrets", run.secrets().isBlank() ? "?" : run.secrets(), ChatFormatting.GREEN);
            appendPlayerStat(primary, "Deaths", Integer.toString(Math.max(0, run.deaths())),
                    run.deaths() > 0 ? ChatFormatting.RED : ChatFormatting.GREEN);
            lines.add(primary);

            MutableComponent secondary = Component.literal("  ").withStyle(ChatFormatting.DARK_GRAY);
            appendPlayerStat(secondary, "Puzzles", Integer.toString(totalPuzzles), ChatFormatting.LIGHT_PURPLE);
            // A negative score leaves the Score entry out of the line.
            if (run.score() >= 0) appendPlayerStat(secondary, "Score", Integer.toString(run.score()), ChatFormatting.WHITE);
            lines.add(secondary);
        }

        for (DungeonPartyTracker.MemberSnapshot member : members) {
            MutableComponent identity = Component.literal("• ").withStyle(ChatFormatting.DARK_AQUA)
                    .append(Component.literal(member.name()).withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD));
            if (showClass.get()) {
                // fullClassName normalises the class before classColor matches it, so mixed-case
                // input still gets its colour and a missing class shows as Unknown in gray.
                String clazz = fullClassName(member.clazz());
                identity.append(Component.literal("  [").withStyle(ChatFormatting.DARK_GRAY))
                        .append(Component.literal(clazz).withStyle(classColor(clazz)))
                        .append(Component.literal("]").withStyle(ChatFormatting.DARK_GRAY));
            }
            lines.add(identity);

            MutableComponent stats = Component.literal("   ").withStyle(ChatFormatting.DARK_GRAY);
            appendPlayerStat(stats, "Rooms", Integer.toString(Math.max(0, member.rooms())), ChatFormatting.AQUA);
            // For your own entry the larger of the tracked count and personalSecrets is shown, so
            // 5 tracked and 7 personal shows 7; other members' counts get a ~ prefix when marked
            // estimated.
            int memberSecrets = member.self() ? Math.max(member.secrets(), run.personalSecrets()) : member.secrets();
            boolean estimatedSecrets = !member.self() && member.secretsEstimated();
            appendPlayerStat(stats, "Secrets", (estimatedSecrets ? "~" : "") + Math.max(0, memberSecrets),
                    ChatFormatting.GREEN);
            appendPlayerStat(stats, "Deaths", Integer.toString(Math.max(0, member.deaths())),
                    member.deaths() > 0 ? ChatFormatting.RED : ChatFormatting.GREEN);
            appendPlayerStat(stats, "Puzzles", Integer.toString(Math.max(0, member.puzzles())), ChatFormatting.LIGHT_PURPLE);
            lines.add(stats);
        }
        lines.add(Component.literal("━━━━━━━━━━━━━━━━━━━━━━━━").withStyle(ChatFormatting.DARK_AQUA));
        return List.copyOf(lines);
    }

    private static void appendPlayerStat(MutableComponent line, String label, String value, ChatFormatting valueColor) {
        // Each line starts with spaces only, which isBlank treats as blank, so the first stat gets
        // no separator and every later one is preceded by a dot separator.
        if (!line.getString().isBlank()) line.append(Component.literal("  •  ").withStyle(ChatFormatting.DARK_GRAY));
        line.append(Component.literal(label + ": ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(value).withStyle(valueColor));
    }

    private static ChatFormatting classColor(String clazz) {
        if (clazz == null) return ChatFormatting.GRAY;
        // Matching trims and lowercases, so Mage, mage and MAGE all map to aqua; any other value,
        // including Unknown, is gray.
        return switch (clazz.trim().toLowerCase()) {
            case "mage" -> ChatFormatting.AQUA;
            case "archer" -> ChatFormatting.GREEN;
            case "berserk" -> ChatFormatting.RED;
            case "tank" -> ChatFormatting.DARK_GREEN;
            case "healer" -> ChatFormatting.LIGHT_PURPLE;
            default -> ChatFormatting.GRAY;
        };
    }

    private static String fullClassName(String clazz) {
        // Null, blank and ? all become Unknown, which also keeps the substring calls below away
        // from an empty string.
        if (clazz == null || clazz.isBlank() || clazz.equals("?")) return "Unknown";
        String clean = clazz.trim();
        // Only the first letter is capitalised after trimming, so " bERSERK" becomes Berserk.
        return clean.substring(0, 1).toUpperCase() + clean.substring(1).toLowerCase();
    }
}
