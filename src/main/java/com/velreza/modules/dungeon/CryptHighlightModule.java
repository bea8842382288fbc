package com.velreza.modules.dungeon;

import com.velreza.VelreZaClient;
import com.velreza.config.BooleanSetting;
import com.velreza.config.DoubleSetting;
import com.velreza.config.StringSetting;
import com.velreza.core.modules.ArowosModule;
import com.velreza.core.modules.ModuleCategory;
import com.velreza.core.modules.ModuleMetadata;
import com.velreza.gui.UiRender;
import com.velreza.rendering.WorldGizmoProvider;
import com.velreza.skyblock.context.ClientChatSender;
import com.velreza.skyblock.context.SkyBlockContext;
import com.velreza.skyblock.dungeon.CryptDataStore;
import com.velreza.skyblock.dungeon.DungeonIntelligenceService;
import com.velreza.skyblock.dungeon.DungeonRoomSignature;
import com.velreza.skyblock.dungeonmap.DungeonMapTopology;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gizmos.GizmoProperties;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Outlines the crypts of the current dungeon room, before the boss, from {@link CryptDataStore},
 * and learns new crypt shapes when the dungeon's crypt count rises.
 *
 * Stored crypts use the room's canonical frame: dx and dz are offsets from the room centre before
 * the fingerprint's canonical rotation, y is the world height. A crypt is outlined while at least
 * one of its blocks is not air.
 */
public final class CryptHighlightModule extends ArowosModule implements WorldGizmoProvider {
    /** Horizontal reach, in blocks, of the area around the player watched for vanishing blocks. */
    private static final int LEARN_RADIUS = 8;
    /** Vertical reach, in blocks above and below the player's feet, of the same area. */
    private static final int LEARN_HEIGHT = 4;
    /**
     * Each snapshot reads 17 × 9 × 17 = 2601 cells: twice LEARN_RADIUS plus one across, and twice
     * LEARN_HEIGHT plus one high.
     */
    private static final int SNAPSHOT_INTERVAL_TICKS = 10;
    /** Blocks that vanished longer ago than this are not credited to a crypt count rise. */
    private static final int VANISHED_WINDOW_TICKS = 100;
    /**
     * Used when the colour setting cannot be parsed.
     */
    private static final int DEFAULT_COLOR = 0xFFFF5555;

    public final StringSetting color = setting(new StringSetting("color", "Crypt color", "#FF5555"));
    public final BooleanSetting throughWalls = setting(new BooleanSetting("through_walls", "Show through walls", true));
    public final DoubleSetting lineWidth = setting(new DoubleSetting("line_width", "Line width", 18D, 2D, 48D, 0.5D));

    private final CryptDataStore store = new CryptDataStore();
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    /**
     * Block instances are shared registry entries, so an identity map can cache each block's id
     * string.
     */
    private final Map<Block, String> blockIds = new IdentityHashMap<>();
    /** Non-air blocks around the player at the last snapshot, with their block ids. */
    private Map<Cell, String> standing = new HashMap<>();
    /** Blocks seen standing at one snapshot and air at a later one. */
    private final Map<Cell, VanishedBlock> vanished = new HashMap<>();
    /** Boxes of the current room's standing crypts; replaced whole each tick, read by collectGizmos. */
    private List<AABB> boxes = List.of();
    /**
     * Counts only the ticks this module is active. Vanished-block ages are measured against it,
     * and reset leaves it running.
     */
    private int ticks;
    /**
     * After a reset this is 0, so the first active tick takes a snapshot at once.
     */
    private int snapshotCooldown;
    /**
     * -1 means no known count, so the first known count after a reset is never treated as a rise.
     */
    private int lastCrypts = -1;

    public CryptHighlightModule() {
        super(new ModuleMetadata("crypt_highlight", "Crypt Highlight",
                "Outline the crypts of the current dungeon room and learn new crypt locations when the crypt count rises.",
                ModuleCategory.DUNGEON, false, List.of("crypt", "crypts", "undead", "tomb", "score", "crypt esp")));
    }

    @Override
    public void onDisable() {
        reset();
    }

