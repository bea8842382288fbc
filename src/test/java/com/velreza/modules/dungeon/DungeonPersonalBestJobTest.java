package com.velreza.modules.dungeon;

import static com.velreza.DungeonInput.chat;
import static com.velreza.DungeonInput.frameTexts;
import static com.velreza.TestHost.assertMatches;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velreza.DungeonInput;
import com.velreza.TestHost;
import com.velreza.VelreZaClient;
import com.velreza.skyblock.dungeon.DungeonIntelligenceService;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** Jobs 35 and 36: run personal best per floor, and room personal bests. */
class DungeonPersonalBestJobTest {
    @AfterEach
    void tearDown() {
        TestHost.module("personal_best", false);
        TestHost.module("room_personal_best", false);
    }

    @Test
    void job35_fasterRunOnAFloorIsANewPb() {
        Minecraft client = TestHost.start();
        TestHost.module("personal_best", true);
        // An empty bests setting makes the first M6 run a PB with no difference shown.
        DungeonInput.setting("personal_best", "bests", "");
        DungeonInput.perfectRun(client, "M6");
        client.tick();
        chat(client, "                  Master Mode Catacombs - Floor VI");
        client.tick();
        // The first PB has no "(-...)" part because no earlier time was beaten.
        assertMatches(TestHost.localChat(client), "\\[VelreZa] New M6 PB: 05:1\\d\\.\\d{3}");

        // The next run's clock starts lower, so it is a new run; it ends 22 s faster.
        DungeonInput.sidebar(client, "M6", 290, 100);
        client.tick();
        chat(client, "                  Master Mode Catacombs - Floor VI");
        client.tick();
        List<String> chat = TestHost.localChat(client);
        // Exactly two local chat lines are expected: the first PB and the second. Nothing else may
        // be printed.
        assertEquals(2, chat.size(), chat.toString());
        // 05:1x less about 22 s gives 04:5x, with the gain shown in brackets.
        assertMatches(chat, "\\[VelreZa] New M6 PB: 04:5\\d\\.\\d{3} \\(-00:2\\d\\.\\d{3}\\)");
        // The floor card now shows the new best.
        assertMatches(frameTexts(client), "M6  04:5\\d\\.\\d{3}");
    }

    @Test
    void job36_roomClearedFasterThanBeforeIsSavedAsRoomPb() {
        Minecraft client = TestHost.start();
        TestHost.module("room_personal_best", true);
        DungeonInput.sidebar(client, "F7", 312, 45);
        DungeonInput.tab(client, 12, "41.5%", 3, 0, "Ice Path: [\u2714]");
        MapItemSavedData map = DungeonInput.holdMapWithOneRoom(client);
        // In the room until it is fingerprinted (half a second, then a few ticks of block reads).
        DungeonIntelligenceService rooms = VelreZaClient.services().dungeonIntelligence();
        // Room PBs are keyed by this signature, so timing is useless until it is known.
        assertTrue(DungeonInput.tickUntil(client, 5_000, () -> !rooms.roomSignature(client, rooms.currentRoom(client)).isBlank()));
        assertMatches(frameTexts(client), "00:0\\d\\.\\d{3}  PB --:--\\.---");
        // Clears under 0.75 s after entry are not counted, and fingerprinting takes about that
        // long; the player stays until the card's clock passes one second, as any real clear does.
        assertTrue(DungeonInput.tickUntil(client, 2_000, () -> frameTexts(client).stream().anyMatch(text -> text.matches("00:0[1-9]\\.\\d{3}  PB --:--\\.---"))));

        map.colors[DungeonInput.ROOM_CENTER_PIXEL] = (byte) 34; // the white checkmark
        // The card's result and the "ROOM PB" notification, which fades in over a few frames.
        assertTrue(DungeonInput.tickUntil(client, 4_000, () -> {
            List<String> texts = frameTexts(client);
            // "ROOM PB" appears twice: once as the card's label and once in the notification.
            return texts.stream().filter("ROOM PB"::equals).count() == 2 && texts.stream().anyMatch(text -> text.matches("PB 00:0\\d\\.\\d{3}"));
        }), "card and notification: " + frameTexts(client));
        String pbs = DungeonInput.awaitFile(client, TestHost.CONFIG_DIR.resolve("velreza/room-pbs.json"), "\"0,0-");
        // Keys are the room position "0,0", a dash and an upper-case hex signature, each mapped to
        // a whole number.
        assertTrue(Pattern.compile("\"0,0-[0-9A-F]+\": \\d+").matcher(pbs).find(), pbs);
    }
}
