/*
 * Builds a finished F7 run from sidebar and tab rows and first checks that the context service
 * reports an estimated score. It then sends the Team Score chat line and checks that both the
 * current context and the completion event hold 305, marked exact.
 */
package com.velreza;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velreza.skyblock.context.DungeonCompletionEventSnapshot;
import com.velreza.skyblock.context.DungeonScoreSource;
import com.velreza.skyblock.context.SkyBlockContext;
import com.velreza.skyblock.context.SkyBlockContextService;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The exact Team Score from chat stays the run's score and its completion's, over later estimates. */
class DungeonRunTrackerScoreTest {
    @Test
    void exactTeamScoreIsKeptAfterCompletion() {
        Minecraft client = TestHost.start();
        SkyBlockContextService context = VelreZaClient.services().context();
        // The sidebar is set directly with a fixed 10 minute clock and 100% cleared, instead of
        // through the running-clock helper.
        TestHost.sidebar(client, "SKYBLOCK", "\u23e3 The Catacombs (F7)", "Time Elapsed: 10m 00s", "Cleared: 100%");
        TestHost.tabList(client, "Team Deaths: 0", "Puzzles: (3)", "Secrets Found: 60.0%", "Crypts: 5", "Completed Rooms: 30");
        TestHost.ticks(client, 2);
        assertEquals(DungeonScoreSource.ESTIMATED, context.get().scoreSource());

        // The leading spaces copy the centred chat line; the score must still be found.
        client.receiveGameMessage(Component.literal("                        Team Score: 305 (S+)"), false);
        // Three ticks leave room for a later estimate, which must not replace the exact score.
        TestHost.ticks(client, 3);
        SkyBlockContext now = context.get();
        DungeonCompletionEventSnapshot completion = context.completionEvent();
        assertEquals(305, now.score());
        assertEquals(DungeonScoreSource.EXACT, now.scoreSource());
        assertEquals(305, completion.score());
        assertEquals(DungeonScoreSource.EXACT, completion.scoreSource());
    }
}
