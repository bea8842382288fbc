/*
 * Tracks one dungeon run on the client using the held map item, player positions and secret
 * events, and turns them into room clears, per-player credit, room labels, navigation hints and a
 * frozen end-of-run summary. tick drives all of this. It resets state when the context's run start
 * time changes, rescans the inventory for a parsable map, samples occupancy and dwell time,
 * attributes secret events, and advances an incremental room fingerprint a few blocks per tick.
 * Clear credit and secret credit both read the occupancy and dwell maps that updateOccupancy
 * fills. On leaving the dungeon, party and map counts are staged before state is wiped, so a
 * completion event that arrives later can still be enriched by captureCompletion.
 */
package com.velreza.skyblock.dungeon;

import com.velreza.mixin.MapItemSavedDataAccessor;
import com.velreza.skyblock.context.DungeonCompletionEventSnapshot;
import com.velreza.skyblock.context.DungeonFloor;
import com.velreza.skyblock.context.DungeonSecretEventSnapshot;
import com.velreza.skyblock.context.DungeonSplitSnapshot;
import com.velreza.skyblock.context.SkyBlockContext;
import com.velreza.skyblock.dungeonmap.DungeonMapTopology;
import com.velreza.skyblock.parsing.DungeonRoomSecretCounter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** Coordinates long-lived dungeon telemetry: map, occupancy, room naming and run completion. */
public final class DungeonIntelligenceService {
    /**
     * How long, in ms, an occupancy stamp counts as current; the maps are pruned past it and
     * recentlyInRoom ignores older stamps, so a player last seen 1.6 s ago no longer counts.
     */
    private static final long OCCUPANCY_GRACE_MS = 1_500L;
    /**
     * A staged exit snapshot older than this is dropped when a new run starts; a younger one
     * survives the reset so a late completion event can still use it.
     */
    private static final long EXIT_TELEMETRY_GRACE_MS = 10_000L;
    /**
     * Delay after a fingerprint job starts before any blocks are read; a job restarts whenever the
     * room changes, so briefly crossing a room costs no scanning.
     */
    private static final long ROOM_SIGNATURE_GRACE_MS = 500L;
    /**
     * Blocks the fingerprint job may read per tick, which caps the per-tick cost of identifying a
     * room.
     */
    private static final int ROOM_SIGNATURE_BLOCK_BUDGET_PER_TICK = 64;

    private final DungeonPartyTracker party = new DungeonPartyTracker();
    /**
     * Room id to lowercase player name to the last time that player was seen there; feeds
     * recentlyInRoom and is pruned by the grace window.
     */
    private final Map<String, Map<String, Long>> exactRoomOccupancy = new HashMap<>();

    private DungeonMapTopology.Snapshot map = DungeonMapTopology.Snapshot.empty(7);
    /**
     * Room id to the last time any tracked player was seen in it; frontier selection uses it to
     * skip rooms someone already occupies.
     */
    private final Map<String, Long> occupiedRooms = new HashMap<>();
    /**
     * Room id to lowercase name to total ms spent there; it is not pruned until the map state
     * resets, so it measures overall contribution rather than recent presence.
     */
    private final Map<String, Map<String, Long>> roomDwellMillis = new HashMap<>();
    private long lastOccupancySampleAt;
    /**
     * Reused each sample to hold names already given dwell from entity positions, so a map marker
     * for the same player does not add the interval twice.
     */
    private final Set<String> sampledPlayersScratch = new HashSet<>();
    private final DungeonRoomSecretCounter roomSecretCounters = new DungeonRoomSecretCounter();
    private final DungeonRoomNameResolver roomNameResolver = new DungeonRoomNameResolver();
    private final DungeonRoomNameStore roomNameStore = new DungeonRoomNameStore();
    /**
     * Keyed by roomSignatureCacheKey; only nonblank fingerprints are stored, so a scan that yields
     * nothing is retried later.
     */
    private final Map<String, DungeonRoomSignature.Fingerprint> roomSignatureCache = new HashMap<>();
    /**
     * At most one fingerprint job exists at a time; this field, its key and its start time are
     * always set and reset together.
     */
    private DungeonRoomSignature.IncrementalFingerprint activeSignatureJob;
    private String activeSignatureJobKey = "";
    private long activeSignatureJobStartedAt;

    /**
     * Latest clear plus a history of at most 32; clearSequence numbers them from 1 so callers can
     * poll clearEventsAfter with the last sequence they saw.
     */
    private ClearEvent lastClear = ClearEvent.none();
    private final ArrayDeque<ClearEvent> recentClears = new ArrayDeque<>();
    private long clearSequence;
    /**
     * Run start time of the tracked run, or 0 when there is none; a different nonzero start time
     * seen in tick means a new run.
     */
    private long runId;
    /**
     * Counts ticks so that, once a usable map exists, the inventory is scanned only every fourth
     * tick.
     */
    private int tickCounter;
    /**
     * Identity, color hash and floor of the last accepted map, which mapCandidate compares against
     * so it can reuse the parsed snapshot.
     */
    private MapItemSavedData lastMapData;
    private long lastMapColorHash = Long.MIN_VALUE;
    private int lastMapFloor = Integer.MIN_VALUE;
    /**
     * Highest secret event sequence handled so far; the same snapshot passed on several ticks is
     * therefore counted once.
     */
    private long lastSecretEventSequence;
    /**
     * Summary of the last completed run; it survives leaving the dungeon and is reset only by
     * clear.
     */
    private CompletedRunSnapshot completedRun = CompletedRunSnapshot.none();
    /**
     * Party and map counts captured when the player left a run; discarded once a completion event
     * for that run start time consumes it.
     */
    private PendingRunTelemetry pendingExitTelemetry = PendingRunTelemetry.none();

