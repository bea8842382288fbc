package com.velreza.modules.misc;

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

import net.fabricmc.loader.api.FabricLoader;

/**
 * Keeps the Downtime high score, read once from {@code config/velreza/downtime-score.json} on first
 * use and rewritten asynchronously whenever a game beats it.
 */
public final class DowntimeScoreStore {
    /**
     * This is written with every save but never checked on load.
     */
    private static final int SCHEMA = 1;

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the store is built, under the game's config directory.
     */
    private final Path file = FabricLoader.getInstance().getConfigDir().resolve("velreza/downtime-score.json");
    private int highScore;
    private boolean loaded;

    /**
     * Plain read of the in-memory value, cheap enough for every frame; 0 when nothing was stored.
     */
    public synchronized int highScore() {
        // Every public method loads first, so whichever is called first does the single read, and
        // the lock covers it.
        ensureLoaded();
        return highScore;
    }

    /**
     * Returns true and saves when the score is strictly above the high score; ties and lower
     * scores change nothing and trigger no write.
     */
    public synchronized boolean record(int score) {
        ensureLoaded();
        // Ties return false and skip the write, so an equal score never touches the file.
        if (score <= highScore) return false;
        highScore = score;
        // The in-memory value is updated before the asynchronous write, so highScore() sees the
        // new score at once.
        save(score);
        return true;
    }

    /**
     * Loads the stored high score once; a missing, unreadable or malformed file, or a negative
     * value, leaves it at 0 and never throws.
     */
    private void ensureLoaded() {
        if (loaded) return;
        // Set before reading, so a failed read is not retried on every call.
        loaded = true;
        try {
            if (!Files.exists(file)) return;
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonElement parsed = JsonParser.parseReader(reader);
                // A file that holds no object, such as an empty file or a bare number, keeps 0.
                if (!parsed.isJsonObject()) return;
                JsonObject root = parsed.getAsJsonObject();
                if (!root.has("highScore")) return;
                int value = root.get("highScore").getAsInt();
                // Zero and negative stored values leave the high score at 0.
                if (value > 0) highScore = value;
            }
        } catch (Exception ignored) {
            // Any read or parse failure keeps the high score at 0.
        }
    }

    private void save(int score) {
        // The value is captured now, so the background writer never sees a later change.
        AsyncFileWriter.submit(file, () -> {
            // The file holds schemaVersion and highScore. Only highScore is read back.
            JsonObject root = new JsonObject();
            root.addProperty("schemaVersion", SCHEMA);
            root.addProperty("highScore", score);
            return gson.toJson(root);
        });
    }
}
