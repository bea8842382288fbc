/*
 * Names a dungeon room from its map shape and secret count and, when that is not enough, from
 * block counts gathered in the world over many ticks. resolve() answers from fixed room types, the
 * shape/secret table or a cached Features set; otherwise it queues the one ScanJob this resolver
 * holds. tick() feeds that job a bounded number of block reads per call and caches the finished
 * Features under the room id. It drops the job when the current room changes, a name becomes
 * available, or the scan throws.
 */
package com.velreza.skyblock.dungeon;

import com.velreza.skyblock.dungeonmap.DungeonMapTopology;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

/**
 * Map-ready room naming from room shape and secret count, falling back to cheap local block
 * cues gathered by a bounded, incremental scan of the current room.
 */
public final class DungeonRoomNameResolver {
    /**
     * Upper bound on block reads per tick() call; the post-increment loop test lets exactly 64
     * samples run.
     */
    private static final int BLOCK_BUDGET_PER_TICK = 64;
    /**
     * Measured from job creation, so a job queued on room entry reads nothing for at least one
     * second.
     */
    private static final long ROOM_ENTRY_SCAN_GRACE_MS = 1_000L;
    /**
     * Shared by all instances and keyed by Block identity, so each distinct block's registry path
     * is looked up once.
     */
    private static final Map<Block, String> BLOCK_PATH_CACHE = new IdentityHashMap<>();

    /**
     * Finished scans keyed by room id; an entry stays until clear() even when byFeatures finds no
     * name in it, so that room is not scanned again.
     */
    private final Map<String, Features> featureCache = new HashMap<>();
    /**
     * The single pending scan, or null; resolve() replaces it for another room and tick() clears
     * it on completion, failure or room change.
     */
    private ScanJob activeJob;

    /** Returns a high-confidence shape/secret identity, empty while a scan is required. */
    public String resolve(ClientLevel level, DungeonMapTopology.Room room, int secretTotal) {
        if (level == null || room == null) return "";
        if (room.type() == DungeonMapTopology.RoomType.ENTRANCE) return "Entrance";
        if (room.type() == DungeonMapTopology.RoomType.BLOOD) return "Blood";
        if (room.type() == DungeonMapTopology.RoomType.FAIRY) return "Fairy";

        // The table is consulted before any cached scan, so a table hit wins over scanned features
        // for the same room.
        String shape = canonicalShape(room);
        String direct = byShapeAndSecrets(shape, secretTotal);
        if (!direct.isBlank()) return direct;

        // A cached scan is used even if it yields an empty name, and no new scan is queued for
        // that room.
        Features cached = featureCache.get(room.id());
        if (cached != null) return byFeatures(shape, secretTotal, cached);

        // Queue a scan of this room; tick() advances it incrementally across later ticks.
        if (activeJob == null || !activeJob.roomId.equals(room.id())) activeJob = new ScanJob(room, shape);
        // A job already running for this room id is left as it is, so repeated calls keep its
        // progress and grace timer.
        return "";
    }

    /** Spend at most one bounded budget at a time on the known current room, never the dungeon. */
    public void tick(ClientLevel level, DungeonMapTopology.Room currentRoom, int secretTotal) {
        if (level == null || currentRoom == null) {
            activeJob = null;
            return;
        }
        if (activeJob == null) return;
        if (!activeJob.roomId.equals(currentRoom.id())) {
            // Leaving the room cancels its scan.
            activeJob = null;
            return;
        }
        String shape = canonicalShape(currentRoom);
        // Stop without reading when the table now gives a name for the current secret count or the
        // room's features are already cached.
        if (!byShapeAndSecrets(shape, secretTotal).isBlank() || featureCache.containsKey(currentRoom.id())) {
            activeJob = null;
            return;
        }
        // Wait a short grace period after the job was created before reading any blocks.
        if (System.currentTimeMillis() - activeJob.createdAtMillis < ROOM_ENTRY_SCAN_GRACE_MS) return;
        // Each iteration reads one block; when sampleOne reports DONE the features are cached even
        // if they settle no name.
        int samples = 0;
        try {
            while (samples++ < BLOCK_BUDGET_PER_TICK && activeJob != null) {
                ScanResult result = activeJob.sampleOne(level, secretTotal);
                if (result == ScanResult.CONTINUE) continue;
                featureCache.put(activeJob.roomId, activeJob.features);
                activeJob = null;
                break;
            }
        } catch (RuntimeException ignored) {
            // A failed scan is dropped; a later resolve() call can start a new one.
            activeJob = null;
        }
    }