    /**
     * Order matters here: the party is ticked before occupancy so membership is current, and the
     * map is refreshed before sampling. Secrets are attributed before the fingerprint and name
     * resolver run for the room the player now stands in.
     */
    public void tick(Minecraft client, SkyBlockContext context, DungeonSecretEventSnapshot secretEvent) {
        if (client == null || client.player == null || client.level == null) {
            // The snapshot is staged before the clear because clearActiveRun erases the party and
            // map that it reads.
            stageExitTelemetry(System.currentTimeMillis());
            clearActiveRun();
            return;
        }
        party.tick(client, context);
        if (!context.dungeon()) {
            stageExitTelemetry(System.currentTimeMillis());
            clearActiveRun();
            return;
        }
        // A new run start resets map-derived state but keeps the party tracker. A staged exit
        // snapshot is kept only while younger than the exit grace: one from 4 s ago survives, one
        // from 12 s ago is dropped.
        if (context.runStartedAtMillis() > 0L && context.runStartedAtMillis() != runId) { clearMapState(); if (pendingExitTelemetry.available() && System.currentTimeMillis() - pendingExitTelemetry.exitedAtMillis() > EXIT_TELEMETRY_GRACE_MS) pendingExitTelemetry = PendingRunTelemetry.none(); runId = context.runStartedAtMillis(); }
        // Scanning runs on every tick while no usable map exists, so a fresh run finds its map
        // quickly.
        if (++tickCounter % 4 == 0 || !map.usable()) {
            MapCandidate candidate = findDungeonMap(client, context.floor().number());
            if (candidate != null) {
                lastMapData = candidate.data(); lastMapColorHash = candidate.colorHash(); lastMapFloor = candidate.floor();
                // When nothing changed, mapCandidate hands back the current snapshot object
                // itself, so this identity check skips updateMap and its clear detection.
                if (candidate.snapshot() != map) updateMap(candidate.snapshot(), client, candidate.data());
            }
        }
        updateOccupancy(client, lastMapData);
        consumeSecretEvent(client, secretEvent);
        DungeonMapTopology.Room activeRoom = currentRoom(client);
        advanceRoomFingerprint(client, activeRoom);
        // The resolver receives the room's known secret total, or -1 when the player is outside
        // every mapped room.
        roomNameResolver.tick(client.level, activeRoom, activeRoom == null ? -1 : roomSecretCounters.total(activeRoom.id()));
    }

    /**
     * Overlay messages are ignored; only regular chat reaches the party tracker.
     */
    public void onGameMessage(String text, boolean overlay) { if (!overlay) party.onGameMessage(text); }

    /**
     * There are two paths. A repeated event with the same completion sequence merges into the
     * stored summary; a new sequence freezes a fresh one. Live party and map data are used only
     * when the tracked run start is within 2.5 s of the event's; otherwise a matching staged exit
     * snapshot is used, and it is discarded once consumed.
     */
    public void captureCompletion(DungeonCompletionEventSnapshot event) {
        if (event == null || !event.available()) return;
        if (completedRun.available() && completedRun.completionSequence() == event.sequence()) {
            boolean liveMatches = runId > 0L && Math.abs(runId - event.startedAtMillis()) <= 2_500L;
            PendingRunTelemetry pending = pendingExitTelemetry.matches(event.startedAtMillis()) ? pendingExitTelemetry : PendingRunTelemetry.none();
            List<DungeonPartyTracker.MemberSnapshot> members = completedRun.members();
            int mapCompleted = completedRun.mapCompletedRooms(), mapTotal = completedRun.mapTotalRooms(), mapPuzzles = completedRun.mapCompletedPuzzles();
            boolean enrichedFromPending = false;
            // Enrichment only fills gaps: members are taken only if none were frozen, and map
            // counts only if no total was recorded.
            if (members.isEmpty() || mapTotal <= 0) {
                if (liveMatches) {
                    List<DungeonPartyTracker.MemberSnapshot> liveMembers = party.members();
                    if (members.isEmpty() && !liveMembers.isEmpty()) members = liveMembers;
                    if (mapTotal <= 0 && map.usable()) { mapCompleted = (int) map.rooms().stream().filter(DungeonMapTopology.Room::completed).count(); mapTotal = map.rooms().size(); mapPuzzles = (int) map.rooms().stream().filter(room -> room.type() == DungeonMapTopology.RoomType.PUZZLE && room.completed()).count(); }
                } else if (pending.available()) {
                    if (members.isEmpty() && !pending.members().isEmpty()) members = pending.members();
                    if (mapTotal <= 0 && pending.mapTotalRooms() > 0) { mapCompleted = pending.mapCompletedRooms(); mapTotal = pending.mapTotalRooms(); mapPuzzles = pending.mapCompletedPuzzles(); }
                    enrichedFromPending = true;
                }
            }
            // Fields the event reports as unknown (UNKNOWN floor, negative score or deaths, blank
            // secrets) keep their stored value. Room, secret and map counts take the larger of old
            // and new, so a later partial event never lowers them.
            completedRun = new CompletedRunSnapshot(completedRun.completionSequence(), completedRun.runStartedAtMillis(), completedRun.completedAtMillis(), event.floor() == DungeonFloor.UNKNOWN ? completedRun.floor() : event.floor(), event.score() >= 0 ? event.score() : completedRun.score(), event.deaths() >= 0 ? event.deaths() : completedRun.deaths(), event.secrets().isBlank() ? completedRun.secrets() : event.secrets(), event.completedRooms() >= 0 ? Math.max(event.completedRooms(), completedRun.completedRooms()) : completedRun.completedRooms(), Math.max(event.personalSecrets(), completedRun.personalSecrets()), members, Math.max(mapCompleted, completedRun.mapCompletedRooms()), Math.max(mapTotal, completedRun.mapTotalRooms()), Math.max(mapPuzzles, completedRun.mapCompletedPuzzles()));
            if (enrichedFromPending) pendingExitTelemetry = PendingRunTelemetry.none();
            return;
        }
        // The tolerance absorbs skew between the two start times: runId 10_000 and event start
        // 12_000 differ by 2_000 and match.
        boolean liveMatches = runId > 0L && Math.abs(runId - event.startedAtMillis()) <= 2_500L;
        PendingRunTelemetry pending = pendingExitTelemetry.matches(event.startedAtMillis()) ? pendingExitTelemetry : PendingRunTelemetry.none();
        List<DungeonPartyTracker.MemberSnapshot> frozenMembers; int mapCompleted, mapTotal, mapPuzzles;
        if (liveMatches) {
            frozenMembers = party.members(); mapCompleted = (int) map.rooms().stream().filter(DungeonMapTopology.Room::completed).count(); mapTotal = map.rooms().size(); mapPuzzles = (int) map.rooms().stream().filter(room -> room.type() == DungeonMapTopology.RoomType.PUZZLE && room.completed()).count();
        } else if (pending.available()) {
            frozenMembers = pending.members(); mapCompleted = pending.mapCompletedRooms(); mapTotal = pending.mapTotalRooms(); mapPuzzles = pending.mapCompletedPuzzles();
        } else {
            frozenMembers = List.of(); mapCompleted = 0; mapTotal = 0; mapPuzzles = 0;
        }
        // A negative event room count means unknown, so the map count is used alone; otherwise the
        // larger of the two wins.
        int rooms = event.completedRooms() >= 0 ? Math.max(event.completedRooms(), mapCompleted) : mapCompleted;
        // When the event lacks deaths, they are summed from the frozen members, and the result is
        // clamped to at least 0 below.
        int deaths = event.deaths() >= 0 ? event.deaths() : frozenMembers.stream().mapToInt(DungeonPartyTracker.MemberSnapshot::deaths).sum();
        completedRun = new CompletedRunSnapshot(event.sequence(), event.startedAtMillis(), event.completedAtMillis(), event.floor(), event.score(), Math.max(0, deaths), event.secrets(), rooms, event.personalSecrets(), frozenMembers, mapCompleted, mapTotal, mapPuzzles);
        if (pending.available()) pendingExitTelemetry = PendingRunTelemetry.none();
    }

