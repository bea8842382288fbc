package com.velreza.modules.dungeon;

import static com.velreza.DungeonInput.chat;
import static com.velreza.DungeonInput.partyMessages;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velreza.DungeonInput;
import com.velreza.TestHost;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

/** Jobs 32 to 34: party chat messages on a death, on reaching the score, and after the run. */
class DungeonPartyMessagesJobTest {
    @AfterEach
    void tearDown() {
        // Each test enables one of these modules. All three are switched off after every test.
        for (String id : List.of("death_counter", "dungeon_score_announcement", "dungeon_secret_summary")) TestHost.module(id, false);
    }

    @Test
    void job32_deathIsToldToParty() {
        Minecraft client = TestHost.start();
        TestHost.module("death_counter", true);
        DungeonInput.sidebar(client, "F7", 312, 45);
        DungeonInput.tab(client, 12, "41.5%", 3, 0, "Ice Path: [\u2714]");
        client.tick();
        chat(client, " \u2620 You were killed by Withermancer and became a ghost.");
        assertTrue(DungeonInput.tickUntil(client, 5_000, () -> !partyMessages(client).isEmpty()));
        // One death was seen. Tester is the local player's name in the test host.
        assertEquals(List.of("[VelreZa] Tester has died 1 times!"), partyMessages(client));
    }

    @Test
    void job33_scoreIsAnnouncedOnceWhenItReachesTheThreshold() {
        Minecraft client = TestHost.start();
        TestHost.module("dungeon_score_announcement", true);
        DungeonInput.sidebar(client, "F7", 312, 60);
        DungeonInput.tab(client, 18, "50%", 5, 0, "Three Weirdos: [\u2714]", "Ice Path: [\u2714]", "Higher Or Lower: [\u2714]");
        DungeonInput.tickUntil(client, 1_500, () -> false); // past the send hold-off, still under 300
        assertEquals(List.of(), partyMessages(client));
        DungeonInput.perfectRun(client, "F7");
        assertTrue(DungeonInput.tickUntil(client, 3_000, () -> !partyMessages(client).isEmpty()));
        // Ticking another second after the first message gives any repeat the chance to appear.
        // The single-element check then proves the score was announced once.
        DungeonInput.tickUntil(client, 1_000, () -> false);
        assertEquals(List.of("[VelreZa] 300 Score!"), partyMessages(client));
    }

    @Test
    void job34_secretsSummaryAfterTheRun() {
        Minecraft client = TestHost.start();
        TestHost.module("dungeon_secret_summary", true);
        DungeonInput.perfectRun(client, "F7");
        client.tick();
        // The floor header comes first and then the Secrets Found line. The summary takes its 12
        // from the second line.
        chat(client, "                         The Catacombs - Floor VII");
        chat(client, "                              Secrets Found: 12");
        assertTrue(DungeonInput.tickUntil(client, 5_000, () -> !partyMessages(client).isEmpty()));
        assertEquals(List.of("[VelreZa] Tester has obtained 12 secrets!"), partyMessages(client));
    }
}
