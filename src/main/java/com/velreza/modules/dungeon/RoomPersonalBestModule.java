/*
 * Times each dungeon room from the moment the player enters it until the dungeon intelligence
 * service reports it cleared. Bests are keyed by a room signature, so the same physical room
 * shares one best time across rotations. tick resets state when the player leaves the dungeon,
 * when the boss starts or when a new run starts, and it starts or continues timing the current
 * room. It then scans clear events after a sequence cursor for one that matches the active room. A
 * matching clear lasting between 0.75 s and 10 minutes updates RoomPbStore, sets a result line
 * shown for 4 seconds and may push a notification; render draws the live timer, or the last result
 * when no room is active.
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
import com.velreza.notification.Notification;
import com.velreza.skyblock.context.SkyBlockContext;
import com.velreza.skyblock.dungeon.DungeonIntelligenceService;
import com.velreza.skyblock.dungeon.RoomPbStore;
import com.velreza.skyblock.dungeonmap.DungeonMapTopology;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Times the player from dungeon-map room entry to completion, then stores a
 * rotation-independent physical-room PB.
 */
public final class RoomPersonalBestModule extends ArowosModule implements ArowosHudElement {
    private final BooleanSetting notifyPb = setting(new BooleanSetting("notify_pb", "Notify on Room PB", true));
    private final BooleanSetting showHud = setting(new BooleanSetting("show_hud", "Show Room PB HUD", true));
    private final RoomPbStore pbStore = new RoomPbStore();
    private final BooleanSetting includeBlood = setting(new BooleanSetting("include_blood", "Track Blood room PB", false));

    /**
     * A blank id means no active room; the signature may stay blank at first and is filled in on a
     * later tick.
     */
    private String activeRoomId = "";
    private String activeSignature = "";
    /**
     * A value of 0 means no room is being timed; render and the clear matching both test for this.
     */
    private long enteredAt;
    /**
     * Center of the active room, used by samePhysicalRoom's 24-block distance test.
     */
    private int activeCenterX;
    private int activeCenterZ;
    /**
     * Highest clear-event sequence already scanned, passed to clearEventsAfter.
     */
    private long lastClearSequence;
    private long runId;
    private String lastResult = "";
    /**
     * Time after which the result text is cleared at the start of tick.
     */
    private long lastResultUntil;

    public RoomPersonalBestModule() {
        super(new ModuleMetadata("room_personal_best", "Room PB",
                "Time each physical dungeon room from entry to its white/green checkmark and save a local rotation independent PB.",
                ModuleCategory.DUNGEON, false, List.of("room pb", "room timer", "personal best", "clear time", "speedrun")));
    }

    @Override
    public void tick(Minecraft client) {
        SkyBlockContext context = VelreZaClient.services().context().get();
        long now = System.currentTimeMillis();
        // The result expires before the dungeon checks, so it clears even on ticks that return
        // early.
        if (lastResultUntil > 0L && now >= lastResultUntil) {
            lastResult = "";
            lastResultUntil = 0L;
        }
        if (!context.dungeon()) {
            resetAll();
            return;
        }
        // Once the boss phase starts, room timing stops but the last result stays visible.
        if (context.bossStartedAtMillis() > 0L) {
            resetActiveKeepResult();
            return;
        }
        // A different run start time resets all room state and moves the clear cursor back to 0.
        if (context.runStartedAtMillis() != runId) {
            runId = context.runStartedAtMillis();
            resetAll();
            lastClearSequence = 0L;
        }

        DungeonIntelligenceService intelligence = VelreZaClient.services().dungeonIntelligence();
        DungeonMapTopology.Room room = intelligence.currentRoom(client);
        // Only rooms that are not yet completed and are of a trackable type start or continue a
        // timer.
        if (room != null && !room.completed() && trackable(room)) {
            if (activeRoomId.isBlank()) {
                startRoom(client, room);
            } else if (activeSignature.isBlank()) {
                activeSignature = intelligence.roomSignature(client, room);
            } else if (!room.id().equals(activeRoomId)) {
                String nextSignature = intelligence.roomSignature(client, room);
                if (samePhysicalRoom(room) && !nextSignature.isBlank() && nextSignature.equals(activeSignature)) {
                    activeRoomId = room.id();
                    activeCenterX = room.centerWorldX();
                    activeCenterZ = room.centerWorldZ();
                } else {
                    startRoom(client, room);
                }
            }
        } else if (room == null || (!activeRoomId.isBlank() && !samePhysicalRoom(room))) {
            resetActiveKeepResult();
        }

        for (DungeonIntelligenceService.ClearEvent clear : intelligence.clearEventsAfter(lastClearSequence)) {
            // The cursor moves past every scanned event, including the skipped ones.
            lastClearSequence = Math.max(lastClearSequence, clear.sequence());
            // An event is skipped when nothing is being timed, the signature is unknown, or the
            // clear belongs to neither the active id nor a room within 24 blocks.
            if (enteredAt <= 0L || activeSignature.isBlank() || clear.room() == null
                    || (!clear.roomId().equals(activeRoomId) && !samePhysicalRoom(clear.room()))) {
                continue;
            }
            long elapsed = clear.atMillis() - enteredAt;
            // Entering at 10000 and clearing at 28421 gives 18421 ms, which lies inside the 750 ms
            // to 600000 ms window and is recorded.
            if (elapsed >= 750L && elapsed <= 10L * 60_000L) {
                // The old best is read before the update so the notification can show the
                // improvement.
                long previous = pbStore.best(activeSignature);
                boolean pb = pbStore.updateIfBetter(activeSignature, elapsed);
                lastResult = (pb ? "PB " : "ROOM ") + DungeonTimerModule.format(elapsed);
                // The result stays visible until 4 s after the clear time.
                lastResultUntil = clear.atMillis() + 4_000L;
                if (pb && notifyPb.get()) {
                    VelreZaClient.services().notifications().push(Notification.of(
                            "ROOM PB", DungeonTimerModule.format(elapsed)
                            + (previous == Long.MAX_VALUE ? "" : "  (-" + DungeonTimerModule.format(previous - elapsed) + ")"),
                            2_600L, 4));
                }
            }
            // A matching clear ends timing even when it falls outside the window, and the break
            // leaves any later events for the next tick.
            resetActiveKeepResult();
            break;
        }
    }

