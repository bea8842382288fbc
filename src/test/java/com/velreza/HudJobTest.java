/*
 * Checks what text the GUI draws for the secret counter, the notification queue, the performance
 * HUD and the debug HUD. Each test enables a module or pushes notifications, and feeds sidebar,
 * tab or latency input. It then reads the text list of a rendered frame, either through drawn or
 * as a mapped list of strings. tearDown resets the secret counter's placement and disables the
 * three modules, so each test starts with them off.
 */
package com.velreza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.velreza.hud.ArowosHudElement;
import com.velreza.hud.HudManager;
import com.velreza.hud.HudPlacement;
import com.velreza.notification.Notification;
import com.velreza.notification.NotificationManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Jobs 13-15: HUD elements at their placement, notifications by priority, performance and debug HUDs. */
class HudJobTest {
    @AfterEach
    void tearDown() {
        HudManager hud = VelreZaClient.services().hud();
        for (ArowosHudElement element : hud.elements()) if (element.id().equals("secret_counter")) hud.reset(element);
        for (String id : List.of("performance_hud", "secret_counter", "debug_mode")) TestHost.module(id, false);
    }

    /** Text drawn this frame, or null. */
    static GuiGraphicsExtractor.Text drawn(Minecraft client, String prefix) {
        // Renders a new frame on every call, so the result reflects the state at that moment.
        // Returns the first text whose string starts with the prefix.
        return client.renderFrame().gui().texts().stream().filter(t -> t.text().startsWith(prefix)).findFirst().orElse(null);
    }

    @Test
    void job13_hudElementsDrawAtPlacementAndDungeonOnesOnlyInDungeons() {
        Minecraft client = TestHost.start();
        TestHost.module("secret_counter", true);
        // Placement (300, 200) at scale 0.5. The label is later expected at (305, 203), 5 px right
        // and 3 px down from this corner, still at scale 0.5.
        VelreZaClient.services().hud().placement("secret_counter", new HudPlacement(300, 200, 0.5F));
        // A village sidebar is SkyBlock but not a dungeon, so after the ticks no SECRETS label may
        // be drawn.
        TestHost.sidebar(client, "SKYBLOCK", "\u23e3 Village", "Purse: 1,000");
        TestHost.ticks(client, 4);
        assertEquals(null, drawn(client, "SECRETS"));

        // Dungeon sidebar and tab input for floor F7 with 25.5% secrets. After four ticks the
        // label must appear, along with a separate 25.5% text.
        DungeonInput.sidebar(client, "F7", 90, 40);
        DungeonInput.tab(client, 12, "25.5%", 3, 1);
        TestHost.ticks(client, 4);
        GuiGraphicsExtractor.Text label = drawn(client, "SECRETS");
        assertEquals(List.of(305F, 203F, 0.5F), List.of(label.x(), label.y(), label.scale()));
        assertTrue(client.renderFrame().gui().texts().stream().anyMatch(t -> t.text().equals("25.5%")));
    }

    @Test
    void job13_notificationsQueueByPriority() throws InterruptedException {
        Minecraft client = TestHost.start();
        NotificationManager notifications = VelreZaClient.services().notifications();
        long start = System.currentTimeMillis();
        notifications.push(Notification.of("LOW", "first", 1_200L, 1_000));
        // EQUAL carries the same 1_000 as LOW, so it must queue behind LOW rather than replace it.
        notifications.push(Notification.of("EQUAL", "waits behind", 1_200L, 1_000));
        Thread.sleep(30);
        assertTrue(drawn(client, "LOW") != null);
        // With 2_000 against LOW's 1_000, HIGH must replace LOW on screen at once, and LOW must
        // vanish from the frame.
        notifications.push(Notification.of("HIGH", "takes over", 500L, 2_000));
        Thread.sleep(30);
        assertTrue(drawn(client, "HIGH") != null);
        assertEquals(null, drawn(client, "LOW"));

        // Sleeps until 650 ms after start. HIGH was pushed about 30 ms in with 500L, so it has run
        // out by then. The tick must bring back LOW, the displaced one, before the waiting EQUAL.
        Thread.sleep(Math.max(0, start + 650 - System.currentTimeMillis()));
        client.tick();
        assertTrue(drawn(client, "LOW") != null, "the displaced notification returns ahead of the queue");

        // Let both expire so no other test inherits them.
        Thread.sleep(Math.max(0, start + 1_250 - System.currentTimeMillis()));
        // 1,250 ms is past the 1,200L given to LOW and EQUAL, and the three ticks let expired
        // entries be dropped, so EQUAL must be gone.
        TestHost.ticks(client, 3);
        assertEquals(null, drawn(client, "EQUAL"));
    }

    @Test
    void job14_performanceHudShowsFpsMemoryAndTabLatency() {
        Minecraft client = TestHost.start();
        // Overrides the 20 that start sets. The HUD must show this tab latency, 87, as its ms
        // figure.
        client.getConnection().getPlayerInfo(client.player.getUUID()).setLatency(87);
        TestHost.module("performance_hud", true);
        client.tick();
        // Requires digits then FPS, a memory percent of one to three digits, and exactly 87ms,
        // with two spaces, a bullet and two spaces between each part.
        TestHost.assertMatches(DungeonInput.frameTexts(client), "\\d+ FPS  \u2022  \\d{1,3}% MEM  \u2022  87ms");

        TestHost.module("performance_hud", false);
        assertFalse(DungeonInput.frameTexts(client).stream().anyMatch(text -> text.matches("\\d+ FPS .*")));
    }

    @Test
    void job15_debugHudShowsContextAndDungeonDiagnostics() {
        Minecraft client = TestHost.start();
        TestHost.module("debug_mode", true);
        DungeonInput.sidebar(client, "F7", 90, 40);
        DungeonInput.tab(client, 12, "25.5%", 3, 1);
        TestHost.ticks(client, 4);
        List<String> lines = client.renderFrame().gui().texts().stream().map(GuiGraphicsExtractor.Text::text).toList();
        // Later rows are found by offset from the title, so these checks depend on the debug HUD's
        // row order: +1 context, +2 dungeon and floor, +4 secrets and crypts, +10 map room.
        int title = lines.indexOf("AROWOS DEBUG");
        assertTrue(title >= 0, lines.toString());
        assertEquals("Hypixel true   SkyBlock true", lines.get(title + 1));
        assertTrue(lines.get(title + 2).startsWith("Dungeon true   Floor F7"), lines.get(title + 2));
        assertTrue(lines.get(title + 4).startsWith("Secrets 25.5%   Crypts 3"), lines.get(title + 4));
        assertTrue(lines.get(title + 10).startsWith("Map room "), lines.get(title + 10));

        TestHost.module("debug_mode", false);
        // Once disabled, no rendered text may equal the debug title.
        assertFalse(client.renderFrame().gui().texts().stream().anyMatch(t -> t.text().equals("AROWOS DEBUG")));
    }
}
