/*
 * Builds an orientation-independent room signature from the layout of the room's center nodes and
 * 294 block samples at fixed offsets and heights around the room center. IncrementalFingerprint
 * reads those samples in slices bounded by a caller budget. Once every sample is in,
 * finishFingerprint hashes them for each of four quarter turns and keeps the smallest hash.
 * computeFingerprint runs the same job to completion in one call. rotate and inverseRotate apply
 * the same quarter-turn mapping as the hash, which lets coordinates be moved to and from the
 * returned canonicalRotation.
 */
package com.velreza.skyblock.dungeon;

import com.velreza.skyblock.dungeonmap.DungeonMapTopology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

/**
 * Stable room identities built from the room's shape and a grid of block samples.
 *
 * Block samples are only rotated and mixed into a lossy hash, so the result does not retain
 * readable room content. The smallest hash over the four rotations is used, making the
 * signature independent of the room's orientation.
 */
public final class DungeonRoomSignature {
    private static final int[] OFFSETS = {-12, -8, -4, 0, 4, 8, 12};
    private static final int[] Y_LEVELS = {68, 70, 72, 74, 76, 80};
    /**
     * 7 x 7 offsets at 6 heights = 294 reads per room.
     */
    private static final int SAMPLE_COUNT = OFFSETS.length * OFFSETS.length * Y_LEVELS.length;

    /**
     * Keyed by Block identity and shared by all jobs, so each block's id string is hashed once.
     */
    private static final Map<Block, Integer> LEGACY_BLOCK_HASH = new IdentityHashMap<>();

    private DungeonRoomSignature() {
    }

    /** Complete convenience wrapper around {@link #computeFingerprint}. */
    public static String compute(ClientLevel level, DungeonMapTopology.Room room) {
        return computeFingerprint(level, room).signature();
    }

    public static Fingerprint computeFingerprint(ClientLevel level, DungeonMapTopology.Room room) {
        if (level == null || room == null) return new Fingerprint("", 0);
        // A budget of SAMPLE_COUNT covers every sample, so the loop below completes on its first
        // pass.
        IncrementalFingerprint job = beginFingerprint(room);
        while (!job.complete()) job.advance(level, SAMPLE_COUNT);
        return job.result();
    }

    /**
     * Stateful variant of {@link #computeFingerprint}. It samples only bounded ranges and stops
     * without blocking. Once the fixed 294 samples have been read, finalizing is a small hash
     * operation rather than repeated block reads.
     */
    public static IncrementalFingerprint beginFingerprint(DungeonMapTopology.Room room) {
        return new IncrementalFingerprint(room);
    }

    public static final class IncrementalFingerprint {
        private final DungeonMapTopology.Room room;
        private final int cx;
        private final int cz;
        private final String shape;
        private final int[][][] sampled = new int[Y_LEVELS.length][OFFSETS.length][OFFSETS.length];
        private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        private int sampleIndex;
        /**
         * Null until all samples are read; a null room presets it to an empty fingerprint, so
         * advance() reports complete at once.
         */
        private Fingerprint result;

        private IncrementalFingerprint(DungeonMapTopology.Room room) {
            this.room = room;
            this.cx = room == null ? 0 : room.centerWorldX();
            this.cz = room == null ? 0 : room.centerWorldZ();
            this.shape = room == null ? "1" : canonicalShape(room);
            if (room == null) result = new Fingerprint("", 0);
        }

        public boolean advance(ClientLevel level, int budget) {
            if (result != null) return true;
            // A null level or a non-positive budget returns false without reading or counting any
            // sample.
            if (level == null || budget <= 0) return false;
            int stop = Math.min(SAMPLE_COUNT, sampleIndex + budget);
            while (sampleIndex < stop) {
                // Decodes the flat index with x fastest, then z, then height: index 60 gives x
                // 60%7 = 4, z (60/7)%7 = 1, height 60/49 = 1, so the read is at (cx+4, 70, cz-8).
                int flat = sampleIndex++;
                int xi = flat % OFFSETS.length;
                flat /= OFFSETS.length;
                int zi = flat % OFFSETS.length;
                int yi = flat / OFFSETS.length;
                cursor.set(cx + OFFSETS[xi], Y_LEVELS[yi], cz + OFFSETS[zi]);
                sampled[yi][zi][xi] = legacyBlockHash(level.getBlockState(cursor).getBlock());
            }
            if (sampleIndex >= SAMPLE_COUNT) {
                result = finishFingerprint(room, shape, sampled);
            }
            return result != null;
        }

        public boolean complete() {
            return result != null;
        }

        /**
         * An unfinished job yields an empty fingerprint without storing it, so advance() can still
         * complete later.
         */
        public Fingerprint result() {
            return result == null ? new Fingerprint("", 0) : result;
        }

        public int sampledBlocks() {
            return sampleIndex;
        }
    }