    /**
     * Outside a dungeon, after the boss has started, or without a world, all state is dropped.
     * Otherwise the area around the player is snapshotted every 10 ticks (and at once when the
     * crypt count rises), a rise learns the vanished blocks, and the current room's standing
     * crypts are boxed.
     */
    @Override
    public void tick(Minecraft client) {
        SkyBlockContext context = VelreZaClient.services().context().get();
        if (!enabled() || !context.dungeon() || context.bossStartedAtMillis() > 0L || client == null || client.player == null || client.level == null) {
            reset();
            return;
        }
        ticks++;
        DungeonIntelligenceService intelligence = VelreZaClient.services().dungeonIntelligence();
        // Only the current room is fingerprinted: asking for another room would restart the
        // service's single fingerprint job.
        DungeonMapTopology.Room room = intelligence.currentRoom(client);
        DungeonRoomSignature.Fingerprint fingerprint = room == null ? null : intelligence.roomFingerprint(client, room);
        // A blank signature counts as no fingerprint, so nothing is learned or outlined for that
        // room.
        boolean fingerprinted = fingerprint != null && !fingerprint.signature().isBlank();

        // An unknown count (-1) keeps the last known one, so a rise across a gap is still seen.
        int crypts = context.crypts();
        // For example, counts 3, then -1, then 4 give a rise at 4, because lastCrypts stays at 3
        // through the unknown tick.
        boolean risen = crypts >= 0 && lastCrypts >= 0 && crypts > lastCrypts;
        if (crypts >= 0) lastCrypts = crypts;

        BlockPos feet = client.player.blockPosition();
        // On a rise, the snapshot runs before learning. Blocks broken since the last periodic
        // snapshot, up to 10 ticks back, then reach the vanished map first.
        if (risen || --snapshotCooldown <= 0) {
            snapshot(client.level, feet);
            snapshotCooldown = SNAPSHOT_INTERVAL_TICKS;
        }
        if (risen) {
            if (fingerprinted) learn(client, feet, room, fingerprint);
            // Vanished blocks are credited to one rise at most, learned or not.
            vanished.clear();
        }
        // The list is replaced whole each tick and never changed in place.
        boxes = fingerprinted ? standingCryptBoxes(client.level, room, fingerprint) : List.of();
    }

    /** Draws the boxes found by the last tick. */
    @Override
    public void collectGizmos(Minecraft client, LevelExtractionContext context) {
        // Read once, so the empty check and the loop below see the same list.
        List<AABB> current = boxes;
        if (!enabled() || client == null || client.player == null || context == null || current.isEmpty()) return;
        SkyBlockContext skyBlock = VelreZaClient.services().context().get();
        // The dungeon and boss state is checked again here, independently of the boxes the last
        // tick built.
        if (!skyBlock.dungeon() || skyBlock.bossStartedAtMillis() > 0L) return;
        // The setting's alpha is always replaced with full opacity, so only its colour is used.
        int argb = 0xFF000000 | (UiRender.parseHex(color.get(), DEFAULT_COLOR) & 0x00FFFFFF);
        float width = lineWidth.get().floatValue();
        boolean onTop = throughWalls.get();
        for (AABB box : current) {
            // The call itself adds the box; the returned properties are only needed for the on-top
            // flag.
            GizmoProperties properties = Gizmos.cuboid(box, GizmoStyle.stroke(argb, width));
            if (onTop) properties.setAlwaysOnTop();
        }
    }

    /**
     * Reads the area around the player; blocks that were standing at the previous snapshot and
     * are air now are recorded as vanished, blocks standing again stop counting as vanished, and
     * vanished blocks older than the window are forgotten.
     */
    private void snapshot(ClientLevel level, BlockPos feet) {
        Map<Cell, String> next = new HashMap<>();
        for (int y = feet.getY() - LEARN_HEIGHT; y <= feet.getY() + LEARN_HEIGHT; y++) {
            for (int x = feet.getX() - LEARN_RADIUS; x <= feet.getX() + LEARN_RADIUS; x++) {
                for (int z = feet.getZ() - LEARN_RADIUS; z <= feet.getZ() + LEARN_RADIUS; z++) {
                    // A fresh Cell is needed here because the mutable cursor cannot serve as a map
                    // key.
                    Cell cell = new Cell(x, y, z);
                    cursor.set(x, y, z);
                    BlockState state = level.getBlockState(cursor);
                    // A null state is treated like air.
                    if (state != null && !state.isAir()) {
                        next.put(cell, blockId(state.getBlock()));
                        // A block that stands again, even a different one, no longer counts as
                        // vanished.
                        vanished.remove(cell);
                    } else {
                        String previous = standing.get(cell);
                        // Only a cell that stood at the previous snapshot is recorded as vanished.
                        // A cell that stays air keeps its first vanish tick. Cells outside the
                        // previous area never count, since standing holds no entry for them.
                        if (previous != null) vanished.put(cell, new VanishedBlock(previous, ticks));
                    }
                }
            }
        }
        // For example, a block that vanished at tick 200 is dropped at the first snapshot after
        // tick 300.
        vanished.values().removeIf(block -> ticks - block.tick() > VANISHED_WINDOW_TICKS);
        standing = next;
    }

