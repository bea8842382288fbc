/*
 * Drives the config manager through the live client and through fresh managers pointed at a
 * temporary folder. It covers a debounced save of a changed module, a round trip of settings,
 * defaults kept for values of the wrong type, clamping past a maximum, and upgrades of files
 * written at schema versions 2, 3 and 7. Fresh managers load the file and apply it to new module
 * objects. Each check therefore reads only what the file holds, not the state of the live modules.
 */
package com.velreza.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velreza.DungeonInput;
import com.velreza.TestHost;
import com.velreza.VelreZaClient;
import com.velreza.core.modules.ArowosModule;
import com.velreza.modules.dungeon.DeathCounterModule;
import com.velreza.modules.dungeon.StarredMobHighlightModule;
import com.velreza.modules.dungeon.UncoveredBranchIndicatorModule;
import com.velreza.modules.general.ItemLastSeenTrackerModule;
import com.velreza.modules.general.MobHighlightModule;
import com.velreza.modules.misc.GuiSettingsModule;
import com.velreza.modules.misc.InventoryRandomImageModule;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/** Job 2: module state and settings are saved 750 ms after a change and read back on the next start. */
class ConfigJobTest {
    /**
     * Temporary folder standing in for another install's config directory; managers built through
     * managerIn read and write velreza/config.json below it, leaving the live config file alone.
     */
    @TempDir
    Path otherConfigDir;

    @AfterEach
    void restore() {
        // Puts the animation speed back to its default 1.0 and captures the module into the live
        // config, so the 1.75 written by the debounce test does not carry into later tests that
        // start from the shared config.
        GuiSettingsModule gui = TestHost.module("gui_settings", false);
        gui.speed.set(1.0);
        VelreZaClient.services().config().capture(gui);
    }

    @Test
    void job02_changeIsSavedAfterDebounceAndReadOnNextStart() throws Exception {
        Minecraft client = TestHost.start();
        Path file = TestHost.CONFIG_DIR.resolve("velreza/config.json");
        // Taken before the change, so both the too-early check and the at-least-750 ms check
        // measure from the capture.
        long changedAt = System.currentTimeMillis();
        GuiSettingsModule gui = TestHost.module("gui_settings", true);
        gui.speed.set(1.75);
        VelreZaClient.services().config().capture(gui);
        client.tick();
        // Checked only when under 700 ms have passed, leaving a margin below the 750 ms debounce;
        // on a slow run the tick may come late enough that a save is allowed, so the check is
        // skipped.
        if (System.currentTimeMillis() - changedAt < 700) assertFalse(savedSpeedIs(file, 1.75), "saved before the debounce");

        long deadline = System.currentTimeMillis() + 10_000;
        // Polls every 25 ms with a tick between reads, as the game loop would, and fails once 10 s
        // have gone by.
        while (!savedSpeedIs(file, 1.75)) {
            assertTrue(System.currentTimeMillis() < deadline, "config never saved");
            client.tick();
            Thread.sleep(25);
        }
        // Even a save found quickly must not have come before the 750 ms debounce ran out.
        assertTrue(System.currentTimeMillis() - changedAt >= 750);

        // A new manager stands for the next start: it reads the same file and applies it to a
        // fresh module, so enabled and 1.75 can only come from disk.
        ConfigManager nextStart = new ConfigManager();
        nextStart.load();
        GuiSettingsModule reloaded = new GuiSettingsModule();
        nextStart.apply(reloaded);
        assertTrue(reloaded.enabled());
        assertEquals(1.75, reloaded.speed.get());
    }

    @Test
    void settingsSurviveSaveAndLoad_unusableValuesKeepDefault_pastMaxIsClamped() throws Exception {
        Minecraft client = TestHost.start();
        ConfigManager saving = managerIn(otherConfigDir);
        MobHighlightModule mob = new MobHighlightModule();
        mob.tracerWidth.set(3.5);
        mob.color.set("#FF8000");
        saving.capture(mob);
        saving.save();
        Path file = otherConfigDir.resolve("velreza/config.json");
        // Waits until the file holds the colour text, so the reads below see the saved content.
        DungeonInput.awaitFile(client, file, "#FF8000");

        MobHighlightModule loaded = new MobHighlightModule();
        // With null the file is left as saved and only loaded.
        load(file, null, loaded);
        assertEquals(3.5, loaded.tracerWidth.get());
        assertEquals("#FF8000", loaded.color.get());

        // Schema 16 is current, so no migration touches these values. A string for a number and an
        // object for a colour fall back to the defaults 2.0 and #FFFFFF while the enabled flag is
        // still read, and speed 99 is clamped to the 2.5 maximum.
        Files.writeString(file, """
                {"schemaVersion": 16, "modules": {
                  "mob_highlight": {"enabled": true, "settings": {"tracer_width": "thick", "model_color": {"r": 1}}},
                  "gui_settings": {"enabled": true, "settings": {"animation_speed": 99}}}}""");
        MobHighlightModule broken = new MobHighlightModule();
        GuiSettingsModule tooFast = new GuiSettingsModule();
        load(file, null, broken, tooFast);
        assertTrue(broken.enabled());
        assertEquals(2.0, broken.tracerWidth.get());
        assertEquals("#FFFFFF", broken.color.get());
        assertEquals(2.5, tooFast.speed.get());
    }