    public CompletedRunSnapshot completedRun() { return completedRun; }

    /**
     * Checks slot 8 first, then slots 0 to 7, then 9 upward, returning the first stack that parses
     * to a usable map. Any runtime failure yields null, and tick then keeps its previous map.
     */
    private MapCandidate findDungeonMap(Minecraft client, int floor) {
        try {
            int size = client.player.getInventory().getContainerSize();
            if (size > 8) {
                MapCandidate candidate = mapCandidate(client, floor, 8);
                if (candidate != null) return candidate;
            }
            for (int slot = 0; slot < Math.min(8, size); slot++) {
                MapCandidate candidate = mapCandidate(client, floor, slot);
                if (candidate != null) return candidate;
            }
            for (int slot = 9; slot < size; slot++) {
                MapCandidate candidate = mapCandidate(client, floor, slot);
                if (candidate != null) return candidate;
            }
            return null;
        } catch (RuntimeException ignored) { return null; }
    }

    private MapCandidate mapCandidate(Minecraft client, int floor, int slot) {
        ItemStack stack = client.player.getInventory().getItem(slot);
        MapId mapId = stack.get(DataComponents.MAP_ID); if (mapId == null) return null;
        MapItemSavedData data = MapItem.getSavedData(mapId, client.level);
        if (data == null || data.colors == null) return null;
        long colorHash = mapColorHash(data.colors);
        // The same data object, floor and color hash as last time means the map is unchanged, so
        // the current snapshot is returned without parsing.
        if (data == lastMapData && floor == lastMapFloor && colorHash == lastMapColorHash && map.usable()) return new MapCandidate(data, map, colorHash, floor);
        DungeonMapTopology.Snapshot snapshot = DungeonMapTopology.parse(data.colors, floor);
        // A map that does not parse into a usable layout is skipped so the scan moves on to the
        // next slot.
        return snapshot.usable() ? new MapCandidate(data, snapshot, colorHash, floor) : null;
    }

    /**
     * Folds each unsigned color byte into a 64-bit value by xor and then multiply, letting
     * mapCandidate notice pixel changes without parsing the map.
     */
    private static long mapColorHash(byte[] colors) {
        long hash = 0xcbf29ce484222325L;
        int length = Math.min(colors.length, DungeonMapTopology.MAP_SIZE * DungeonMapTopology.MAP_SIZE); // live sparse maps may carry smaller buffers.
        for (int i = 0; i < length; i++) {
            hash ^= colors[i] & 0xffL;
            hash *= 0x100000001b3L;
        }
        return hash;
    }

    /**
     * A ClearEvent is raised only for a room that had a match in the old snapshot, was uncleared
     * there and is cleared now. Credit goes to the primary contributor among party members
     * recently seen there, needing 900 ms of dwell and a 450 ms lead over the runner-up; a cleared
     * puzzle also earns puzzle credit.
     */
    private void updateMap(DungeonMapTopology.Snapshot next, Minecraft client, MapItemSavedData mapData) {
        if (next == null || !next.usable()) return;
        long now = System.currentTimeMillis(); DungeonMapTopology.Snapshot beforeMap = map;
        for (DungeonMapTopology.Room room : next.rooms()) {
            DungeonMapTopology.Room before = matchingRoom(beforeMap, room); if (before == null || before.completed() || !room.completed()) continue;
            // If the room's id changed between snapshots and nobody was seen under the new id,
            // occupants recorded under the old id are used.
            List<String> owners = recentlyInRoom(room.id(), now); if (owners.isEmpty() && !before.id().equals(room.id())) owners = recentlyInRoom(before.id(), now);
            String clearer = selectPrimaryContributor(room.id(), before.id(), owners, 900L, 450L);
            if (!clearer.isBlank()) { party.creditRoom(clearer); if (room.type() == DungeonMapTopology.RoomType.PUZZLE) party.creditPuzzle(clearer); }
            lastClear = new ClearEvent(++clearSequence, room.id(), room, owners, now);
            // Only the 32 newest clears are kept, so a caller polling with an old sequence may
            // miss events dropped from the front.
            recentClears.addLast(lastClear); while (recentClears.size() > 32) recentClears.removeFirst();
        }
        // Occupancy is resampled against the new map so that room ids recorded now match the
        // snapshot in use.
        map = next; updateOccupancy(client, mapData);
    }

    /**
     * Prefers the same id; otherwise takes the room whose center is nearest in the xz plane, but
     * only within 24 blocks (576 squared). A room whose id shifted as the map grew therefore still
     * matches its earlier self.
     */
    private static DungeonMapTopology.Room matchingRoom(DungeonMapTopology.Snapshot source, DungeonMapTopology.Room target) {
        if (source == null || target == null || !source.usable()) return null;
        DungeonMapTopology.Room exact = source.roomById(target.id()); if (exact != null) return exact;
        DungeonMapTopology.Room best = null; double bestDistance = Double.MAX_VALUE;
        for (DungeonMapTopology.Room candidate : source.rooms()) {
            double dx = candidate.centerWorldX() - target.centerWorldX();
            double dz = candidate.centerWorldZ() - target.centerWorldZ();
            double distance = dx * dx + dz * dz;
            if (distance < bestDistance) { best = candidate; bestDistance = distance; }
        }
        return bestDistance <= 24.0 * 24.0 ? best : null;
    }

