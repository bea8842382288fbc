package com.velreza.skyblock.dungeon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/** Bundled and editable user room-signature name table at config/velreza/room-names.json. */
public final class DungeonRoomNameStore {
    private static final int SCHEMA = 1;
    private static final String BUILTIN_RESOURCE = "/assets/velreza/dungeon/room-names.json";
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once per store instance from the loader's config directory.
     */
    private final Path file = FabricLoader.getInstance().getConfigDir().resolve("velreza/room-names.json");
    private final Map<String, String> builtInAssignments = new HashMap<>();
    private final Map<String, String> userAssignments = new HashMap<>();
    private boolean loaded;
    private boolean userFileUnreadable;

    /** Reads the tables at most once; user names take precedence over bundled ones. */
    public synchronized String name(String signature) {
        if (signature == null || signature.isBlank()) return "";
        ensureLoaded();
        String user = userAssignments.get(signature);
        // A blank user entry falls through to the bundled name rather than hiding it.
        if (user != null && !user.isBlank()) return user;
        // Corrupt or absent bundled resources leave user assignments usable.
        return builtInAssignments.getOrDefault(signature, "");
    }

    /** Stores a user name for a signature and saves the user table immediately. */
    public synchronized boolean assign(String signature, String canonicalName) {
        if (signature == null || signature.isBlank()) return false;
        String cleanName = cleanName(canonicalName);
        if (cleanName.isBlank()) return false;

        ensureLoaded();
        // A user file that could not be read is never saved over, so its entries are not lost.
        if (userFileUnreadable) return false;
        userAssignments.put(signature, cleanName);
        return save();
    }

    /** Relative path of the user table, for display. */
    public String relativePath() {
        return "config/velreza/room-names.json";
    }

    private void ensureLoaded() {
        if (loaded) return;
        // Set before reading, so a failing read is not retried on every lookup; it is retried only
        // in a new instance.
        loaded = true;

        try (InputStream stream = DungeonRoomNameStore.class.getResourceAsStream(BUILTIN_RESOURCE)) {
            if (stream != null) {
                try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                    readAssignments(reader, builtInAssignments);
                }
            }
        } catch (Exception ignored) {
            // A partial read is dropped so that one table is never half loaded.
            builtInAssignments.clear();
        }

        try {
            if (!Files.exists(file)) return;
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                readAssignments(reader, userAssignments);
            }
        } catch (Exception ignored) {
            // An unreadable user file empties the user table and blocks assign(), which would
            // otherwise replace the file's old contents with only the new entries.
            userAssignments.clear();
            userFileUnreadable = true;
        }
    }

    private static void readAssignments(Reader reader, Map<String, String> target) {
        JsonElement parsed = JsonParser.parseReader(reader);
        if (!parsed.isJsonObject()) return;
        JsonObject root = parsed.getAsJsonObject();
        // A missing or non-object "assignments" member yields an empty table, not an error.
        JsonObject values = root.has("assignments") && root.get("assignments").isJsonObject()
                ? root.getAsJsonObject("assignments") : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
            try {
                // getAsString throws for objects and arrays; such entries are skipped alone.
                String value = cleanName(entry.getValue().getAsString());
                if (!entry.getKey().isBlank() && !value.isBlank()) target.put(entry.getKey(), value);
            } catch (RuntimeException ignored) {
                // Bad names are discarded one entry at a time.
            }
        }
    }

    private boolean save() {
        try {
            Files.createDirectories(file.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("schemaVersion", SCHEMA);
            JsonObject values = new JsonObject();
            // Sorted keys keep the saved file stable between saves with the same entries.
            userAssignments.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> values.addProperty(entry.getKey(), entry.getValue()));
            root.add("assignments", values);

            // Writing a sibling file first and moving it over the target keeps a crash from
            // leaving a half-written table.
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temporary, gson.toJson(root), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            try {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String cleanName(String name) {
        if (name == null) return "";
        // Example: "  Big   Room " becomes "Big Room".
        return name.trim().replaceAll("\\s+", " ");
    }
}