    /**
     * The vanished blocks still near the player form one crypt, stored in the room's canonical
     * frame by {@link CryptDataStore#learn}; a successful save is reported in local chat with the
     * file it went to.
     */
    private void learn(Minecraft client, BlockPos feet, DungeonMapTopology.Room room, DungeonRoomSignature.Fingerprint fingerprint) {
        List<CryptDataStore.RelativeBlock> blocks = new ArrayList<>();
        for (Map.Entry<Cell, VanishedBlock> entry : vanished.entrySet()) {
            Cell cell = entry.getKey();
            // Vanished may still hold cells near where the player stood up to 100 ticks ago. Only
            // those inside the current area form the crypt.
            if (Math.abs(cell.x() - feet.getX()) > LEARN_RADIUS || Math.abs(cell.z() - feet.getZ()) > LEARN_RADIUS
                    || Math.abs(cell.y() - feet.getY()) > LEARN_HEIGHT) continue;
            // The offset is taken from the room centre in world x and z. For example, x 105 with a
            // centre at 100 gives 5 before the inverse rotation. y stays the world height.
            int[] canonical = DungeonRoomSignature.inverseRotate(cell.x() - room.centerWorldX(), cell.z() - room.centerWorldZ(), fingerprint.canonicalRotation());
            blocks.add(new CryptDataStore.RelativeBlock(canonical[0], cell.y(), canonical[1], entry.getValue().blockId()));
        }
        // When the store reports false, no chat message is shown.
        if (!store.learn(fingerprint.signature(), blocks)) return;
        ClientChatSender.showLocal(client, Component.literal("[VelreZa] ").withStyle(ChatFormatting.AQUA)
                .append(Component.literal("Crypt location saved to " + store.relativePath()).withStyle(ChatFormatting.GRAY)));
    }

    /**
     * Maps each stored crypt of the room's signature to the world (room centre plus the offset
     * turned by the canonical rotation) and boxes the crypts with at least one non-air block.
     */
    private List<AABB> standingCryptBoxes(ClientLevel level, DungeonMapTopology.Room room, DungeonRoomSignature.Fingerprint fingerprint) {
        List<CryptDataStore.CryptDefinition> crypts = store.crypts(fingerprint.signature());
        if (crypts.isEmpty()) return List.of();
        List<AABB> out = new ArrayList<>();
        for (CryptDataStore.CryptDefinition crypt : crypts) {
            boolean anyStanding = false;
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (CryptDataStore.RelativeBlock block : crypt.blocks()) {
                int[] offset = DungeonRoomSignature.rotate(block.dx(), block.dz(), fingerprint.canonicalRotation());
                int x = room.centerWorldX() + offset[0];
                int y = block.y();
                int z = room.centerWorldZ() + offset[1];
                minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
                maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
                // Once one block is found standing, the remaining blocks only widen the box and
                // skip the world lookup.
                if (!anyStanding) {
                    cursor.set(x, y, z);
                    BlockState state = level.getBlockState(cursor);
                    anyStanding = state != null && !state.isAir();
                }
            }
            // Block coordinates are inclusive, so 1 is added to the max corner. A single block at
            // (3, 64, 5) boxes 3..4, 64..65 and 5..6. A crypt with no blocks is never boxed, so
            // the sentinel extremes never reach an AABB.
            if (anyStanding) out.add(new AABB(minX, minY, minZ, maxX + 1D, maxY + 1D, maxZ + 1D));
        }
        // The result is an unmodifiable list, in line with the rule that the list is never changed
        // after publishing.
        return out.isEmpty() ? List.of() : List.copyOf(out);
    }

    private String blockId(Block block) {
        return blockIds.computeIfAbsent(block, key -> BuiltInRegistries.BLOCK.getKey(key).toString());
    }

    /**
     * This drops everything learned about the current area, so a new session starts with no
     * vanished blocks and no known crypt count.
     */
    private void reset() {
        boxes = List.of();
        // A new map is allocated only when there is something to drop, avoiding an allocation
        // every tick while inactive.
        if (!standing.isEmpty()) standing = new HashMap<>();
        vanished.clear();
        lastCrypts = -1;
        snapshotCooldown = 0;
    }

    /**
     * Record equality on the three coordinates makes equal positions the same map key.
     */
    private record Cell(int x, int y, int z) {}

    private record VanishedBlock(String blockId, int tick) {}
}