    private void updateOccupancy(Minecraft client, MapItemSavedData mapData) {
        if (!map.usable() || client.level == null) return;
        long now = System.currentTimeMillis();
        // Dwell per sample is the elapsed time clamped to 0..250 ms, or 50 ms on the first sample.
        // A 1 s stall thus adds only 250 ms, so pauses do not inflate anyone's dwell.
        long sampleMillis = lastOccupancySampleAt <= 0L ? 50L : Math.max(0L, Math.min(250L, now - lastOccupancySampleAt));
        lastOccupancySampleAt = now;
        sampledPlayersScratch.clear();
        Set<String> sampledPlayers = sampledPlayersScratch;
        for (Player player : client.level.players()) {
            String name = player.getName().getString();
            // Only the local player and party members are tracked; other players in the level are
            // skipped.
            if (player != client.player && !party.isPartyMember(name)) continue;
            DungeonMapTopology.Room room = map.roomAtWorld(player.getX(), player.getZ());
            markExactOccupancy(name, room, now); markOccupied(room, now);
            if (room != null) { sampledPlayers.add(name.toLowerCase(Locale.ROOT)); addRoomDwell(room.id(), name, sampleMillis); }
        }
        try {
            // Map markers cover party members beyond entity range. Their coordinates are halved
            // and shifted onto the 128-pixel map, so -128 becomes pixel 0 and 0 becomes 64.
            Map<String, MapDecoration> decorations = mapData == null ? null : ((MapItemSavedDataAccessor) mapData).getDecorations();
            if (decorations != null) for (var entry : decorations.entrySet()) {
                MapDecoration decoration = entry.getValue();
                if (decoration == null || decoration.type().value().equals(MapDecorationTypes.FRAME.value())) continue;
                double mapX = decoration.x() / 2.0 + 64.0;
                double mapZ = decoration.y() / 2.0 + 64.0;
                DungeonMapTopology.Room room = map.roomAtMapPixel(mapX, mapZ);
                if (room == null) continue;
                String owner = party.resolveDecorationOwner(entry.getKey());
                if (!owner.isBlank()) {
                    markExactOccupancy(owner, room, now);
                    markOccupied(room, now);
                    // Marker dwell is added only if the same player was not already sampled by
                    // position this pass.
                    if (!sampledPlayers.contains(owner.toLowerCase(Locale.ROOT))) addRoomDwell(room.id(), owner, sampleMillis);
                }
            }
        } catch (RuntimeException ignored) {
            // Map decoration internals are client-private; failure should never break entity occupancy.
        }
        // Stale stamps are pruned and then empty rooms are dropped, so both maps hold only recent
        // presence.
        exactRoomOccupancy.values().forEach(values -> values.entrySet().removeIf(entry -> now - entry.getValue() > OCCUPANCY_GRACE_MS));
        exactRoomOccupancy.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        occupiedRooms.entrySet().removeIf(entry -> now - entry.getValue() > OCCUPANCY_GRACE_MS);
    }

    /**
     * Names are lowercased so that lookups from party names are case-insensitive; blank names and
     * positions outside any room are ignored.
     */
    private void markExactOccupancy(String playerName, DungeonMapTopology.Room room, long now) { if (playerName == null || playerName.isBlank() || room == null) return; exactRoomOccupancy.computeIfAbsent(room.id(), ignored -> new HashMap<>()).put(playerName.toLowerCase(Locale.ROOT), now); }
    private void markOccupied(DungeonMapTopology.Room room, long now) { if (room != null) occupiedRooms.put(room.id(), now); }

    /**
     * Returns party members seen in the room within the grace window, in party order and with
     * their original casing; non-members are never returned.
     */
    private List<String> recentlyInRoom(String roomId, long now) {
        Map<String, Long> values = exactRoomOccupancy.get(roomId); if (values == null) return List.of(); List<String> result = new ArrayList<>();
        for (DungeonPartyTracker.MemberSnapshot member : party.members()) { Long seen = values.get(member.name().toLowerCase(Locale.ROOT)); if (seen != null && now - seen <= OCCUPANCY_GRACE_MS) result.add(member.name()); }
        return List.copyOf(result);
    }

    /**
     * Blank ids or names and non-positive intervals are ignored; otherwise the time is added to
     * the lowercased name's running total.
     */
    private void addRoomDwell(String roomId, String playerName, long millis) {
        if (roomId == null || roomId.isBlank() || playerName == null || playerName.isBlank() || millis <= 0L) return;
        roomDwellMillis.computeIfAbsent(roomId, ignored -> new HashMap<>()).merge(playerName.toLowerCase(Locale.ROOT), millis, Long::sum);
    }

    /**
     * Sums dwell for the room and, if different, its previous id, and keeps only recent owners
     * when there are any. The top total must reach the minimum dwell and lead the second by the
     * minimum lead: 2000 vs 1700 ms fails a 450 ms lead, while 2000 vs 1000 ms passes.
     */
    private String selectPrimaryContributor(String roomId, String previousRoomId, List<String> recentOwners, long minimumDwellMs, long minimumLeadMs) {
        Map<String, Long> totals = new HashMap<>();
        mergeDwell(totals, roomDwellMillis.get(roomId)); if (previousRoomId != null && !previousRoomId.equals(roomId)) mergeDwell(totals, roomDwellMillis.get(previousRoomId));
        if (!recentOwners.isEmpty()) {
            Set<String> allowed = new HashSet<>(); for (String owner : recentOwners) allowed.add(owner.toLowerCase(Locale.ROOT));
            totals.entrySet().removeIf(entry -> !allowed.contains(entry.getKey()));
        }
        String bestKey = ""; long best = -1L, second = -1L;
        for (var entry : totals.entrySet()) {
            long value = entry.getValue();
            if (value > best) { second = best; best = value; bestKey = entry.getKey(); } else if (value > second) second = value;
        }
        // With too little dwell to judge, a lone recent owner still gets the credit; otherwise
        // nobody does.
        if (best < minimumDwellMs) return recentOwners.size() == 1 ? recentOwners.getFirst() : "";
        if (second >= 0L && best - second < minimumLeadMs) return "";
        // Maps the lowercase key back to the party member's display name.
        for (DungeonPartyTracker.MemberSnapshot member : party.members()) if (member.name().equalsIgnoreCase(bestKey)) return member.name();
        // The leading name is not a current party member, so the code falls back to a lone recent
        // owner.
        return recentOwners.size() == 1 ? recentOwners.getFirst() : "";
    }
    private static void mergeDwell(Map<String, Long> target, Map<String, Long> source) { if (source != null) source.forEach((name, millis) -> target.merge(name, millis, Long::sum)); }
    private boolean roomOccupied(String roomId, long now) { Long seen = occupiedRooms.get(roomId); return seen != null && now - seen <= OCCUPANCY_GRACE_MS; }

