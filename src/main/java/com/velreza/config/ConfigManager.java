/*
 * Keeps the whole configuration as one in-memory JSON tree with modules, panels and hud sections,
 * read from velreza/config.json in the Fabric config directory. load replaces the tree with the
 * migrated file contents and falls back to defaults on any error. apply copies stored values into
 * a module, while capture, setPanel and setHud write back into the tree and mark it dirty. tick
 * saves once nothing has changed for more than 750 ms, and save hands a deep copy to
 * AsyncFileWriter so later edits cannot alter the text being written.
 */
package com.velreza.config;

import com.velreza.core.modules.ArowosModule;
import com.velreza.hud.HudPlacement;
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
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Loads, migrates and stores module, panel and HUD configuration; saves are debounced and written asynchronously.
 */

public final class ConfigManager {
    /**
     * Files below this version run the matching migration steps on load; raising it needs a new
     * "version <" block.
     */
    public static final int SCHEMA_VERSION = 16;

    /**
     * Quiet period after the last markDirty before tick triggers a save; each further change
     * restarts it.
     */
    private static final long SAVE_DEBOUNCE_MILLIS = 750L;

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Points to velreza/config.json inside the loader's config directory; load creates the velreza
     * folder if it is missing.
     */
    private final Path file = FabricLoader.getInstance().getConfigDir().resolve("velreza/config.json");
    /**
     * Starts as the default tree, so the section lookups work even if load is never called or the
     * file is absent.
     */
    private JsonObject root = defaults();
    /**
     * Set by markDirty and cleared by save; tick saves only while it is set.
     */
    private boolean dirty;
    /**
     * Wall-clock time of the latest markDirty, which tick measures the debounce against.
     */
    private long lastDirtyAt;

    /**
     * Saved top-left position of a GUI panel.
     */
    public record PanelPlacement(int x, int y) {}