    /** Whether a name is already known from shape/secrets or from a finished scan. */
    public boolean attempted(DungeonMapTopology.Room room, int secretTotal) {
        // True once a table name exists or a scan of this room has finished, whether or not that
        // scan produced a name; a pending scan counts as false.
        if (room == null) return false;
        String shape = canonicalShape(room);
        return !byShapeAndSecrets(shape, secretTotal).isBlank() || featureCache.containsKey(room.id());
    }

    public void clear() {
        featureCache.clear();
        activeJob = null;
    }

    private static String byShapeAndSecrets(String shape, int secrets) {
        if (secrets < 0) return "";
        // Conservative table: anything not listed is left to the bounded room-content scan
        // instead of producing a false confident name.
        return switch (shape) {
            // Shapes come from canonicalShape with the shorter side first; e.g. "2x2" with 8
            // secrets gives "Cathedral".
            case "1x4" -> switch (secrets) {
                case 3 -> "Hallway";
                case 4 -> "Mossy";
                case 5 -> "Pit";
                case 8 -> "Waterfall";
                default -> "";
            };
            case "2x2" -> switch (secrets) {
                case 4 -> "Stairs";
                case 7 -> "Flags";
                case 8 -> "Cathedral";
                case 9 -> "Rails";
                case 10 -> "Mithril Cave";
                default -> "";
            };
            default -> "";
        };
    }

    /**
     * Rules are tried in order and the first match wins, so six or more buttons names any room
     * "Buttons" before water, shape or secrets are checked.
     */
    private static String byFeatures(String shape, int secrets, Features f) {
        if (f.buttons >= 6) return "Buttons";
        if (f.water >= 8 && f.maxWaterColumnSpan >= 6) return "Waterfall";
        // conclusive() has no Museum rule, so such a scan runs through every node; one center node
        // alone is 29*29*73 = 61,393 reads, well over 20,000.
        if (shape.equals("2x2") && secrets == 5 && f.buttons <= 1 && f.scannedBlocks > 20_000) return "Museum";
        if (shape.equals("2x2") && secrets == 9 && f.rails >= 8) return "Rails";
        if (shape.equals("L") && secrets == 7) {
            if (f.melons >= 4) return "Melon";
            if (f.water >= 30) return "Well";
        }
        if (shape.equals("1x1")) {
            if (f.rails >= 10) return "Mini Rail Track";
            // Vertical spread of all water seen in the room rather than per column; a full scan
            // that found no water leaves it at 0.
            int depth = f.maxWaterY - f.minWaterY;
            if (f.water >= 18 && depth >= 8) return "Waterfall";
        }
        if (f.bookshelves >= 40 && (shape.equals("1x3") || shape.equals("1x4"))) return "Grand Library";
        return "";
    }

    /**
     * Repeats the byFeatures rules except the Museum and 2x2 Rails ones, so rooms that can only
     * match those are scanned to the end.
     */
    private static boolean conclusive(String shape, int secrets, Features f) {
        // Stops a scan early once the counters already settle a label.
        return (f.buttons >= 6
                || (f.water >= 8 && f.maxWaterColumnSpan >= 6)
                || (shape.equals("L") && secrets == 7 && (f.melons >= 4 || f.water >= 30))
                || (shape.equals("1x1") && f.rails >= 10)
                || (shape.equals("1x1") && f.water >= 18 && f.maxWaterY - f.minWaterY >= 8)
                || (shape.equals("1x3") || shape.equals("1x4")) && f.bookshelves >= 40);
    }

    /**
     * Counts the room's center nodes, the half-tiles with both coordinates even, and measures
     * their bounding box in tiles.
     */
    static String canonicalShape(DungeonMapTopology.Room room) {
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        int centers = 0;
        for (DungeonMapTopology.HalfTile node : room.nodes()) {
            if ((node.x() & 1) == 0 && (node.z() & 1) == 0) {
                minX = Math.min(minX, node.x());
                maxX = Math.max(maxX, node.x());
                minZ = Math.min(minZ, node.z());
                maxZ = Math.max(maxZ, node.z());
                centers++;
            }
        }
        if (centers <= 0) return "1x1";
        // Centers sit two half-tiles apart, so the span is halved; x from 0 to 6 gives (6-0)/2+1 =
        // 4 tiles.
        int width = Math.max(1, ((maxX - minX) / 2) + 1);
        int depth = Math.max(1, ((maxZ - minZ) / 2) + 1);
        // A box larger than the center count means empty cells: centers (0,0), (2,0), (0,2) give a
        // 2x2 box of 4 for 3 centers, so "L".
        if (centers >= 3 && width * depth > centers) return "L";
        int shorter = Math.min(width, depth);
        int longer = Math.max(width, depth);
        // Smaller side first, so width 4 with depth 1 and width 1 with depth 4 both give "1x4".
        return shorter + "x" + longer;
    }

