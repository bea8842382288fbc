/*
 * Keeps the current SkyBlockContext up to date from repeated tick calls: it reads the sidebar and
 * tab list, parses them and merges the result with run-tracker state and mayor data. It also sends
 * rising-edge use and attack presses that could pick up a secret to the run tracker, and finds run
 * completion from world evidence (a reward chest screen, chest name labels on armor stands, or a
 * group of chests near the player), which it reports to the tracker. A missing world, a new level
 * object or a dungeon-leaving command suspends the run, empties the context, marks chat transport
 * transient and holds back telemetry for a few seconds. get and the snapshot accessors return the
 * latest results.
 */
package com.velreza.skyblock.context;

import com.velreza.skyblock.parsing.DungeonContextParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public final class SkyBlockContextService {
    private final SidebarReader sidebar = new SidebarReader();
    private final TabListReader tab = new TabListReader();
    private final DungeonContextParser parser = new DungeonContextParser();
    private final DungeonRunTracker run = new DungeonRunTracker();
    private final MayorService mayor = new MayorService();
    private SkyBlockContext current = SkyBlockContext.empty();
    private int tickCounter;
    private boolean useKeyDown;
    private boolean attackKeyDown;
    /**
     * Last seen level object, compared by reference to spot a world change.
     */
    private Object levelIdentity;
    /**
     * Counts probe calls so the armor-stand label search runs on every fifth one.
     */
    private int completionProbeTicks;
    /**
     * The scan box is 37 by 37 by 13, or 17,797 blocks, so at 512 blocks per tick a full pass
     * takes 35 ticks.
     */
    private static final int COMPLETION_BLOCK_BUDGET_PER_TICK = 512;
    private static final int COMPLETION_SCAN_WIDTH = 37;
    private static final int COMPLETION_SCAN_DEPTH = 37;
    private static final int COMPLETION_SCAN_HEIGHT = 13;
    private static final int COMPLETION_SCAN_VOLUME =
            COMPLETION_SCAN_WIDTH * COMPLETION_SCAN_DEPTH * COMPLETION_SCAN_HEIGHT;
    private BlockPos completionScanOrigin;
    private int completionScanIndex;
    private int completionScanChests;
    private final BlockPos.MutableBlockPos completionScanCursor = new BlockPos.MutableBlockPos();
    /**
     * Until these times, completion probing and context refresh stay off respectively.
     */
    private long suppressWorldCompletionUntilMillis;
    private long suppressDungeonTelemetryUntilMillis;

    public void tick(Minecraft client) {
        boolean wasDungeonBeforeTick = current.dungeon();
        // With no player or level, all per-world state is reset and telemetry is held for 2
        // seconds; the suppression windows themselves are kept, only extended.
        if (client == null || client.player == null || client.level == null) {
            long now = System.currentTimeMillis();
            current = SkyBlockContext.empty();
            run.suspend(now);
            suppressDungeonTelemetryUntilMillis = Math.max(suppressDungeonTelemetryUntilMillis, now + 2_000L);
            ClientChatSender.markTransportTransient();
            levelIdentity = null;
            tickCounter = 0;
            useKeyDown = false;
            attackKeyDown = false;
            return;
        }

        long now = System.currentTimeMillis();
        // A new level object means a world switch, so the run is suspended and the context rebuilt
        // from scratch after the hold.
        if (levelIdentity != null && levelIdentity != client.level) {
            run.suspend(now);
            ClientChatSender.markTransportTransient();
            current = SkyBlockContext.empty();
            suppressDungeonTelemetryUntilMillis = Math.max(suppressDungeonTelemetryUntilMillis, now + 2_000L);
            tickCounter = 0;
        }
        levelIdentity = client.level;
        boolean useNow = client.options.keyUse.isDown();
        boolean attackNow = client.options.keyAttack.isDown();
        // Only the press edge counts, so a held key registers one action rather than one per tick.
        boolean useEdge = useNow && !useKeyDown;
        boolean attackEdge = attackNow && !attackKeyDown;
        boolean plausibleSecretAction = false;
        // Counts only with no screen open: a use press aimed at a block, or an attack press on a
        // bat.
        if (client.screen == null) {
            if (useEdge && client.hitResult instanceof BlockHitResult) plausibleSecretAction = true;
            if (attackEdge && client.hitResult instanceof EntityHitResult hit && hit.getEntity() instanceof Bat) {
                plausibleSecretAction = true;
            }
        }
        if (plausibleSecretAction) run.markPotentialOwnSecretAction(System.currentTimeMillis());
        useKeyDown = useNow;
        attackKeyDown = attackNow;

        boolean hypixel = isHypixel(client);
        mayor.tick(hypixel);

        // While telemetry is held, the context stays empty but completion probing still runs, with
        // its own suppression check.
        if (now < suppressDungeonTelemetryUntilMillis) {
            probeWorldCompletion(client, now);
            current = SkyBlockContext.empty();
            return;
        }

        // Outside a dungeon, once some lines have been read, a full re-read happens only on every
        // fourth tick (counter values 4, 8, 12 and so on); inside a dungeon, or with nothing read
        // yet, it runs every tick.
        if (++tickCounter % 4 != 0 && !current.dungeon() && (!current.sidebarLines().isEmpty() || !current.tabLines().isEmpty())) {
            return;
        }

        SidebarReader.Snapshot snapshot = sidebar.read(client);
        List<String> sidebarText = new ArrayList<>(snapshot.lines().size() + 1);
        // The objective title, when present, becomes the first sidebar line before the entries.
        if (!snapshot.title().isBlank()) sidebarText.add(snapshot.title());
        sidebarText.addAll(snapshot.lines());
        List<String> tabText = tab.read(client);
        SkyBlockContext observed = parser.parse(hypixel, sidebarText, tabText);
        current = run.merge(observed, mayor.get(), now);
        // A completion detected in the world changes the run state, so merge again.
        if (probeWorldCompletion(client, now)) {
            current = run.merge(observed, mayor.get(), now);
        }
        // Passing out of dungeon state counts as a transport change for party chat pacing.
        if (wasDungeonBeforeTick && !current.dungeon()) {
            ClientChatSender.markTransportTransient();
        }
    }

    public void onGameMessage(String text, boolean overlay) {
        run.onGameMessage(text, overlay);
    }

    public void onClientCommand(String rawCommand) {
        if (rawCommand == null || rawCommand.isBlank()) return;
        // Normalizes the command: "/ /Warp   Hub" becomes "warp hub" after lowercasing, stripping
        // the leading slashes and collapsing spaces.
        String command = rawCommand.trim().toLowerCase(Locale.ROOT);
        while (command.startsWith("/")) command = command.substring(1).trim();
        command = command.replaceAll("\\s+", " ");

        // Only exact matches count, so "warp hub now" does not leave the dungeon here.
        boolean leavesDungeon = command.equals("hub")
                || command.equals("l")
                || command.equals("lobby")
                || command.equals("warp hub")
                || command.equals("warp dh")
                || command.equals("warp dungeon_hub")
                || command.equals("warp dungeonhub");
        if (!leavesDungeon) return;

        long now = System.currentTimeMillis();
        // Leaving the dungeon: clear state and hold off completion detection and telemetry for a while.
        run.suspend(now);
        current = SkyBlockContext.empty();
        // Completion detection stays off for 12 seconds, and telemetry for at least 4 seconds,
        // keeping any later existing hold.
        suppressWorldCompletionUntilMillis = now + 12_000L;
        suppressDungeonTelemetryUntilMillis = Math.max(suppressDungeonTelemetryUntilMillis, now + 4_000L);
        completionProbeTicks = 0;
        resetCompletionBlockScan();
        ClientChatSender.markTransportTransient();
    }

    public void markPotentialOwnSecretAction() {
        run.markPotentialOwnSecretAction(System.currentTimeMillis());
    }

    private boolean probeWorldCompletion(Minecraft client, long now) {
        // Checks run cheapest first: the open screen title on every call, armor-stand labels every
        // fifth call, then a slice of the block scan; any hit resets the scan and reports
        // completion to the run tracker.
        if (now < suppressWorldCompletionUntilMillis || !run.expectsWorldCompletionSignal(now)) {
            resetCompletionBlockScan();
            completionProbeTicks = 0;
            return false;
        }
        if (isRewardChestScreen(client)) {
            resetCompletionBlockScan();
            run.onWorldCompletionSignal(now);
            return true;
        }
        if (++completionProbeTicks >= 5) {
            completionProbeTicks = 0;
            if (hasRewardChestLabels(client)) {
                resetCompletionBlockScan();
                run.onWorldCompletionSignal(now);
                return true;
            }
        }
        // A scan still in progress returns false and resumes from its saved index next call.
        if (!advanceRewardChestClusterScan(client, COMPLETION_BLOCK_BUDGET_PER_TICK)) {
            return false;
        }
        resetCompletionBlockScan();
        run.onWorldCompletionSignal(now);
        return true;
    }

    private boolean isRewardChestScreen(Minecraft client) {
        if (client == null || client.screen == null) return false;
        String title = client.screen.getTitle().getString().toLowerCase(Locale.ROOT);
        return title.contains("wood chest")
                || title.contains("gold chest")
                || title.contains("diamond chest")
                || title.contains("emerald chest")
                || title.contains("obsidian chest")
                || title.contains("bedrock chest");
    }

    /**
     * Looks for a cluster of four or more chests in the volume around the player.
     * The scan is spread across ticks, checking at most {@code budget} blocks per call.
     */
    private boolean advanceRewardChestClusterScan(Minecraft client, int budget) {
        if (client == null || client.player == null || client.level == null) return false;

        BlockPos playerPos = client.player.blockPosition();
        // Restart the scan around the player if they moved too far from the current origin.
        if (completionScanOrigin == null
                || Math.abs(playerPos.getX() - completionScanOrigin.getX()) > 8
                || Math.abs(playerPos.getY() - completionScanOrigin.getY()) > 6
                || Math.abs(playerPos.getZ() - completionScanOrigin.getZ()) > 8) {
            completionScanOrigin = playerPos.immutable();
            completionScanIndex = 0;
            completionScanChests = 0;
        }

        // At least one block is checked even when the budget is zero or negative.
        int remaining = Math.max(1, budget);
        while (remaining-- > 0 && completionScanIndex < COMPLETION_SCAN_VOLUME) {
            // The index is decoded with x varying fastest, then z, then y: index 0 is offset (-18,
            // -6, -18), index 37 is (-18, -6, -17), and index 17,796 is (18, 6, 18).
            int linear = completionScanIndex++;
            int x = linear % COMPLETION_SCAN_WIDTH - 18;
            linear /= COMPLETION_SCAN_WIDTH;
            int z = linear % COMPLETION_SCAN_DEPTH - 18;
            int y = linear / COMPLETION_SCAN_DEPTH - 6;
            completionScanCursor.set(
                    completionScanOrigin.getX() + x,
                    completionScanOrigin.getY() + y,
                    completionScanOrigin.getZ() + z
            );
            // Blocks in unloaded chunks are skipped without counting.
            if (!client.level.hasChunkAt(completionScanCursor)) continue;
            BlockState state = client.level.getBlockState(completionScanCursor);
            // The count builds up across ticks for the same origin, and the fourth chest or
            // trapped chest anywhere in the box succeeds, whether or not the chests touch.
            if ((state.is(Blocks.CHEST) || state.is(Blocks.TRAPPED_CHEST))
                    && ++completionScanChests >= 4) {
                return true;
            }
        }
        // A full pass without four chests resets, so the next call starts a fresh pass around the
        // player.
        if (completionScanIndex >= COMPLETION_SCAN_VOLUME) resetCompletionBlockScan();
        return false;
    }

    private void resetCompletionBlockScan() {
        completionScanOrigin = null;
        completionScanIndex = 0;
        completionScanChests = 0;
    }

    private boolean hasRewardChestLabels(Minecraft client) {
        if (client == null || client.player == null || client.level == null) return false;
        // The search box reaches 24 blocks out horizontally and 10 vertically, and only living
        // armor stands with a custom name are checked.
        AABB search = client.player.getBoundingBox().inflate(24.0D, 10.0D, 24.0D);
        int labels = 0;
        for (ArmorStand stand : client.level.getEntitiesOfClass(
                ArmorStand.class, search, entity -> entity.isAlive() && entity.getCustomName() != null)) {
            String name = stand.getCustomName().getString().toLowerCase(Locale.ROOT);
            if (name.contains("wood chest")
                    || name.contains("gold chest")
                    || name.contains("diamond chest")
                    || name.contains("emerald chest")
                    || name.contains("obsidian chest")
                    || name.contains("bedrock chest")) {
                // Require several nearby reward-chest labels rather than a single one.
                if (++labels >= 3) return true;
            }
        }
        return false;
    }

    private boolean isHypixel(Minecraft client) {
        ServerData data = client.getCurrentServer();
        if (data == null || data.ip == null) return false;
        // Substring matching also accepts subdomains of these hosts.
        String host = data.ip.toLowerCase(Locale.ROOT);
        return host.contains("hypixel.net") || host.contains("hypixel.io");
    }

    public SkyBlockContext get() {
        return current;
    }

    public DungeonSplitSnapshot splits() {
        return run.splits();
    }

    public DungeonDeathEventSnapshot deathEvent() {
        return run.deathEvent();
    }

    public DungeonSecretEventSnapshot secretEvent() {
        return run.secretEvent();
    }

    public DungeonCompletionEventSnapshot completionEvent() {
        return run.completionEvent();
    }

    /**
     * Unlike the missing-world path in tick, this also clears the suppression windows and the run
     * tracker's stored state.
     */
    public void clear() {
        current = SkyBlockContext.empty();
        run.clear();
        tickCounter = 0;
        useKeyDown = false;
        attackKeyDown = false;
        levelIdentity = null;
        completionProbeTicks = 0;
        resetCompletionBlockScan();
        suppressWorldCompletionUntilMillis = 0L;
        suppressDungeonTelemetryUntilMillis = 0L;
    }
}
