/*
 * Follows a run through map markers and checkmarks, a death message and the Team Score line, then
 * reads the report written to local chat. The player stands in room A and Teammate is known only
 * by a map marker in room B. Both rooms are checked in one map update, and the report credits one
 * room to each member. The header, the run totals and the per-member lines are compared exactly.
 */
package com.velreza;

import static com.velreza.DungeonTestMap.A_X;
import static com.velreza.DungeonTestMap.A_Z;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Job 40: after a run, local chat shows the run totals and each member's clears and deaths. */
class EndRunPartyStatsJobTest {
    @AfterEach
    void disable() {
        // Runs after each test so the module is off for tests that share the host.
        TestHost.module("live_party_stats", false);
    }

    @Test
    void job40_endRunReportCreditsRoomClearsAndDeathsPerMember() {
        Minecraft client = TestHost.start();
        TestHost.module("live_party_stats", true);
        DungeonInput.sidebar(client, "F7", 312, 20);
        // The classes in these rows, Archer and Mage, appear in the report.
        TestHost.tabList(client, "[50] Tester (Archer 50)", "[50] Teammate (Mage 50)");
        client.player.setPos(A_X, 70, A_Z);
        // Teammate is out of render range; only their map marker shows them in room B.
        DungeonTestMap.standard().marker("Teammate", 0, 3).hold(client);
        // Four ticks with Teammate's marker on B before any room is cleared.
        TestHost.ticks(client, 4);
        // A and B are cleared together, giving 2 of the 3 mapped rooms, since the entrance carries
        // no checkmark.
        DungeonTestMap.standard().marker("Teammate", 0, 3).checkmark(0, 1).checkmark(0, 3).hold(client);
        TestHost.ticks(client, 4);
        // This death line gives Teammate one death and the run a total of one.
        client.receiveGameMessage(Component.literal(" \u2620 Teammate was killed by Withermancer and became a ghost."), false);
        long completedAt = System.currentTimeMillis();
        client.receiveGameMessage(Component.literal("Team Score: 300 (S+)"), false);

        // The report waits 1.5 s after the completion for late telemetry.
        assertTrue(DungeonInput.tickUntil(client, 4000, () -> TestHost.localChat(client).size() >= 9));
        assertTrue(System.currentTimeMillis() - completedAt >= 1500);
        List<String> report = TestHost.localChat(client);
        assertEquals("\u2501".repeat(8) + " VelreZa \u2022 F7 " + "\u2501".repeat(8), report.get(0));
        assertEquals("Run Summary", report.get(1));
        // Secrets are unknown for the run; for Teammate, tracked only by marker, they show as ~0.
        assertEquals("  Rooms: 2/3  \u2022  Secrets: ?  \u2022  Deaths: 1", report.get(2));
        assertEquals(List.of(
                "\u2022 Tester  [Archer]",
                "   Rooms: 1  \u2022  Secrets: 0  \u2022  Deaths: 0  \u2022  Puzzles: 0",
                "\u2022 Teammate  [Mage]",
                "   Rooms: 1  \u2022  Secrets: ~0  \u2022  Deaths: 1  \u2022  Puzzles: 0"), report.subList(4, 8));
    }
}