    /**
     * Scan state that reads one block per sampleOne() call. For each center node it covers a 29 by
     * 29 square around the node's world position, advancing x fastest, then z, then y from 48 up
     * to 120.
     */
    private static final class ScanJob {
        final String roomId;
        final DungeonMapTopology.Room room;
        final String shape;
        final Features features = new Features();
        final long createdAtMillis = System.currentTimeMillis();
        int nodeIndex;
        int xOffset;
        int zOffset;
        int y = 48;
        boolean nodePrepared;
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        int centerX;
        int centerZ;
        /**
         * Lowest and highest water y in each of the 841 columns of the current node; reallocated
         * per node while the other Features counters add up across nodes.
         */
        int[] waterMinY;
        int[] waterMaxY;

        ScanJob(DungeonMapTopology.Room room, String shape) {
            this.room = room;
            this.roomId = room.id();
            this.shape = shape;
        }

        /**
         * Returns DONE when the nodes run out or the counters are conclusive, otherwise CONTINUE
         * after exactly one block read.
         */
        ScanResult sampleOne(ClientLevel level, int secrets) {
            while (!nodePrepared) {
                if (nodeIndex >= room.nodes().size()) {
                    // A completed scan can still find no water; report a zero span in that case.
                    if (features.water == 0) {
                        features.minWaterY = 0;
                        features.maxWaterY = 0;
                    }
                    return ScanResult.DONE;
                }
                DungeonMapTopology.HalfTile node = room.nodes().get(nodeIndex++);
                if ((node.x() & 1) != 0 || (node.z() & 1) != 0) continue;
                centerX = node.worldX();
                centerZ = node.worldZ();
                xOffset = -14;
                zOffset = -14;
                y = 48;
                waterMinY = new int[29 * 29];
                waterMaxY = new int[29 * 29];
                Arrays.fill(waterMinY, Integer.MAX_VALUE);
                Arrays.fill(waterMaxY, Integer.MIN_VALUE);
                nodePrepared = true;
            }

            int x = centerX + xOffset;
            int z = centerZ + zOffset;
            cursor.set(x, y, z);
            Block block = level.getBlockState(cursor).getBlock();
            String path = blockPath(block);
            features.scannedBlocks++;
            if (path.endsWith("_button")) features.buttons++;
            if (path.equals("water")) {
                features.water++;
                features.minWaterY = Math.min(features.minWaterY, y);
                features.maxWaterY = Math.max(features.maxWaterY, y);
                // Flattens the offsets into 0..840: (-14,-14) maps to 0 and (14,14) to 28*29+28 =
                // 840.
                int waterIndex = ((zOffset + 14) * 29) + (xOffset + 14);
                waterMinY[waterIndex] = Math.min(waterMinY[waterIndex], y);
                waterMaxY[waterIndex] = Math.max(waterMaxY[waterIndex], y);
                // Span is max minus min water y in one column, ignoring gaps; water at y 60 and y
                // 66 in one column gives 6, enough for the span part of the Waterfall rule.
                features.maxWaterColumnSpan = Math.max(features.maxWaterColumnSpan,
                        waterMaxY[waterIndex] - waterMinY[waterIndex]);
            }
            if (path.equals("bookshelf") || path.equals("chiseled_bookshelf")) features.bookshelves++;
            if (path.equals("rail") || path.endsWith("_rail")) features.rails++;
            if (path.equals("melon")) features.melons++;
            // Checked after every read, so a scan can stop partway through a node once a label is
            // settled.
            if (conclusive(shape, secrets, features)) return ScanResult.DONE;

            xOffset++;
            if (xOffset > 14) {
                xOffset = -14;
                zOffset++;
                if (zOffset > 14) {
                    zOffset = -14;
                    y++;
                    if (y > 120) nodePrepared = false;
                }
            }
            return ScanResult.CONTINUE;
        }
    }

    private enum ScanResult {CONTINUE, DONE}

    /**
     * The path is the registry id without its namespace, so suffix checks such as "_button" match
     * every variant of a block kind.
     */
    private static String blockPath(Block block) {
        // Registry paths are cached per block so scans do not look up the id for every sample.
        String cached = BLOCK_PATH_CACHE.get(block);
        if (cached != null) return cached;
        String path = BuiltInRegistries.BLOCK.getKey(block).getPath();
        BLOCK_PATH_CACHE.put(block, path);
        return path;
    }

    private static final class Features {
        int scannedBlocks;
        int buttons;
        int water;
        int minWaterY = Integer.MAX_VALUE;
        int maxWaterY = Integer.MIN_VALUE;
        /**
         * Largest water y span inside any single x/z column of any scanned node.
         */
        int maxWaterColumnSpan;
        int bookshelves;
        int rails;
        int melons;
    }
}
