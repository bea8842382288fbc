/*
 * Drives the mod's screens through the test client as a player would. Each step finds a text in a
 * freshly rendered frame and clicks, drags, scrolls or types at its position, then checks module
 * settings, the next frame or the saved config file. The tests share one client and the live
 * modules. After each test, restore therefore puts every setting, HUD placement and module state
 * they touch back and captures it into the config. Saves are checked by polling the config file
 * for up to 10 s.
 */
package com.velreza.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;
import com.velreza.TestHost;
import com.velreza.VelreZaClient;
import com.velreza.config.KeybindSetting;
import com.velreza.config.Setting;
import com.velreza.config.StringListSetting;
import com.velreza.core.modules.ArowosModule;
import com.velreza.hud.ArowosHudElement;
import com.velreza.modules.general.MobHighlightModule;
import com.velreza.modules.misc.DowntimeScreen;
import com.velreza.modules.misc.GuiSettingsModule;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Text;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.EntityHitResult;

/** Jobs 8-12: the config screen, HUD editor, list editor, Downtime game and GUI animations, clicked as a player does. */
class ScreensJobTest {
    /**
     * Exact text of the performance HUD preview in the editor; its drawn position and scale stand
     * for the element's placement.
     */
    private static final String PERFORMANCE_PREVIEW = "144 FPS  •  38% MEM  •  22ms";

    @AfterEach
    void restore() {
        // Resets Mob Highlight to the values the tests assume at start, such as only Cinderbat in
        // its list.
        MobHighlightModule mob = TestHost.module("mob_highlight", false);
        mob.onlyDungeons.set(false);
        mob.color.set("#FFFFFF");
        mob.tracerWidth.set(2.0);
        mob.mobs.set(List.of("Cinderbat"));
        ((KeybindSetting) setting("item_wiki_shortcut", "open_wiki_key")).set(GLFW.GLFW_KEY_L);
        ((StringListSetting) setting("rare_drop_alerts", "items")).set(List.of());
        GuiSettingsModule gui = TestHost.module("gui_settings", false);
        gui.animations.set(true);
        gui.speed.set(1.0);
        TestHost.module("performance_hud", false);
        ArowosHudElement performance = (ArowosHudElement) VelreZaClient.services().modules().byId("performance_hud").orElseThrow();
        // Puts the performance HUD placement back, undoing drags and scaling done in the HUD
        // editor test.
        VelreZaClient.services().hud().reset(performance);
        // Captures each module into the shared config so the restored values, not a test's, are
        // what later saves write.
        for (String id : List.of("mob_highlight", "item_wiki_shortcut", "rare_drop_alerts", "gui_settings")) {
            VelreZaClient.services().config().capture(VelreZaClient.services().modules().byId(id).orElseThrow());
        }
    }

    @Test
    void job08_configScreenSearchToggleAndSettingsSavedOnClose() throws Exception {
        Minecraft client = TestHost.start();
        // Opens the screen the way Mod Menu would, through the registered entrypoint's factory
        // with no parent.
        ModMenuApi modMenu = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class).get(0);
        client.setScreen(modMenu.getModConfigScreenFactory().create(null));
        assertInstanceOf(ArowosConfigScreen.class, client.screen);
        // Clicks the search box by its placeholder; typed text then filters the module rows.
        click(client, "Search...", 0);
        type(client, "mob high");
        assertTrue(drawn(client, "Mob Highlight"));
        assertFalse(drawn(client, "Downtime"), "search hides other modules");

        MobHighlightModule mob = (MobHighlightModule) module("mob_highlight");
        // A left click on a module row switches it on; the right click after it opens its settings
        // panel.
        click(client, "Mob Highlight", 0);
        assertTrue(mob.enabled());
        click(client, "Mob Highlight", 1);
        click(client, "Only in Dungeons", 0);
        assertTrue(mob.onlyDungeons.get());
        click(client, "Highlight color", 0);
        assertTrue(drawn(client, "Edit Highlight color"));
        // One Backspace per character of the current value empties the field before the new colour
        // is typed; Escape then keeps the edit.
        for (int i = mob.color.get().length(); i > 0; i--) client.pressKey(GLFW.GLFW_KEY_BACKSPACE);
        type(client, "#FF8000");
        client.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertEquals("#FF8000", mob.color.get());
        // Back from a list setting's editor the search box stays hidden under the open panel.
        click(client, "Highlighted mobs", 0);
        client.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertFalse(drawn(client, "Search..."));