    /**
     * The counter returns how many new secrets the event reveals for the current room. A locally
     * found secret goes to the player; otherwise it goes to the sole recent occupant, or among
     * several to the one leading by 650 ms past a 1 s minimum.
     */
    private void consumeSecretEvent(Minecraft client, DungeonSecretEventSnapshot event) {
        if (event == null || event.sequence() <= lastSecretEventSequence) return;
        // The sequence is recorded before the remaining checks, so an event rejected below is not
        // retried on later ticks.
        lastSecretEventSequence = event.sequence();
        if (client == null || client.player == null || event.roomFound() < 0 || event.roomTotal() < 0) return;
        DungeonMapTopology.Room room = currentRoom(client); if (room == null) return;
        int delta = roomSecretCounters.observe(room.id(), event.roomFound(), event.roomTotal());
        if (delta <= 0) return;
        String self = client.player.getName().getString();
        if (event.likelyLocal()) { party.creditObservedSecrets(self, delta); return; }
        List<String> occupants = recentlyInRoom(room.id(), event.atMillis());
        if (occupants.size() == 1) party.creditObservedSecrets(occupants.getFirst(), delta);
        else if (!occupants.isEmpty()) { String likelyFinder = selectPrimaryContributor(room.id(), room.id(), occupants, 1_000L, 650L); if (!likelyFinder.isBlank()) party.creditObservedSecrets(likelyFinder, delta); }
    }

    public DungeonMapTopology.Snapshot map() { return map; }
    public DungeonPartyTracker party() { return party; }
    public ClearEvent lastClear() { return lastClear; }

    /**
     * Returns retained events newer than the given sequence, oldest first; passing 0 returns every
     * retained event.
     */
    public List<ClearEvent> clearEventsAfter(long sequence) {
        if (recentClears.isEmpty()) return List.of();
        return recentClears.stream().filter(event -> event.sequence() > sequence).toList();
    }

    /**
     * Resolves the player's xz position against the map; returns null without a usable map or
     * outside every room.
     */
    public DungeonMapTopology.Room currentRoom(Minecraft client) {
        if (client == null || client.player == null || !map.usable()) return null;
        return map.roomAtWorld(client.player.getX(), client.player.getZ());
    }

    public String roomSignature(Minecraft client, DungeonMapTopology.Room room) {
        return roomFingerprint(client, room).signature();
    }

    /** Non-blocking room fingerprint reader. Returns an empty fingerprint until the incremental signature job has cached a nonblank one. */
    public DungeonRoomSignature.Fingerprint roomFingerprint(Minecraft client, DungeonMapTopology.Room room) {
        // This only reads the cache and starts or keeps a job; block reading happens in
        // advanceRoomFingerprint during tick.
        if (client == null || client.level == null || room == null) return new DungeonRoomSignature.Fingerprint("", 0);
        String cacheKey = roomSignatureCacheKey(room);
        DungeonRoomSignature.Fingerprint cached = roomSignatureCache.get(cacheKey);
        if (cached != null && !cached.signature().isBlank()) return cached;
        ensureRoomFingerprintJob(room, cacheKey, System.currentTimeMillis());
        return new DungeonRoomSignature.Fingerprint("", 0);
    }

    /**
     * Runs once per tick for the current room. Standing outside any room drops the job, and a
     * cached result ends the job for that key. Otherwise the job advances 64 blocks per tick after
     * the grace delay; once advance reports completion, a nonblank result is cached and the slot
     * is freed.
     */
    private void advanceRoomFingerprint(Minecraft client, DungeonMapTopology.Room room) {
        if (client == null || client.level == null || room == null) {
            activeSignatureJob = null; activeSignatureJobKey = ""; activeSignatureJobStartedAt = 0L;
            return;
        }
        String cacheKey = roomSignatureCacheKey(room);
        DungeonRoomSignature.Fingerprint cached = roomSignatureCache.get(cacheKey);
        if (cached != null && !cached.signature().isBlank()) { if (cacheKey.equals(activeSignatureJobKey)) { activeSignatureJob = null; activeSignatureJobKey = ""; activeSignatureJobStartedAt = 0L; } return; }
        long now = System.currentTimeMillis();
        ensureRoomFingerprintJob(room, cacheKey, now);
        if (activeSignatureJob == null || now - activeSignatureJobStartedAt < ROOM_SIGNATURE_GRACE_MS) return;
        if (!activeSignatureJob.advance(client.level, ROOM_SIGNATURE_BLOCK_BUDGET_PER_TICK)) return;
        DungeonRoomSignature.Fingerprint fingerprint = activeSignatureJob.result();
        if (!fingerprint.signature().isBlank()) roomSignatureCache.put(cacheKey, fingerprint);
        activeSignatureJob = null; activeSignatureJobKey = ""; activeSignatureJobStartedAt = 0L;
    }

    private void ensureRoomFingerprintJob(DungeonMapTopology.Room room, String cacheKey, long now) {
        if (room == null || cacheKey == null || cacheKey.isBlank()) return;
        // Starting a job for a different key discards the running one, so moving between rooms
        // restarts scanning for the new room.
        if (activeSignatureJob == null || !cacheKey.equals(activeSignatureJobKey)) {
            activeSignatureJob = DungeonRoomSignature.beginFingerprint(room); activeSignatureJobKey = cacheKey; activeSignatureJobStartedAt = now;
        }
    }

    /**
     * Because the key includes type and node count, a room whose type or footprint changes as more
     * of the map appears gets a fresh fingerprint.
     */
    private static String roomSignatureCacheKey(DungeonMapTopology.Room room) { return room.id() + "|" + room.type().name() + "|" + room.nodes().size(); }