    private void startRoom(Minecraft client, DungeonMapTopology.Room room) {
        activeRoomId = room.id();
        activeSignature = VelreZaClient.services().dungeonIntelligence().roomSignature(client, room);
        activeCenterX = room.centerWorldX();
        activeCenterZ = room.centerWorldZ();
        enteredAt = System.currentTimeMillis();
        lastResult = "";
        lastResultUntil = 0L;
    }

    /**
     * Compares the horizontal distance between centers: dx 20 and dz 10 give 500, which is at most
     * 576 and so counts as the same room.
     */
    private boolean samePhysicalRoom(DungeonMapTopology.Room room) {
        if (room == null || activeRoomId.isBlank()) {
            return false;
        }
        double dx = room.centerWorldX() - activeCenterX;
        double dz = room.centerWorldZ() - activeCenterZ;
        return dx * dx + dz * dz <= 24.0 * 24.0;
    }

    /**
     * Entrance and Fairy rooms are never timed, and Blood rooms only when the setting allows it.
     */
    private boolean trackable(DungeonMapTopology.Room room) {
        return room.type() != DungeonMapTopology.RoomType.ENTRANCE
                && room.type() != DungeonMapTopology.RoomType.FAIRY
                && (includeBlood.get() || room.type() != DungeonMapTopology.RoomType.BLOOD);
    }

    private void resetAll() {
        resetActiveKeepResult();
        lastResult = "";
        lastResultUntil = 0L;
    }

    /**
     * Stops timing but keeps lastResult, so the result can still be shown afterwards.
     */
    private void resetActiveKeepResult() {
        activeRoomId = "";
        activeSignature = "";
        enteredAt = 0L;
        activeCenterX = 0;
        activeCenterZ = 0;
    }

    /**
     * The card shows only while a room is being timed or a result is pending.
     */
    @Override public boolean visible() {
        return enabled() && showHud.get() && VelreZaClient.services().context().get().dungeon()
                && (enteredAt > 0L || !lastResult.isBlank());
    }
    @Override public boolean editorEnabled() { return showHud.get(); }
    @Override public String previewText() { return "ROOM 00:18.421  PB 00:21.039"; }

    @Override
    public void render(GuiGraphicsExtractor graphics, HudPlacement placement, boolean editor) {
        if (editor) {
            HudCardRenderer.single(graphics, "ROOM PB", "00:18.421  PB 00:21.039");
            return;
        }
        // When no room is active, the last result is shown; visible() hides the card if that
        // result is blank.
        if (enteredAt <= 0L) {
            HudCardRenderer.single(graphics, "ROOM PB", lastResult);
            return;
        }
        long current = System.currentTimeMillis() - enteredAt;
        // With no signature there is no stored best to look up, so the PB part shows placeholders.
        long stored = activeSignature.isBlank() ? Long.MAX_VALUE : pbStore.best(activeSignature);
        String value = DungeonTimerModule.format(current) + "  PB "
                + (stored == Long.MAX_VALUE ? "--:--.---" : DungeonTimerModule.format(stored));
        HudCardRenderer.single(graphics, "ROOM PB", value);
    }
}