    @Test
    void migrations_oldFilesAreUpgradedOnLoad() throws Exception {
        Minecraft client = TestHost.start();
        Path file = otherConfigDir.resolve("velreza/config.json");
        Files.createDirectories(file.getParent());
        // Version 2: every stored module is switched off once.
        ItemLastSeenTrackerModule tracker = new ItemLastSeenTrackerModule();
        load(file, """
                {"schemaVersion": 2, "modules": {"item_last_seen": {"enabled": true}}}""", tracker);
        // A schema 2 file has every module switched off, even one stored as enabled.
        assertFalse(tracker.enabled());

        // Version 3: the death announcement folds into Death Counter; former defaults move, custom values stay.
        DeathCounterModule deaths = new DeathCounterModule();
        UncoveredBranchIndicatorModule branch = new UncoveredBranchIndicatorModule();
        InventoryRandomImageModule image = new InventoryRandomImageModule();
        StarredMobHighlightModule starred = new StarredMobHighlightModule();
        // Kept so the migrated state can be saved at the end of the test.
        ConfigManager migrated = load(file, """
                {"schemaVersion": 3, "modules": {
                  "dungeon_death_announcement": {"enabled": true, "settings": {"message": "{player} fell"}},
                  "uncovered_branch_indicator": {"settings": {"max_distance": 130}},
                  "inventory_random_image": {"settings": {"max_height": 220, "max_width": 300}},
                  "starred_mob_highlight": {"settings": {"model_color": "#ffffff"}}}}""", deaths, branch, image, starred);
        assertTrue(deaths.enabled());
        assertEquals("{player} fell", deaths.announcementMessage.get());
        // 130 counts as a former default and becomes 220; the 96 loaded later is a custom value
        // and is kept.
        assertEquals(220.0, setting(branch, "max_distance"));
        // Height 220 counts as a former default and becomes 166 while width 300 is kept, so each
        // setting is migrated on its own.
        assertEquals(166.0, image.maxHeight.get());
        assertEquals(300.0, image.maxWidth.get());
        // Old default white moves to #90D5FF; #123456 in the schema 7 file below stays.
        assertEquals("#90D5FF", starred.color.get());

        UncoveredBranchIndicatorModule custom = new UncoveredBranchIndicatorModule();
        StarredMobHighlightModule customColour = new StarredMobHighlightModule();
        // At schema 7 these non-default values come through unchanged.
        load(file, """
                {"schemaVersion": 7, "modules": {
                  "uncovered_branch_indicator": {"settings": {"max_distance": 96}},
                  "starred_mob_highlight": {"settings": {"model_color": "#123456"}}}}""", custom, customColour);
        assertEquals(96.0, setting(custom, "max_distance"));
        assertEquals("#123456", customColour.color.get());

        // The migrated file is written at schema 16 on the next save.
        migrated.capture(deaths);
        migrated.save();
        // The save writes schema 16 and drops the old dungeon_death_announcement entry, whose
        // message now lives under Death Counter.
        assertFalse(DungeonInput.awaitFile(client, file, "\"schemaVersion\": 16").contains("dungeon_death_announcement"));
    }

    /** A fresh manager whose file lies in another config folder, as on another install. */
    private static ConfigManager managerIn(Path dir) {
        // The manager takes its config folder from this system property when built, so the
        // property is swapped only around the constructor and restored in finally, even if
        // construction throws, leaving later managers on the live folder.
        String live = System.getProperty(FabricLoader.CONFIG_DIR_PROPERTY);
        System.setProperty(FabricLoader.CONFIG_DIR_PROPERTY, dir.toString());
        try {
            return new ConfigManager();
        } finally {
            System.setProperty(FabricLoader.CONFIG_DIR_PROPERTY, live);
        }
    }

    /** Writes the file (when given), then loads it into a fresh manager and applies it to the modules. */
    private ConfigManager load(Path file, String json, ArowosModule... modules) throws Exception {
        // With null nothing is written and whatever the file already holds is loaded.
        if (json != null) Files.writeString(file, json);
        ConfigManager manager = managerIn(otherConfigDir);
        manager.load();
        for (ArowosModule module : modules) manager.apply(module);
        return manager;
    }

    private static Object setting(ArowosModule module, String key) {
        // Finds the setting by key, throwing if the key is absent, and gives its current value
        // boxed, which is why callers compare with 220.0 rather than 220.
        return module.settings().stream().filter(s -> s.key().equals(key)).findFirst().orElseThrow().get();
    }

    private static boolean savedSpeedIs(Path file, double speed) throws Exception {
        // False until the file exists; a missing gui_settings entry also gives false, and
        // otherwise the module must be enabled with the speed matching exactly.
        if (!Files.exists(file)) return false;
        JsonObject gui = JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                .getAsJsonObject("modules").getAsJsonObject("gui_settings");
        return gui != null && gui.get("enabled").getAsBoolean()
                && gui.getAsJsonObject("settings").get("animation_speed").getAsDouble() == speed;
    }
}