    /** Saves a name for the current room's fingerprint; fails while no nonblank fingerprint is available. */
    public RoomNameAssignment assignCurrentRoom(Minecraft client, String canonicalName) {
        // Collapses whitespace runs, so "  Big   Hall " becomes "Big Hall".
        String cleanName = canonicalName == null ? "" : canonicalName.trim().replaceAll("\\s+", " ");
        if (cleanName.isBlank()) return new RoomNameAssignment(false, "", "", "Room name cannot be blank.");
        if (client == null || client.player == null || client.level == null) return new RoomNameAssignment(false, cleanName, "", "No playable world is loaded.");
        DungeonMapTopology.Room room = currentRoom(client); if (room == null) return new RoomNameAssignment(false, cleanName, "", "Stand inside a mapped dungeon room first.");
        String signature = roomSignature(client, room); if (signature.isBlank()) return new RoomNameAssignment(false, cleanName, "", "Could not fingerprint the current room yet.");
        if (!roomNameStore.assign(signature, cleanName)) return new RoomNameAssignment(false, cleanName, signature, "Could not save the room assignment.");
        return new RoomNameAssignment(true, cleanName, signature, "Saved to " + roomNameStore.relativePath());
    }

    /**
     * Label precedence is a name saved for the fingerprint, then the resolver's guess using the
     * room's secret total, then "Unknown Room". While no fingerprint is cached the label is
     * "Identifying Room".
     */
    public String currentRoomLabel(Minecraft client) {
        DungeonMapTopology.Room room = currentRoom(client);
        if (room == null) return "UNKNOWN";
        String signature = roomSignature(client, room); if (signature.isBlank()) return "Identifying Room";
        String assigned = roomNameStore.name(signature); if (!assigned.isBlank()) return assigned;
        int secretTotal = roomSecretCounters.total(room.id()); String roomName = roomNameResolver.resolve(client.level, room, secretTotal); if (!roomName.isBlank()) return roomName;
        return "Unknown Room";
    }

    /** Other living party members inside the local player's current uncleared normal, rare or champion room. */
    public List<String> duplicateClearers(Minecraft client) {
        if (client == null || client.player == null || client.level == null || !map.usable()) return List.of();
        DungeonMapTopology.Room room = currentRoom(client);
        if (room == null || room.completed() || !isNormalClearRoom(room.type())) return List.of();
        List<String> duplicates = new ArrayList<>();
        // Rooms are compared using world positions only; party members visible only as map markers
        // are not counted.
        for (Player player : client.level.players()) {
            if (player == client.player || !player.isAlive()) continue;
            String name = player.getName().getString();
            if (!party.isPartyMember(name)) continue;
            DungeonMapTopology.Room otherRoom = map.roomAtWorld(player.getX(), player.getZ());
            if (otherRoom != null && otherRoom.id().equals(room.id())) duplicates.add(name);
        }
        duplicates.sort(String.CASE_INSENSITIVE_ORDER);
        return List.copyOf(duplicates);
    }

    private static boolean isNormalClearRoom(DungeonMapTopology.RoomType type) {
        return type == DungeonMapTopology.RoomType.NORMAL || type == DungeonMapTopology.RoomType.RARE || type == DungeonMapTopology.RoomType.CHAMPION;
    }

    /**
     * Prefers an unexplored frontier door. Failing that, it picks an uncleared, unoccupied room
     * other than the current one, skipping entrance and fairy rooms, ranked by graph steps and
     * then straight-line distance. Unreachable rooms get 10_000 steps, so any reachable room wins.
     */
    public Frontier frontier(Minecraft client) {
        DungeonMapTopology.Room current = currentRoom(client);
        if (current == null || client == null || client.player == null) return Frontier.none("NO_CURRENT_MAP_ROOM");
        GraphPaths paths = graphPaths(current);
        long now = System.currentTimeMillis();
        Frontier unexplored = unexploredFrontier(client, current, paths, now);
        if (unexplored.available()) return unexplored;
        Map<String, Integer> graphDistance = paths.distance();
        DungeonMapTopology.Room best = null; int bestSteps = Integer.MAX_VALUE; double bestDistSq = Double.MAX_VALUE;
        for (DungeonMapTopology.Room room : map.rooms()) {
            if (room.id().equals(current.id()) || room.completed()) continue;
            if (room.type() == DungeonMapTopology.RoomType.ENTRANCE || room.type() == DungeonMapTopology.RoomType.FAIRY) continue;
            if (roomOccupied(room.id(), now)) continue;
            Integer stepsValue = graphDistance.get(room.id());
            double dx = room.centerWorldX() - client.player.getX(); double dz = room.centerWorldZ() - client.player.getZ(); double distSq = dx * dx + dz * dz;
            int steps = stepsValue == null ? 10_000 : stepsValue;
            if (best == null || steps < bestSteps || steps == bestSteps && distSq < bestDistSq) { best = room; bestSteps = steps; bestDistSq = distSq; }
        }
        if (best == null) return Frontier.none("NO_UNOCCUPIED_UNCLEARED_ROOM");
        // Direction points at the first room on the path, while distance is to the target's
        // center. If no first-hop room is found, the target itself is used and the reason marks
        // the topology as incomplete.
        String firstHopId = paths.firstHop().get(best.id()); DungeonMapTopology.Room waypoint = map.roomById(firstHopId); boolean directFallback = waypoint == null; if (waypoint == null) waypoint = best;
        double dx = waypoint.centerWorldX() - client.player.getX(); double dz = waypoint.centerWorldZ() - client.player.getZ();
        int pathLength = graphDistance.getOrDefault(best.id(), -1);
        return new Frontier(best.id(), direction(dx, dz), Math.sqrt(bestDistSq), best.type().name(), "UNCLEARED", pathLength, directFallback ? "DIRECT_ROOM_CENTER_TOPOLOGY_INCOMPLETE" : "GRAPH_ROUTE");
    }