        // The settings list scrolls; the slider snaps to its 0.5 step and drags to its maximum.
        Text label = text(client, "Only in SkyBlock");
        // Two scroll steps down over a label in the settings list bring the tracer slider into
        // view.
        client.scroll(label.x(), label.y(), -1);
        client.scroll(label.x(), label.y(), -1);
        Text slider = text(client, "Tracer thickness");
        // The label is drawn 14 px into its row and the track starts 126 px into the row; the row
        // top is 6 px above the label, so rowY + 10 lies on the track.
        int trackX = (int) slider.x() - 14 + 126, rowY = (int) slider.y() - 6;
        // A click 18 px into the track lands on a value that snaps to the 0.5 step, giving 3.5.
        client.click(trackX + 18, rowY + 10, 0);
        client.release(trackX + 18, rowY + 10, 0);
        assertEquals(3.5, mob.tracerWidth.get());
        // Pressing at 40 px and dragging 50 px to 90 px takes the value to its 12.0 maximum, which
        // the row then draws.
        client.click(trackX + 40, rowY + 10, 0);
        client.drag(trackX + 90, rowY + 10, 0, 50, 0);
        client.release(trackX + 90, rowY + 10, 0);
        assertEquals(12.0, mob.tracerWidth.get());
        assertTrue(drawn(client, "12.0"));

