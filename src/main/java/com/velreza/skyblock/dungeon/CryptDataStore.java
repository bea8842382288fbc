/*
 * Keeps crypt block layouts for each room signature, merging layouts bundled as a resource with
 * layouts learned while playing, of which only the learned ones are written to the config file.
 * Both sources are loaded once on first use, and lookups and learning go through mergedCrypts,
 * which deduplicates by coordinate overlap. Two layouts count as the same crypt when their block
 * coordinates share at least 60 percent by intersection over union, and then the one with more
 * blocks wins. Rooms hold at most 12 crypts, and a crypt holds 2 to 64 blocks.
 */
package com.velreza.skyblock.dungeon;

import com.velreza.util.AsyncFileWriter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

public final class CryptDataStore {
    private static final int SCHEMA = 1;
    private static final int MAX_CRYPTS_PER_ROOM = 12;
    private static final int MAX_BLOCKS_PER_CRYPT = 64;
    private static final String BUILTIN_RESOURCE = "/assets/velreza/dungeon/crypt-locations.json";
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final Path file = FabricLoader.getInstance().getConfigDir().resolve("velreza/crypt-locations.json");
    /** Guide data shipped with the mod as a bundled resource. */
    private final Map<String, List<CryptDefinition>> builtInRooms = new HashMap<>();
    /** Crypts learned at runtime; the only data persisted to the config file. */
    private final Map<String, List<CryptDefinition>> learnedRooms = new HashMap<>();
    /**
     * Set before reading, so load failures are not retried and leave the affected map empty.
     */
    private boolean loaded;

    /**
     * A blank signature returns an empty list without loading anything.
     */
    public synchronized List<CryptDefinition> crypts(String signature) {
        if (signature == null || signature.isBlank()) return List.of();
        ensureLoaded();
        return mergedCrypts(signature);
    }

    /**
     * Returns true only when the layout was stored and a save was submitted; fewer than two usable
     * blocks, a same-size or smaller overlapping layout, or a full room all return false.
     */
    public synchronized boolean learn(String signature, List<RelativeBlock> blocks) {
        if (signature == null || signature.isBlank() || blocks == null || blocks.size() < 2) return false;
        ensureLoaded();
        // Drops null or blank-id blocks and duplicates, then sorts by y, dx, dz and id before the
        // 64-block cap, so a larger capture keeps its lowest-y blocks.
        List<RelativeBlock> clean = blocks.stream().filter(block -> block != null && block.blockId() != null && !block.blockId().isBlank())
                .distinct().sorted(Comparator.comparingInt(RelativeBlock::y).thenComparingInt(RelativeBlock::dx)
                        .thenComparingInt(RelativeBlock::dz).thenComparing(RelativeBlock::blockId))
                .limit(MAX_BLOCKS_PER_CRYPT).toList();
        if (clean.size() < 2) return false;
        CryptDefinition incoming = new CryptDefinition(clean);
        CryptDefinition overlap = null;
        // The first overlapping crypt decides the outcome: if the new layout is not strictly
        // larger it is rejected, otherwise it goes on to replace that crypt.
        for (CryptDefinition old : mergedCrypts(signature)) {
            if (overlapRatio(old, incoming) >= 0.60D) {
                overlap = old;
                if (incoming.blocks().size() > old.blocks().size()) break;
                return false;
            }
        }
        List<CryptDefinition> learned = learnedRooms.computeIfAbsent(signature, ignored -> new ArrayList<>());
        // Only learned overlaps can be removed; an overlapping built-in crypt stays stored, but
        // mergeInto hides it because the learned one is larger.
        learned.removeIf(old -> overlapRatio(old, incoming) >= 0.60D);
        // Recomputed after the removal, so the room limit applies only to a layout that overlaps
        // nothing already shown.
        if (overlap == null && mergedCrypts(signature).size() >= MAX_CRYPTS_PER_ROOM) return false;
        learned.add(incoming);
        save();
        return true;
    }

    /**
     * A fixed display string; it is not derived from the file field.
     */
    public String relativePath() { return "config/velreza/crypt-locations.json"; }

    /**
     * Built-ins are merged first, so a learned crypt shows in place of an overlapping built-in
     * only when it has more blocks.
     */
    private List<CryptDefinition> mergedCrypts(String signature) {
        List<CryptDefinition> out = new ArrayList<>();
        mergeInto(out, builtInRooms.get(signature));
        mergeInto(out, learnedRooms.get(signature));
        return out.isEmpty() ? List.of() : List.copyOf(out);
    }

    /**
     * Each addition either replaces its first overlapping entry at the same index, when strictly
     * larger, or is appended while fewer than 12 entries exist; smaller overlaps and additions
     * beyond the limit are dropped.
     */
    private static void mergeInto(List<CryptDefinition> out, List<CryptDefinition> additions) {
        if (additions == null) return;
        for (CryptDefinition incoming : additions) {
            int overlapIndex = -1;
            for (int i = 0; i < out.size(); i++) {
                if (overlapRatio(out.get(i), incoming) >= 0.60D) { overlapIndex = i; break; }
            }
            if (overlapIndex < 0) {
                if (out.size() < MAX_CRYPTS_PER_ROOM) out.add(incoming);
            } else if (incoming.blocks().size() > out.get(overlapIndex).blocks().size()) {
                out.set(overlapIndex, incoming);
            }
        }
    }