    /**
     * A door counts only when exactly one end is a mapped room, meaning it leads into unmapped
     * space. The current room is exempt from the occupancy skip because the player's own presence
     * marks it occupied. Steps are 0 for the current room, otherwise the graph distance, with
     * 10_000 for unreachable rooms reported as -1.
     */
    private Frontier unexploredFrontier(Minecraft client, DungeonMapTopology.Room current, GraphPaths paths, long now) {
        DungeonMapTopology.Door bestDoor = null; DungeonMapTopology.Room bestKnown = null; int bestSteps = Integer.MAX_VALUE; double bestDistSq = Double.MAX_VALUE;
        for (DungeonMapTopology.Door door : map.frontierDoors()) {
            // Blood, wither and entrance doors never become frontier targets.
            if (door.type() == DungeonMapTopology.DoorType.BLOOD || door.type() == DungeonMapTopology.DoorType.WITHER || door.type() == DungeonMapTopology.DoorType.ENTRANCE) continue;
            DungeonMapTopology.Room endA = map.roomById(door.roomA()); DungeonMapTopology.Room endB = map.roomById(door.roomB());
            if ((endA == null) == (endB == null)) continue;
            DungeonMapTopology.Room known = endA != null ? endA : endB;
            if (known.type() == DungeonMapTopology.RoomType.ENTRANCE || known.type() == DungeonMapTopology.RoomType.FAIRY || roomOccupied(known.id(), now) && !known.id().equals(current.id())) continue;
            int steps = known.id().equals(current.id()) ? 0 : paths.distance().getOrDefault(known.id(), 10_000);
            double dx = door.worldX() - client.player.getX(); double dz = door.worldZ() - client.player.getZ(); double distSq = dx * dx + dz * dz;
            if (bestDoor == null || steps < bestSteps || steps == bestSteps && distSq < bestDistSq) { bestDoor = door; bestKnown = known; bestSteps = steps; bestDistSq = distSq; }
        }
        if (bestDoor == null || bestKnown == null) return Frontier.none("NO_CONFIRMED_UNEXPLORED_FRONTIER");
        double waypointX; double waypointZ;
        // In the current room the waypoint is the door itself; otherwise it is the center of the
        // first room on the path.
        if (bestKnown.id().equals(current.id())) { waypointX = bestDoor.worldX(); waypointZ = bestDoor.worldZ(); }
        else { DungeonMapTopology.Room first = map.roomById(paths.firstHop().get(bestKnown.id())); if (first == null) first = bestKnown; waypointX = first.centerWorldX(); waypointZ = first.centerWorldZ(); }
        double dx = waypointX - client.player.getX(); double dz = waypointZ - client.player.getZ();
        // The id is built from the door's coordinates because no mapped room exists beyond it.
        return new Frontier("door:" + bestDoor.x() + ":" + bestDoor.z(), direction(dx, dz), Math.sqrt(bestDistSq), bestDoor.type().name(), "UNEXPLORED", bestSteps >= 10_000 ? -1 : bestSteps, bestKnown.id().equals(current.id()) ? "FRONTIER_DOOR" : "GRAPH_TO_FRONTIER");
    }

    /**
     * Breadth-first search over passable doors records each reachable room's step count and the
     * first room entered from the start. For start S, then A, then B: A has distance 1, B has
     * distance 2, and both have first hop A; the start has distance 0 and no first hop.
     */
    private GraphPaths graphPaths(DungeonMapTopology.Room start) {
        Map<String, Integer> distance = new HashMap<>(); Map<String, String> firstHop = new HashMap<>(); ArrayDeque<DungeonMapTopology.Room> queue = new ArrayDeque<>(); distance.put(start.id(), 0); queue.add(start);
        while (!queue.isEmpty()) {
            DungeonMapTopology.Room room = queue.removeFirst(); int nextDistance = distance.get(room.id()) + 1;
            for (DungeonMapTopology.Room adjacent : traversableAdjacentRooms(room)) {
                if (distance.containsKey(adjacent.id())) continue;
                distance.put(adjacent.id(), nextDistance); firstHop.put(adjacent.id(), room.id().equals(start.id()) ? adjacent.id() : firstHop.get(room.id()));
                queue.addLast(adjacent);
            }
        }
        return new GraphPaths(Map.copyOf(distance), Map.copyOf(firstHop));
    }

    /**
     * Only NORMAL and ENTRANCE doors count as passable; neighbours are deduplicated by id when
     * several doors join the same pair.
     */
    private List<DungeonMapTopology.Room> traversableAdjacentRooms(DungeonMapTopology.Room room) {
        if (room == null) return List.of(); Map<String, DungeonMapTopology.Room> unique = new HashMap<>();
        for (DungeonMapTopology.Door door : map.doors()) {
            if (door.type() != DungeonMapTopology.DoorType.NORMAL && door.type() != DungeonMapTopology.DoorType.ENTRANCE) continue;
            String other = null; if (room.id().equals(door.roomA())) other = door.roomB(); else if (room.id().equals(door.roomB())) other = door.roomA();
            DungeonMapTopology.Room adjacent = map.roomById(other); if (adjacent != null) unique.put(adjacent.id(), adjacent);
        }
        return List.copyOf(unique.values());
    }
    /**
     * Splits atan2 into eight 45-degree sectors starting east and turning toward +z. For example,
     * dx 0 and dz 5 gives S, and dx 1 and dz -1 gives NE.
     */
    private static String direction(double dx, double dz) { double angle = Math.atan2(dz, dx); String[] dirs = {"E","SE","S","SW","W","NW","N","NE"}; int index = Math.floorMod((int) Math.round(angle / (Math.PI / 4.0)), 8); return dirs[index]; }

    /**
     * Frontier candidates use the same door-type filter as unexploredFrontier, but without its
     * one-known-end and occupancy checks.
     */
    public Diagnostics diagnostics(Minecraft client) {
        DungeonMapTopology.Room current = currentRoom(client); long now = System.currentTimeMillis(); int cleared = (int) map.rooms().stream().filter(DungeonMapTopology.Room::completed).count(); int uncleared = Math.max(0, map.rooms().size() - cleared); int occupied = (int) occupiedRooms.entrySet().stream().filter(entry -> now - entry.getValue() <= OCCUPANCY_GRACE_MS).count(); int frontierCandidates = 0; for (DungeonMapTopology.Door door : map.frontierDoors()) if (door.type() != DungeonMapTopology.DoorType.BLOOD && door.type() != DungeonMapTopology.DoorType.WITHER && door.type() != DungeonMapTopology.DoorType.ENTRANCE) frontierCandidates++;
        Frontier selected = frontier(client);
        return new Diagnostics(current == null ? "NONE" : current.id(), map.rooms().size(), cleared, uncleared, frontierCandidates, occupied, selected.available() ? selected.roomId() : "NONE", selected.pathLength(), selected.fallbackReason());
    }