        // Two Escapes leave no screen open; the save on close is then checked only through the
        // file.
        client.pressKey(GLFW.GLFW_KEY_ESCAPE);
        client.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertNull(client.screen);
        Path file = TestHost.CONFIG_DIR.resolve("velreza/config.json");
        long deadline = System.currentTimeMillis() + 10_000;
        while (!saved(file, "mob_highlight", "#FF8000")) {
            assertTrue(System.currentTimeMillis() < deadline, "closing the screen did not save");
            Thread.sleep(20);
        }
        // The saved helper matched the strings anywhere in the file, so the entry itself is parsed
        // to check each stored field.
        JsonObject stored = JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                .getAsJsonObject("modules").getAsJsonObject("mob_highlight");
        assertTrue(stored.get("enabled").getAsBoolean());
        assertTrue(stored.getAsJsonObject("settings").get("only_dungeons").getAsBoolean());
        assertEquals(12.0, stored.getAsJsonObject("settings").get("tracer_width").getAsDouble());
    }

    @Test
    void job08_configScreenKeySettingPanelDragResetAndHudEdit() {
        Minecraft client = TestHost.start();
        // The chat command opens the config screen, which is drawn after the following tick.
        client.typeChat("/velreza");
        client.tick();
        click(client, "Search...", 0);
        type(client, "wiki");
        click(client, "Item Wiki Shortcut", 1);
        // Clicking the keybind row waits for a key and shows press key...; the next key pressed,
        // K, becomes the binding.
        click(client, "Open Wiki Keybind", 0);
        assertTrue(drawn(client, "press key..."));
        client.pressKey(GLFW.GLFW_KEY_K);
        assertEquals(GLFW.GLFW_KEY_K, setting("item_wiki_shortcut", "open_wiki_key").get());
        client.pressKey(GLFW.GLFW_KEY_ESCAPE);

        // Dragging the MISC header moves its panel by (-100, 60); a new screen instance draws it
        // at the moved spot, so the position outlives the screen.
        Text header = text(client, "MISC");
        client.click(header.x(), header.y(), 0);
        client.drag(header.x() - 100, header.y() + 60, 0, -100, 60);
        client.release(header.x() - 100, header.y() + 60, 0);
        client.setScreen(new ArowosConfigScreen(null));
        Text moved = text(client, "MISC");
        assertEquals(header.x() - 100, moved.x(), 0.01, "panel position kept across openings");
        assertEquals(header.y() + 60, moved.y(), 0.01);
        // RESET UI puts the panel back at its first height.
        click(client, "RESET UI", 0);
        assertEquals(header.y(), text(client, "MISC").y(), 0.01);

        ArowosConfigScreen config = (ArowosConfigScreen) client.screen;
        // HUD EDIT opens the editor, and DONE returns to the very same config screen instance
        // rather than a new one.
        click(client, "HUD EDIT", 0);
        assertInstanceOf(HudEditorScreen.class, client.screen);
        click(client, "DONE", 0);
        assertSame(config, client.screen);
    }

    @Test
    void job09_hudEditorDragScaleResetShowAllAndDoneSaves() throws Exception {
        Minecraft client = TestHost.start();
        TestHost.module("performance_hud", true);
        client.typeChat("/velreza hud");
        client.tick();
        // Clears any stored placement so the preview starts at (30, 37).
        click(client, "RESET ALL", 0);
        Text preview = text(client, PERFORMANCE_PREVIEW);
        assertEquals(30, preview.x(), 0.01);
        assertEquals(37, preview.y(), 0.01);

        // Pressing at (25, 35) catches the element just above and left of its text; dragging by
        // (100, 100) moves the text to x 130.
        client.click(25, 35, 0);
        client.drag(125, 135, 0, 100, 100);
        client.release(125, 135, 0);
        assertEquals(130, text(client, PERFORMANCE_PREVIEW).x(), 0.01);
        // One scroll step up over the element raises its scale from 1.0 to 1.08; a right click
        // then resets both position and scale.
        client.scroll(130, 140, 1);
        assertEquals(1.08f, text(client, PERFORMANCE_PREVIEW).scale(), 0.001);
        client.click(130, 140, 1);
        assertEquals(30, text(client, PERFORMANCE_PREVIEW).x(), 0.01, "right click resets the element");
        assertEquals(1.0f, text(client, PERFORMANCE_PREVIEW).scale(), 0.001);

        // Disabled HUDs such as the dungeon score stay hidden until SHOW ALL HUDS; ONLY ENABLED
        // hides them again.
        assertFalse(drawn(client, "DUNGEON SCORE"), "only enabled HUDs at first");
        click(client, "SHOW ALL HUDS", 0);
        assertTrue(drawn(client, "DUNGEON SCORE"));
        click(client, "ONLY ENABLED", 0);

        // Same press point as before, since the right click put the element back; it is moved by
        // (200, 50) and saved by DONE.
        client.click(25, 35, 0);
        client.drag(225, 85, 0, 200, 50);
        client.release(225, 85, 0);
        click(client, "DONE", 0);
        assertNull(client.screen);
        Path file = TestHost.CONFIG_DIR.resolve("velreza/config.json");
        long deadline = System.currentTimeMillis() + 10_000;
        // Whitespace is stripped before matching, so the check holds however the JSON is indented;
        // the placement must appear as x 220, y 80 under performance_hud.
        while (!Files.exists(file) || !Files.readString(file).replaceAll("\\s", "").contains("\"performance_hud\":{\"x\":220,\"y\":80")) {
            assertTrue(System.currentTimeMillis() < deadline, "DONE did not save the placement");
            Thread.sleep(20);
        }
    }

    @Test
    void job10_listEditorAddRemoveCaptureAndPaging() {
        Minecraft client = TestHost.start();
        MobHighlightModule mob = (MobHighlightModule) module("mob_highlight");
        // Starts the list with one entry so its removal can be checked.
        mob.mobs.set(List.of("Cinderbat"));
        client.typeChat("/velreza");
        client.tick();
        click(client, "Search...", 0);
        type(client, "mob high");
        click(client, "Mob Highlight", 1);
        click(client, "Highlighted mobs", 0);
        assertInstanceOf(StringListEditorScreen.class, client.screen);

        click(client, "Type an exact mob/item name...", 0);
        // The surrounding spaces are trimmed, so Zealot is what gets stored.
        type(client, "  Zealot ");
        click(client, "ADD", 0);
        ArmorStand label = new ArmorStand(client.level);
        // Looked-at capture strips the level prefix and the health suffix, storing Voidling
        // Fanatic.
        label.setCustomName(Component.literal("[Lv55] Voidling Fanatic 13k❤"));
        client.hitResult = new EntityHitResult(label);
        click(client, "ADD LOOKED AT", 0);
        assertTrue(drawn(client, "Added Voidling Fanatic"));
        Text cinderbat = text(client, "Cinderbat");
        // Text is drawn 36 px into a 330 px row and the remove box sits 27 px in from the row's
        // right end; clicking it drops Cinderbat.
        client.click(cinderbat.x() - 36 + 330 - 27, cinderbat.y(), 0);
        assertEquals(List.of("Zealot", "Voidling Fanatic"), mob.mobs.get());

        // Eight more entries make ten. Eight fit on a page, so page 2 holds Mob 7 and Mob 8 and
        // Zealot is on page 1.
        for (int i = 1; i <= 8; i++) {
            type(client, "Mob " + i);
            click(client, "ADD", 0);
        }
        assertTrue(drawn(client, "2/2"));
        assertTrue(drawn(client, "Mob 8"));
        assertFalse(drawn(client, "Zealot"));
        click(client, "<", 0);
        assertTrue(drawn(client, "1/2"));
        assertTrue(drawn(client, "Zealot"));
        // On a full page the eighth row's remove box and the paging controls do not overlap.
        click(client, ">", 0);
        assertTrue(drawn(client, "2/2"));
        click(client, "<", 0);
        // Page 1 runs Zealot, Voidling Fanatic, then Mob 1 to Mob 6, so Mob 6 is its eighth row;
        // removing it leaves nine entries.
        Text eighth = text(client, "Mob 6");
        client.click(eighth.x() - 36 + 330 - 27, eighth.y(), 0);
        assertEquals(9, mob.mobs.get().size());
        assertFalse(mob.mobs.get().contains("Mob 6"));
        // Escape returns to the config screen the editor was opened from.
        client.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertInstanceOf(ArowosConfigScreen.class, client.screen);

        // The rare-drop list captures the held item instead.
        ArowosModule rareDrops = module("rare_drop_alerts");
        StringListSetting items = (StringListSetting) setting("rare_drop_alerts", "items");
        // Built directly, with no parent and a callback that captures the rare-drop module after
        // each change.
        client.setScreen(new StringListEditorScreen(null, items, () -> VelreZaClient.services().config().capture(rareDrops)));
        click(client, "ADD HELD ITEM", 0);
        // With an empty hand there is nothing to add and a notice is drawn; a held player head
        // then adds its name, Player Head.
        assertTrue(drawn(client, "Nothing valid to capture"));
        client.player.setMainHandItem(new ItemStack(Items.PLAYER_HEAD, 1));
        click(client, "ADD HELD ITEM", 0);
        assertEquals(List.of("Player Head"), items.get());
    }

    @Test
    void job11_downtimeOpensFromItsRowAndEndsWithGameOver() throws Exception {
        Minecraft client = TestHost.start();
        client.typeChat("/velreza");
        client.tick();
        click(client, "Search...", 0);
        // Searching flappy finds the Downtime row, and a left click on it opens the game instead
        // of toggling a module.
        type(client, "flappy");
        click(client, "Downtime", 0);
        assertInstanceOf(DowntimeScreen.class, client.screen);
        assertTrue(drawn(client, "PRESS W"));

        // Flapping without pause flies the bird into the ceiling.
        long deadline = System.currentTimeMillis() + 10_000;
        // W pressed every 25 ms keeps the bird flapping up until it hits the ceiling with a score
        // of 0; the test gives up after 10 s.
        while (!drawn(client, "GAME OVER: 0")) {
            assertTrue(System.currentTimeMillis() < deadline, "the game never ended");
            client.pressKey(GLFW.GLFW_KEY_W);
            Thread.sleep(25);
        }
        assertTrue(drawn(client, "Press W to restart"));
        client.pressKey(GLFW.GLFW_KEY_W);
        assertFalse(drawn(client, "GAME OVER: 0"));
        // Only the prefix is checked because the high score kept from earlier runs varies.
        assertTrue(client.renderFrame().gui().texts().stream().anyMatch(t -> t.text().startsWith("Score 0   •   High Score ")));
        client.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertNull(client.screen);
    }

    @Test
    void job12_guiSettingsAnimateOpeningAndDelayClosing() throws Exception {
        Minecraft client = TestHost.start();
        GuiSettingsModule gui = TestHost.module("gui_settings", true);
        // Speed 0.25 keeps the opening slide slow enough that the first frame still shows the
        // panels lower than where they settle.
        gui.speed.set(0.25);
        client.setScreen(new ArowosConfigScreen(null));
        float sliding = text(client, "GENERAL").y();
        // With animations off, the next frame draws the settled position used as the reference.
        gui.animations.set(false);
        float settled = text(client, "GENERAL").y();
        assertTrue(sliding > settled, "panels slide in from below while opening");

        gui.animations.set(true);
        // Even at the fastest speed, 2.5, Escape only starts a closing animation; the screen stays
        // and ignores clicks until ticks finish it, at least 60 ms later.
        gui.speed.set(2.5);
        long closedAt = System.currentTimeMillis();
        client.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertInstanceOf(ArowosConfigScreen.class, client.screen, "the close animation runs first");
        click(client, "Downtime", 0);
        assertInstanceOf(ArowosConfigScreen.class, client.screen, "clicks are ignored while closing");
        long deadline = System.currentTimeMillis() + 10_000;
        while (client.screen != null) {
            assertTrue(System.currentTimeMillis() < deadline, "never closed");
            client.tick();
            Thread.sleep(10);
        }
        assertTrue(System.currentTimeMillis() - closedAt >= 60);

        // Without animations, one Escape closes the screen within the same call.
        gui.animations.set(false);
        client.setScreen(new ArowosConfigScreen(null));
        client.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertNull(client.screen, "without animations the screen closes at once");
    }

    private static ArowosModule module(String id) {
        return VelreZaClient.services().modules().byId(id).orElseThrow();
    }

    private static Setting<?> setting(String moduleId, String key) {
        return module(moduleId).settings().stream().filter(s -> s.key().equals(key)).findFirst().orElseThrow();
    }

    /**
     * Renders a new frame on every call, so each check sees the state after the last input.
     */
    private static boolean drawn(Minecraft client, String shown) {
        return client.renderFrame().gui().texts().stream().anyMatch(t -> t.text().equals(shown));
    }

    /** Where a text is drawn first in a fresh frame (the screen's own row before any tooltip). */
    private static Text text(Minecraft client, String shown) {
        // Fails with the missing text named, instead of with a bare NoSuchElementException.
        return client.renderFrame().gui().texts().stream().filter(t -> t.text().equals(shown)).findFirst()
                .orElseThrow(() -> new AssertionError("not drawn: " + shown));
    }

    private static void click(Minecraft client, String shown, int button) {
        Text at = text(client, shown);
        // Presses and releases 1 px inside the text's top-left corner, so both land on the drawn
        // label.
        client.click(at.x() + 1, at.y() + 1, button);
        client.release(at.x() + 1, at.y() + 1, button);
    }

    private static void type(Minecraft client, String typed) {
        typed.chars().forEach(c -> client.typeCharacter((char) c));
    }

    private static boolean saved(Path file, String moduleId, String value) throws Exception {
        // Checks only that both strings appear somewhere in the file, not that the value belongs
        // to that module; callers parse the entry for exact checks.
        return Files.exists(file) && Files.readString(file).contains(value) && Files.readString(file).contains(moduleId);
    }
}