    /**
     * Intersection over union of coordinate keys; for example 3 shared of 4 and 4 gives 3 / (4 + 4
     * - 3) = 0.6, exactly the threshold used by the callers.
     */
    private static double overlapRatio(CryptDefinition a, CryptDefinition b) {
        Set<String> aKeys = coordinateKeys(a.blocks());
        Set<String> bKeys = coordinateKeys(b.blocks());
        int intersection = 0;
        for (String key : aKeys) if (bKeys.contains(key)) intersection++;
        int union = aKeys.size() + bKeys.size() - intersection;
        // The union is zero only when both layouts are empty, which is treated as no overlap.
        return union <= 0 ? 0D : (double) intersection / union;
    }

    /**
     * Block ids are left out of the key, so the same positions with different blocks still count
     * as overlapping.
     */
    private static Set<String> coordinateKeys(List<RelativeBlock> blocks) {
        Set<String> keys = new HashSet<>();
        for (RelativeBlock block : blocks) keys.add(block.dx() + ":" + block.y() + ":" + block.dz());
        return keys;
    }

    /**
     * The bundled resource and the config file are read independently, and a failure clears only
     * the map it was filling.
     */
    private void ensureLoaded() {
        if (loaded) return;
        loaded = true;
        // getResourceAsStream returns null when the resource is absent, which simply leaves no
        // built-in crypts.
        try (InputStream stream = CryptDataStore.class.getResourceAsStream(BUILTIN_RESOURCE)) {
            if (stream != null) {
                try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                    readRooms(reader, builtInRooms);
                }
            }
        } catch (Exception ignored) {
            builtInRooms.clear();
        }
        try {
            if (!Files.exists(file)) return;
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                readRooms(reader, learnedRooms);
            }
        } catch (Exception ignored) {
            learnedRooms.clear();
        }
    }

    /**
     * Parse errors propagate to ensureLoaded; malformed rooms, crypts and blocks are skipped
     * instead.
     */
    private static void readRooms(Reader reader, Map<String, List<CryptDefinition>> target) {
        JsonElement parsed = JsonParser.parseReader(reader);
        if (!parsed.isJsonObject()) return;
        JsonObject root = parsed.getAsJsonObject();
        JsonObject roomObject = root.has("rooms") && root.get("rooms").isJsonObject() ? root.getAsJsonObject("rooms") : new JsonObject();
        for (Map.Entry<String, JsonElement> roomEntry : roomObject.entrySet()) {
            if (roomEntry.getKey().isBlank() || !roomEntry.getValue().isJsonArray()) continue;
            List<CryptDefinition> definitions = new ArrayList<>();
            for (JsonElement cryptElement : roomEntry.getValue().getAsJsonArray()) {
                if (!cryptElement.isJsonObject()) continue;
                JsonObject cryptObject = cryptElement.getAsJsonObject();
                if (!cryptObject.has("blocks") || !cryptObject.get("blocks").isJsonArray()) continue;
                List<RelativeBlock> blocks = new ArrayList<>();
                for (JsonElement blockElement : cryptObject.getAsJsonArray("blocks")) {
                    if (!blockElement.isJsonObject()) continue;
                    JsonObject block = blockElement.getAsJsonObject();
                    // A missing field makes get return null and the following call throw, so that
                    // block alone is skipped.
                    try {
                        int dx = block.get("dx").getAsInt();
                        int y = block.get("y").getAsInt();
                        int dz = block.get("dz").getAsInt();
                        String blockId = block.get("block").getAsString();
                        if (!blockId.isBlank()) blocks.add(new RelativeBlock(dx, y, dz, blockId));
                    } catch (RuntimeException ignored) {
                    }
                }
                // Unlike learn, an oversized crypt is dropped whole rather than truncated, and
                // blocks are not deduplicated here.
                if (blocks.size() >= 2 && blocks.size() <= MAX_BLOCKS_PER_CRYPT) {
                    definitions.add(new CryptDefinition(List.copyOf(blocks)));
                }
                // Stops reading a room once 12 crypts are kept.
                if (definitions.size() >= MAX_CRYPTS_PER_ROOM) break;
            }
            // Rooms with no valid crypt are left out of the map.
            if (!definitions.isEmpty()) target.put(roomEntry.getKey(), definitions);
        }
    }

    /**
     * Only learned rooms are saved, with each list copied so the writer does not see later edits.
     */
    private void save() {
        Map<String, List<CryptDefinition>> snapshot = new HashMap<>();
        learnedRooms.forEach((signature, definitions) -> snapshot.put(signature, List.copyOf(definitions)));
        AsyncFileWriter.submit(file, () -> serialize(snapshot));
    }

    /**
     * Writes the same rooms, blocks, dx, y, dz and block keys that readRooms expects, with rooms
     * sorted by signature.
     */
    private String serialize(Map<String, List<CryptDefinition>> snapshot) {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", SCHEMA);
        JsonObject roomObject = new JsonObject();
        snapshot.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            JsonArray crypts = new JsonArray();
            for (CryptDefinition definition : entry.getValue()) {
                JsonObject crypt = new JsonObject();
                JsonArray blocks = new JsonArray();
                for (RelativeBlock relative : definition.blocks()) {
                    JsonObject block = new JsonObject();
                    block.addProperty("dx", relative.dx());
                    block.addProperty("y", relative.y());
                    block.addProperty("dz", relative.dz());
                    block.addProperty("block", relative.blockId());
                    blocks.add(block);
                }
                crypt.add("blocks", blocks);
                crypts.add(crypt);
            }
            roomObject.add(entry.getKey(), crypts);
        });
        root.add("rooms", roomObject);
        return gson.toJson(root);
    }

    public record RelativeBlock(int dx, int y, int dz, String blockId) {}

    /**
     * The compact constructor copies the list, so a definition's blocks cannot change after it is
     * built; List.copyOf rejects null elements.
     */
    public record CryptDefinition(List<RelativeBlock> blocks) {
        public CryptDefinition {
            blocks = List.copyOf(blocks);
        }
    }
}
