/*
 * Keeps the fastest recorded time in milliseconds for each boss-phase key and persists those
 * records as pretty-printed JSON under the Fabric config directory. The records are read lazily on
 * the first call to best or updateIfBetter, and both methods are synchronized because they share
 * the map and the loaded flag. Each accepted improvement writes a sorted snapshot of the whole map
 * through AsyncFileWriter.
 */
package com.velreza.skyblock.dungeon;

import com.velreza.util.AsyncFileWriter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public final class BossPhasePbStore {
    private static final int SCHEMA = 1;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final Path file = FabricLoader.getInstance().getConfigDir().resolve("velreza/boss-phase-pbs.json");
    /**
     * Key to best time; only non-blank keys with positive values are ever stored.
     */
    private final Map<String, Long> bests = new HashMap<>();
    /**
     * Set before the file is read, so a missing or unreadable file is tried once and leaves the
     * map empty rather than being retried on every call.
     */
    private boolean loaded;

    /**
     * Returns Long.MAX_VALUE when no record exists, so any positive time counts as an improvement.
     */
    public synchronized long best(String key) {
        ensureLoaded();
        return bests.getOrDefault(key, Long.MAX_VALUE);
    }

    /**
     * Only a strictly smaller time replaces the record: with 90000 stored, 90000 returns false,
     * while 85000 is stored, saved and returns true.
     */
    public synchronized boolean updateIfBetter(String key, long millis) {
        if (key == null || key.isBlank() || millis <= 0L) return false;
        ensureLoaded();
        long old = bests.getOrDefault(key, Long.MAX_VALUE);
        if (millis >= old) return false;
        bests.put(key, millis);
        save();
        return true;
    }

    private void ensureLoaded() {
        if (loaded) return;
        loaded = true;
        try {
            if (!Files.exists(file)) return;
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonElement parsed = JsonParser.parseReader(reader);
                if (!parsed.isJsonObject()) return;
                JsonObject root = parsed.getAsJsonObject();
                JsonObject values = root.has("bests") && root.get("bests").isJsonObject() ? root.getAsJsonObject("bests") : new JsonObject();
                for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
                    try {
                        long value = entry.getValue().getAsLong();
                        if (!entry.getKey().isBlank() && value > 0L) bests.put(entry.getKey(), value);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
            // Drops any entries read before the failure, so a partly parsed file never yields a
            // partial record set.
            bests.clear();
        }
    }

    private void save() {
        // Copied so the writer sees the map as it was at this call, not later changes.
        Map<String, Long> snapshot = Map.copyOf(bests);
        AsyncFileWriter.submit(file, () -> {
            JsonObject root = new JsonObject();
            root.addProperty("schemaVersion", SCHEMA);
            JsonObject values = new JsonObject();
            // Sorted by key so the file contents stay stable between saves.
            snapshot.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> values.addProperty(entry.getKey(), entry.getValue()));
            root.add("bests", values);
            return gson.toJson(root);
        });
    }
}