    /**
     * Reading does not mark the tree dirty, so a freshly loaded or migrated file is only rewritten
     * after some later change.
     */
    public void load() {
        try {
            Files.createDirectories(file.getParent());
            // A missing file keeps the current tree, normally the defaults, and writes nothing.
            if (!Files.exists(file)) return;
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonElement parsed = JsonParser.parseReader(reader);
                // Top-level JSON that is not an object is ignored and the previous tree is kept;
                // an object is migrated in place before it becomes root.
                if (parsed.isJsonObject()) root = migrate(parsed.getAsJsonObject());
            }
        } catch (Exception ignored) {
            // Any I/O or parse error, such as malformed JSON, resets to defaults and discards
            // anything loaded earlier.
            root = defaults();
        }
    }

    /**
     * Only entries already in the tree are applied; a module without a stored object keeps its
     * current state and settings.
     */
    public void apply(ArowosModule module) {
        JsonObject modules = root.getAsJsonObject("modules");
        if (!modules.has(module.id()) || !modules.get(module.id()).isJsonObject()) return;

        JsonObject storedModule = modules.getAsJsonObject(module.id());
        if (storedModule.has("enabled")) {
            try {
                // getAsBoolean throws for objects and other unreadable values, which lands in the
                // catch below.
                module.restoreEnabled(storedModule.get("enabled").getAsBoolean());
            } catch (Exception ignored) {
                // A corrupt boolean falls back to the module's default state.
            }
        }

        // A missing or non-object settings entry becomes an empty object, so the loop below skips
        // every setting.
        JsonObject settings = storedModule.has("settings") && storedModule.get("settings").isJsonObject()
                ? storedModule.getAsJsonObject("settings")
                : new JsonObject();

        for (Setting<?> setting : module.settings()) {
            // Settings absent from the file keep their defaults; stored keys the module no longer
            // defines are ignored here but stay in the tree.
            if (!settings.has(setting.key())) continue;
            try {
                setting.fromJson(settings.get(setting.key()));
            } catch (Exception ignored) {
                // Keep the setting's default when a stored value is invalid.
            }
        }
    }

    /**
     * Replaces the module's whole stored entry with its current enabled flag and each setting's
     * JSON, so stored keys the module no longer defines are dropped.
     */
    public void capture(ArowosModule module) {
        JsonObject storedModule = new JsonObject();
        storedModule.addProperty("enabled", module.enabled());

        JsonObject storedSettings = new JsonObject();
        for (Setting<?> setting : module.settings()) storedSettings.add(setting.key(), setting.toJson());
        storedModule.add("settings", storedSettings);
        root.getAsJsonObject("modules").add(module.id(), storedModule);
        markDirty();
    }

    /**
     * Returns the stored position only when both x and y read as ints; for example {"x":10} has no
     * y, so get("y") is null, the call throws, and the defaults are used.
     */
    public PanelPlacement panel(String id, int defaultX, int defaultY) {
        JsonObject panels = root.getAsJsonObject("panels");
        if (panels.has(id) && panels.get(id).isJsonObject()) {
            JsonObject panel = panels.getAsJsonObject(id);
            try {
                return new PanelPlacement(panel.get("x").getAsInt(), panel.get("y").getAsInt());
            } catch (Exception ignored) {
                // Invalid positions fall back to the given default placement.
            }
        }
        return new PanelPlacement(defaultX, defaultY);
    }

    /**
     * Overwrites any previous entry for this id with a fresh x/y object.
     */
    public void setPanel(String id, int x, int y) {
        JsonObject panel = new JsonObject();
        panel.addProperty("x", x);
        panel.addProperty("y", y);
        root.getAsJsonObject("panels").add(id, panel);
        markDirty();
    }

    /**
     * All three fields must parse; a stored entry missing only scale still returns the whole
     * fallback, not just a default scale.
     */
    public HudPlacement hud(String id, HudPlacement fallback) {
        JsonObject hud = root.getAsJsonObject("hud");
        if (hud.has(id) && hud.get(id).isJsonObject()) {
            JsonObject stored = hud.getAsJsonObject(id);
            try {
                return new HudPlacement(stored.get("x").getAsInt(), stored.get("y").getAsInt(),
                        stored.get("scale").getAsFloat());
            } catch (Exception ignored) {
                // Invalid positions fall back to the HUD element's default placement.
            }
        }
        return fallback;
    }

    /**
     * Writes scale as a float next to x and y, the same fields hud reads back.
     */
    public void setHud(String id, HudPlacement placement) {
        JsonObject stored = new JsonObject();
        stored.addProperty("x", placement.x());
        stored.addProperty("y", placement.y());
        stored.addProperty("scale", placement.scale());
        root.getAsJsonObject("hud").add(id, stored);
        markDirty();
    }

    /**
     * Each call moves the debounce deadline forward.
     */
    public void markDirty() {
        dirty = true;
        lastDirtyAt = System.currentTimeMillis();
    }

    /**
     * Saves on the first call after more than 750 ms without changes; for example, after markDirty
     * at 1000 ms, ticks at 1700 and 1750 do nothing and a tick at 1751 saves.
     */
    public void tick() {
        if (dirty && System.currentTimeMillis() - lastDirtyAt > SAVE_DEBOUNCE_MILLIS) save();
    }

    /**
     * Can also be called directly to flush pending changes at once; it does nothing when nothing
     * has changed.
     */
    public void save() {
        if (!dirty) return;
        // The writer serializes this copy later, so edits made to root after this point cannot
        // leak into this write; they stay pending through markDirty.
        JsonObject snapshot = root.deepCopy();
        // Cleared before the write is queued, so another save happens only after a new markDirty.
        dirty = false;
        AsyncFileWriter.submit(file, () -> gson.toJson(snapshot));
    }

    /**
     * A fresh tree that is already at the current schema version, so it never needs migrate.
     */
    private JsonObject defaults() {
        JsonObject value = new JsonObject();
        value.addProperty("schemaVersion", SCHEMA_VERSION);
        value.add("modules", new JsonObject());
        value.add("panels", new JsonObject());
        value.add("hud", new JsonObject());
        return value;
    }

    /**
     * Mutates and returns the parsed object. Each "version <" block runs for files older than that
     * version, in ascending order, so a version 0 file passes through every step below.
     */
    private JsonObject migrate(JsonObject value) {
        // A missing or unreadable schemaVersion counts as 0, so every step below runs.
        int version = value.has("schemaVersion") ? safeInt(value.get("schemaVersion"), 0) : 0;
        // Missing or non-object sections are replaced with empty objects, so later steps and the
        // accessors can call getAsJsonObject without null checks.
        if (!value.has("modules") || !value.get("modules").isJsonObject()) value.add("modules", new JsonObject());
        if (!value.has("panels") || !value.get("panels").isJsonObject()) value.add("panels", new JsonObject());
        if (!value.has("hud") || !value.get("hud").isJsonObject()) value.add("hud", new JsonObject());

        if (version < 3) {
            // Every stored module is switched off once.
            JsonObject modules = value.getAsJsonObject("modules");
            // Module entries that are not objects are skipped rather than replaced.
            for (Map.Entry<String, JsonElement> entry : modules.entrySet()) if (entry.getValue().isJsonObject())
                entry.getValue().getAsJsonObject().addProperty("enabled", false);
        }
        // Runs before the version 8 step, which later folds the announce_deaths value created here
        // into death_counter's enabled flag.
        if (version < 4) migrateDeathAnnouncement(value.getAsJsonObject("modules"));
        // Each removal only happens where the module and its settings object exist.
        if (version < 6) {
            JsonObject modules = value.getAsJsonObject("modules");
            removeStoredSetting(modules, "mob_highlight", "hitbox_expansion");
            removeStoredSetting(modules, "starred_mob_highlight", "hitbox_expansion");
            removeStoredSetting(modules, "dungeon_miniboss_highlight", "hitbox_expansion");
            removeStoredSetting(modules, "wither_key_highlight", "box_expansion");
        }
        if (version < 7) {
            // Drops the stored live_party_stats HUD placement.
            JsonObject hud = value.getAsJsonObject("hud");
            hud.remove("live_party_stats");
        }
        if (version < 8) {
            JsonObject modules = value.getAsJsonObject("modules");
            JsonObject hud = value.getAsJsonObject("hud");

            // The dungeon timer module and its HUD entries are dropped.
            modules.remove("dungeon_timer");
            hud.remove("dungeon_timer");
            hud.remove("death_counter");

            // Nothing changes unless death_counter has an object settings entry that contains
            // announce_deaths.
            if (modules.has("death_counter") && modules.get("death_counter").isJsonObject()) {
                JsonObject death = modules.getAsJsonObject("death_counter");
                if (death.has("settings") && death.get("settings").isJsonObject()) {
                    JsonObject settings = death.getAsJsonObject("settings");
                    if (settings.has("announce_deaths")) {
                        // The old announce setting is folded into Death Counter's enabled flag, then removed.
                        boolean oldModuleEnabled = death.has("enabled") && safeBoolean(death.get("enabled"), false);
                        boolean oldAnnounceEnabled = safeBoolean(settings.get("announce_deaths"), false);
                        // Worked case: module enabled true and announce_deaths false gives enabled
                        // false; only true with true keeps the module on.
                        death.addProperty("enabled", oldModuleEnabled && oldAnnounceEnabled);
                        settings.remove("announce_deaths");
                    }
                }
            }

            // Only the former default range of 130 is moved to 220; custom values are kept.
            if (modules.has("uncovered_branch_indicator") && modules.get("uncovered_branch_indicator").isJsonObject()) {
                JsonObject branch = modules.getAsJsonObject("uncovered_branch_indicator");
                if (branch.has("settings") && branch.get("settings").isJsonObject()) {
                    JsonObject settings = branch.getAsJsonObject("settings");
                    try {
                        // The 0.001 tolerance matches 130 stored as either an integer or a double;
                        // a value that cannot be read as a number throws and is left as it is.
                        if (settings.has("max_distance") && Math.abs(settings.get("max_distance").getAsDouble() - 130.0) < 0.001) {
                            settings.addProperty("max_distance", 220.0);
                        }
                    } catch (RuntimeException ignored) {
                        // Keep malformed user values untouched for manual repair.
                    }
                }
            }

        }
        if (version < 9) {
            JsonObject hud = value.getAsJsonObject("hud");
            // Drops the death_counter HUD placement for files saved at version 8 as well.
            hud.remove("death_counter");
        }
        if (version < 10) {
            JsonObject modules = value.getAsJsonObject("modules");
            // Nothing changes unless this module has an object settings entry.
            if (modules.has("inventory_random_image") && modules.get("inventory_random_image").isJsonObject()) {
                JsonObject imageModule = modules.getAsJsonObject("inventory_random_image");
                if (imageModule.has("settings") && imageModule.get("settings").isJsonObject()) {
                    JsonObject settings = imageModule.getAsJsonObject("settings");
                    try {
                        // Only the former default of 220 is changed to 166; custom values are kept.
                        if (settings.has("max_height") && Math.abs(settings.get("max_height").getAsDouble() - 220.0) < 0.001) {
                            settings.addProperty("max_height", 166.0);
                        }
                    } catch (RuntimeException ignored) {
                        // Keep malformed user values untouched for manual repair.
                    }
                }
            }
        }
        if (version < 11) {
            // The Boss Phase timer module and its HUD entry are dropped.
            JsonObject modules = value.getAsJsonObject("modules");
            JsonObject hud = value.getAsJsonObject("hud");
            modules.remove("boss_phase_timer");
            hud.remove("boss_phase_timer");

            // The blood key setting of Wither Key Highlight is dropped.
            removeStoredSetting(modules, "wither_key_highlight", "blood_key");

        }
        // No step exists for versions 12 through 15, so files at any of those versions run only
        // this block.
        if (version < 16) {
            JsonObject modules = value.getAsJsonObject("modules");
            // Obsolete highlight settings are dropped; the starred colour only changes
            // from the former white default, so custom colours are kept.
            String[] flatHighlightModules = {"mob_highlight", "starred_mob_highlight", "dungeon_miniboss_highlight"};
            String[] obsoleteSettings = {"model_opacity", "solid_fill", "full_bright"};
            for (String moduleId : flatHighlightModules) {
                // Nine removals in all, three settings from each of three modules; each one is a
                // no-op where the setting is absent.
                for (String settingKey : obsoleteSettings) removeStoredSetting(modules, moduleId, settingKey);
            }
            if (modules.has("starred_mob_highlight") && modules.get("starred_mob_highlight").isJsonObject()) {
                JsonObject starred = modules.getAsJsonObject("starred_mob_highlight");
                if (starred.has("settings") && starred.get("settings").isJsonObject()) {
                    JsonObject settings = starred.getAsJsonObject("settings");
                    try {
                        // The comparison ignores case, so "#ffffff" is also replaced; a value that
                        // cannot be read as a string is left as it is.
                        if (settings.has("model_color") && "#FFFFFF".equalsIgnoreCase(settings.get("model_color").getAsString())) {
                            settings.addProperty("model_color", "#90D5FF");
                        }
                    } catch (RuntimeException ignored) {
                        // Preserve malformed user input for manual repair.
                    }
                }
            }
        }
        // Stamps the current version so the next load skips every step; a file with a higher
        // number keeps it.
        if (version < SCHEMA_VERSION) value.addProperty("schemaVersion", SCHEMA_VERSION);
        return value;
    }

    /**
     * Does nothing when the module or its settings object is absent, so migration steps can call
     * it without checking first.
     */
    private void removeStoredSetting(JsonObject modules, String moduleId, String settingKey) {
        if (modules == null || !modules.has(moduleId) || !modules.get(moduleId).isJsonObject()) return;
        JsonObject module = modules.getAsJsonObject(moduleId);
        if (!module.has("settings") || !module.get("settings").isJsonObject()) return;
        module.getAsJsonObject("settings").remove(settingKey);
    }

    /**
     * Moves the old dungeon_death_announcement module into death_counter: its enabled flag becomes
     * announce_deaths and can switch death_counter on, and its message becomes death_message
     * unless one already exists.
     */
    private void migrateDeathAnnouncement(JsonObject modules) {
        if (!modules.has("dungeon_death_announcement") || !modules.get("dungeon_death_announcement").isJsonObject()) return;
        JsonObject old = modules.getAsJsonObject("dungeon_death_announcement");
        // A missing or unreadable enabled value counts as off.
        boolean oldEnabled = old.has("enabled") && safeBoolean(old.get("enabled"), false);
        JsonObject deathCounter;
        if (modules.has("death_counter") && modules.get("death_counter").isJsonObject()) {
            deathCounter = modules.getAsJsonObject("death_counter");
        } else {
            deathCounter = new JsonObject();
            deathCounter.addProperty("enabled", oldEnabled);
            deathCounter.add("settings", new JsonObject());
            modules.add("death_counter", deathCounter);
        }
        // An existing death_counter can only be switched on here, never off; for example, old
        // enabled false leaves an enabled death counter enabled.
        if (oldEnabled) deathCounter.addProperty("enabled", true);
        // A non-object settings entry on an existing death_counter is replaced by a fresh object.
        JsonObject settings = deathCounter.has("settings") && deathCounter.get("settings").isJsonObject()
                ? deathCounter.getAsJsonObject("settings") : new JsonObject();
        deathCounter.add("settings", settings);
        settings.addProperty("announce_deaths", oldEnabled);
        if (old.has("settings") && old.get("settings").isJsonObject()) {
            JsonObject oldSettings = old.getAsJsonObject("settings");
            // An existing death_message takes precedence over the old message.
            if (oldSettings.has("message") && !settings.has("death_message")) {
                // deepCopy detaches the value from the old module, which is removed next.
                settings.add("death_message", oldSettings.get("message").deepCopy());
            }
        }
        modules.remove("dungeon_death_announcement");
    }

    /**
     * Returns the fallback when the element cannot be read as a boolean, for example a JSON
     * object.
     */
    private boolean safeBoolean(JsonElement value, boolean fallback) {
        try { return value.getAsBoolean(); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Used only for schemaVersion; a fallback of 0 makes an unreadable version run every migration
     * step.
     */
    private int safeInt(JsonElement value, int fallback) {
        try { return value.getAsInt(); } catch (Exception ignored) { return fallback; }
    }
}