    /**
     * Applies only to floor number 7 after boss entry, and each stage lasts until its split has an
     * end time, checked in fight order. After Goldor the stage is NECRON, and becomes DRAGONS only
     * on M7 once Necron's split has ended.
     */
    public BossStage bossStage(SkyBlockContext context, DungeonSplitSnapshot split) {
        if (!context.dungeon() || context.floor().number() != 7 || split.bossEnteredAtMillis() <= 0L) return BossStage.NONE;
        if (split.f7MaxorEndedAtMillis() <= 0L) return BossStage.MAXOR;
        if (split.f7StormEndedAtMillis() <= 0L) return BossStage.STORM;
        if (split.f7TerminalsEndedAtMillis() <= 0L) return BossStage.TERMINALS;
        if (split.f7GoldorEndedAtMillis() <= 0L) return BossStage.GOLDOR;
        if (context.floor() == DungeonFloor.M7 && split.m7NecronEndedAtMillis() > 0L) return BossStage.DRAGONS;
        return BossStage.NECRON;
    }

    /**
     * Needs a tracked run and keeps an existing snapshot for the same run; tick calls it before
     * clearing because it reads the live party and map.
     */
    private void stageExitTelemetry(long now) {
        if (runId <= 0L) return;
        if (pendingExitTelemetry.matches(runId)) return;
        int mapCompleted = (int) map.rooms().stream().filter(DungeonMapTopology.Room::completed).count();
        int mapPuzzles = (int) map.rooms().stream().filter(room -> room.type() == DungeonMapTopology.RoomType.PUZZLE && room.completed()).count();
        pendingExitTelemetry = new PendingRunTelemetry(runId, now, party.members(), mapCompleted, map.rooms().size(), mapPuzzles);
    }
    /**
     * Resets map, occupancy, fingerprint, clear and secret state. The party, run id, completed
     * summary and pending snapshot are left intact, so a new run start keeps enrichment data.
     */
    private void clearMapState() {
        map = DungeonMapTopology.Snapshot.empty(7);
        exactRoomOccupancy.clear(); occupiedRooms.clear(); roomDwellMillis.clear(); lastOccupancySampleAt = 0L; roomSecretCounters.clear(); roomNameResolver.clear(); roomSignatureCache.clear(); activeSignatureJob = null; activeSignatureJobKey = ""; activeSignatureJobStartedAt = 0L; lastClear = ClearEvent.none(); recentClears.clear(); clearSequence = 0L; tickCounter = 0; lastMapData = null; lastMapColorHash = Long.MIN_VALUE; lastMapFloor = Integer.MIN_VALUE; lastSecretEventSequence = 0L;
    }

    /**
     * clearActiveRun also empties the party and run id; clear additionally drops the completed
     * summary and pending snapshot.
     */
    private void clearActiveRun() { clearMapState(); party.clear(); runId = 0L; }
    public void clear() { clearActiveRun(); completedRun = CompletedRunSnapshot.none(); pendingExitTelemetry = PendingRunTelemetry.none(); }

    public enum BossStage {
        NONE, MAXOR, STORM, TERMINALS, GOLDOR, NECRON, DRAGONS
    }
    public record Frontier(String roomId, String direction, double distance, String type, String kind, int pathLength, String fallbackReason) {
        /**
         * pathLength is -1 when unknown, and available depends on a nonblank roomId, so none() is
         * never available.
         */
        public Frontier { fallbackReason = fallbackReason == null ? "" : fallbackReason; }
        public static Frontier none() { return none(""); }
        public static Frontier none(String reason) { return new Frontier("", "", -1.0, "", "", -1, reason); }
        public boolean available() { return !roomId.isBlank(); }
        public boolean unexplored() { return "UNEXPLORED".equals(kind); }
    }
    public record Diagnostics(String currentMapRoom, int mappedRooms, int clearedRooms, int unclearedRooms, int frontierCandidates, int occupiedRooms, String selectedTarget, int pathLength, String fallbackReason) {}
    public record RoomNameAssignment(boolean success, String name, String signature, String message) {}
    public record CompletedRunSnapshot(long completionSequence, long runStartedAtMillis, long completedAtMillis, DungeonFloor floor, int score, int deaths, String secrets, int completedRooms, int personalSecrets, List<DungeonPartyTracker.MemberSnapshot> members, int mapCompletedRooms, int mapTotalRooms, int mapCompletedPuzzles) {
        /**
         * Members are copied on construction. available needs both a positive sequence and a
         * positive completion time, so none() is unavailable, and its score of -1 marks it as
         * unknown.
         */
        public CompletedRunSnapshot { floor = floor == null ? DungeonFloor.UNKNOWN : floor; secrets = secrets == null ? "" : secrets; members = members == null ? List.of() : List.copyOf(members); }
        public static CompletedRunSnapshot none() { return new CompletedRunSnapshot(0L, 0L, 0L, DungeonFloor.UNKNOWN, -1, 0, "", 0, 0, List.of(), 0, 0, 0); }
        public boolean available() { return completionSequence > 0L && completedAtMillis > 0L; }
    }

    private record PendingRunTelemetry(long runStartedAtMillis, long exitedAtMillis, List<DungeonPartyTracker.MemberSnapshot> members, int mapCompletedRooms, int mapTotalRooms, int mapCompletedPuzzles) {
        private PendingRunTelemetry { members = members == null ? List.of() : List.copyOf(members); }
        static PendingRunTelemetry none() { return new PendingRunTelemetry(0L, 0L, List.of(), 0, 0, 0); }
        boolean available() { return runStartedAtMillis > 0L && exitedAtMillis > 0L; }
        /**
         * Uses the same 2.5 s tolerance as captureCompletion's live check.
         */
        boolean matches(long startedAtMillis) { return available() && Math.abs(runStartedAtMillis - startedAtMillis) <= 2_500L; }
    }

    public record ClearEvent(long sequence, String roomId, DungeonMapTopology.Room room, List<String> observedOccupants, long atMillis) {
        public ClearEvent { observedOccupants = List.copyOf(observedOccupants); }
        /**
         * Sequence 0 marks no event; real clears are numbered from 1.
         */
        public static ClearEvent none() { return new ClearEvent(0L, "", null, List.of(), 0L); }
    }
    private record GraphPaths(Map<String, Integer> distance, Map<String, String> firstHop) {}
    /**
     * snapshot may be the service's current map object itself, which tick detects by identity.
     */
    private record MapCandidate(MapItemSavedData data, DungeonMapTopology.Snapshot snapshot, long colorHash, int floor) {}
}