    /**
     * Seeds a 64-bit FNV-1a style hash with room type and shape, then feeds the samples in the
     * order a rotated grid would visit them.
     */
    private static Fingerprint finishFingerprint(DungeonMapTopology.Room room, String shape, int[][][] sampled) {
        long best = -1L;
        int bestRotation = 0;
        for (int rotation = 0; rotation < 4; rotation++) {
            long h = 0xcbf29ce484222325L;
            h = mix(h, room.type().ordinal());
            h = mix(h, shape.hashCode());
            for (int yi = 0; yi < Y_LEVELS.length; yi++) {
                for (int oz : OFFSETS) for (int ox : OFFSETS) {
                    int rx;
                    int rz;
                    switch (rotation) {
                        case 1 -> { rx = -oz; rz = ox; }
                        case 2 -> { rx = -ox; rz = -oz; }
                        case 3 -> { rx = oz; rz = -ox; }
                        default -> { rx = ox; rz = oz; }
                    }
                    // Offsets -12..12 in steps of 4 map back to indexes 0..6; rotation 1 with ox
                    // 12 and oz -8 gives rx 8 and rz 12, so sample [yi][6][5].
                    int zi = (rz + 12) / 4;
                    int xi = (rx + 12) / 4;
                    h = mix(h, sampled[yi][zi][xi]);
                }
            }
            // best starts at all ones, the largest unsigned value, so the first rotation is taken
            // unless its hash equals that; equal hashes keep the earlier rotation.
            if (Long.compareUnsigned(h, best) < 0) {
                best = h;
                bestRotation = rotation;
            }
        }
        // The signature is the shape string, a dash, and the winning hash in uppercase hex;
        // bestRotation records which quarter turn produced it.
        return new Fingerprint(shape + "-" + Long.toUnsignedString(best, 16).toUpperCase(), bestRotation);
    }

    public static int[] rotate(int x, int z, int rotation) {
        // Masking with 3 folds any int onto 0..3, so -1 acts as 3; case 1 maps (3,1) to (-1,3),
        // the same turn used for rotation 1 when hashing.
        return switch (rotation & 3) {
            case 1 -> new int[]{-z, x};
            case 2 -> new int[]{-x, -z};
            case 3 -> new int[]{z, -x};
            default -> new int[]{x, z};
        };
    }

    public static int[] inverseRotate(int x, int z, int rotation) {
        // (4 - r) & 3 turns 1 into 3, 3 into 1 and 0 into 0, so inverseRotate(-1, 3, 1) returns
        // (3, 1).
        return rotate(x, z, (4 - (rotation & 3)) & 3);
    }

    private static int legacyBlockHash(Block block) {
        // Hash of the block's registry identifier string, cached per block.
        Integer cached = LEGACY_BLOCK_HASH.get(block);
        if (cached != null) return cached;
        int value = BuiltInRegistries.BLOCK.getKey(block).toString().hashCode();
        LEGACY_BLOCK_HASH.put(block, value);
        return value;
    }

    /**
     * One FNV-1a step: xor the value in, then multiply by the 64-bit FNV prime with wrapping
     * overflow.
     */
    private static long mix(long h, int value) {
        h ^= value;
        return h * 0x100000001b3L;
    }

    /**
     * Encodes the exact layout of the center nodes, normalized and minimized over four rotations;
     * centers (0,0) and (2,0) give "0,0.0,2", which is smaller than the unrotated "0,0.2,0".
     */
    private static String canonicalShape(DungeonMapTopology.Room room) {
        List<int[]> centers = new ArrayList<>();
        for (DungeonMapTopology.HalfTile node : room.nodes()) {
            if ((node.x() & 1) == 0 && (node.z() & 1) == 0) centers.add(new int[]{node.x(), node.z()});
        }
        if (centers.isEmpty()) return "1";
        String best = null;
        for (int rotation = 0; rotation < 4; rotation++) {
            List<String> coords = new ArrayList<>();
            int minX = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int[][] rotated = new int[centers.size()][2];
            for (int i = 0; i < centers.size(); i++) {
                int x = centers.get(i)[0];
                int z = centers.get(i)[1];
                int rx;
                int rz;
                switch (rotation) {
                    case 1 -> { rx = -z; rz = x; }
                    case 2 -> { rx = -x; rz = -z; }
                    case 3 -> { rx = z; rz = -x; }
                    default -> { rx = x; rz = z; }
                }
                rotated[i][0] = rx;
                rotated[i][1] = rz;
                minX = Math.min(minX, rx);
                minZ = Math.min(minZ, rz);
            }
            // Shifting by the minimum moves each rotation to the origin, so the string depends on
            // layout only and not on map position.
            for (int[] value : rotated) coords.add((value[0] - minX) + "," + (value[1] - minZ));
            // Sorting makes the result independent of node order; the comparison is on strings, so
            // "10,0" sorts before "2,0".
            Collections.sort(coords);
            String candidate = String.join(".", coords);
            if (best == null || candidate.compareTo(best) < 0) best = candidate;
        }
        return best == null ? "1" : best;
    }

    public record Fingerprint(String signature, int canonicalRotation) {
    }
}
