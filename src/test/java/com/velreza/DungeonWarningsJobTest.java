/*
 * Drives three in-run warning modules and checks their drawn frame texts. A duplicate-clear card
 * appears while a teammate stays in the player's uncleared room. A direction hint points at an
 * unexplored door, then at the next uncleared room. Boss damage-window status follows boss chat
 * lines and a wither's invulnerability. Delays are checked by timing a tickUntil wait from a start
 * time, and room state changes by holding the standard map again with edits.
 */
package com.velreza;

import static com.velreza.DungeonTestMap.A_X;
import static com.velreza.DungeonTestMap.A_Z;
import static com.velreza.DungeonInput.frameTexts;
import static com.velreza.DungeonInput.tickUntil;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.boss.wither.WitherBoss;

/** Jobs 37-39: the duplicate clear card, the uncovered branch hint and the F7 boss damage windows. */
class DungeonWarningsJobTest {
    @AfterEach
    void disable() {
        // All three are switched off after each test, whichever one ran.
        TestHost.module("duplicate_clear_warning", false);
        TestHost.module("uncovered_branch_indicator", false);
        TestHost.module("boss_damage_windows", false);
    }

    @Test
    void job37_duplicateClearWarnsWhileATeammateStaysInYourRoom() {
        Minecraft client = TestHost.start();
        TestHost.module("duplicate_clear_warning", true);
        DungeonInput.sidebar(client, "F7", 312, 20);
        // Tab rows list both players, so the remote player named Teammate is a party member.
        TestHost.tabList(client, "[50] Tester (Archer 50)", "[50] Teammate (Mage 50)");
        DungeonTestMap.standard().hold(client);
        client.player.setPos(A_X, 70, A_Z);
        RemotePlayer mate = new RemotePlayer(client.level, new GameProfile(UUID.randomUUID(), "Teammate"));
        // Ten blocks east and south of A's centre, still inside the 2x2 room.
        mate.setPos(A_X + 10, 70, A_Z + 10);
        client.level.addEntity(mate);

        // Timing starts before the first tick, so the elapsed check covers the whole wait.
        long seenFrom = System.currentTimeMillis();
        assertTrue(tickUntil(client, 3000, () -> frameTexts(client).contains("Teammate")));
        // Not before the 0.8 s confirmation delay, so someone crossing a doorway is never shown.
        assertTrue(System.currentTimeMillis() - seenFrom >= 800);
        assertTrue(frameTexts(client).contains("DUPLICATE CLEAR"));

        // Once the room is cleared there is nothing left to clear twice.
        DungeonTestMap.standard().checkmark(0, 1).hold(client);
        TestHost.ticks(client, 4);
        assertFalse(frameTexts(client).contains("Teammate"));
    }

    @Test
    void job38_uncoveredBranchPointsAtTheUnexploredDoorThenTheNextUnclearedRoom() {
        Minecraft client = TestHost.start();
        TestHost.module("uncovered_branch_indicator", true);
        DungeonInput.sidebar(client, "F7", 312, 20);
        DungeonTestMap.standard().hold(client);
        client.player.setPos(A_X, 70, A_Z);

        // Room A's right-hand door leads into unmapped space, 32 east and 16 north of the player;
        // the hint shows once it has held for 0.35 s.
        long seenFrom = System.currentTimeMillis();
        // 36m comes from the door being 32 east and 16 north: sqrt(32² + 16²) ≈ 35.8, rounded to
        // 36.
        assertTrue(tickUntil(client, 3000, () -> frameTexts(client).contains("NE  36m")));
        assertTrue(System.currentTimeMillis() - seenFrom >= 350);
        assertTrue(frameTexts(client).contains("UNEXPLORED BRANCH"));

        // The room behind it is mapped and cleared: the hint moves to room B, south of A.
        DungeonTestMap.standard().room(2, 1, 1, 1, DungeonTestMap.NORMAL).checkmark(2, 1).hold(client);
        assertTrue(tickUntil(client, 3000, () -> frameTexts(client).contains("S  51m")));
        assertTrue(frameTexts(client).contains("UNCLEARED AREA"));
    }

    @Test
    void job39_bossDamageWindowShowsLockedOpenAndTerminals() {
        Minecraft client = TestHost.start();
        TestHost.module("boss_damage_windows", true);
        DungeonInput.sidebar(client, "F7", 312, 20);
        // Ticks once with the sidebar set, before the boss exists.
        client.tick();
        WitherBoss maxor = new WitherBoss(client.level);
        maxor.setCustomName(Component.literal("Maxor"));
        maxor.setMaxHealth(800);
        // 400 of 800 health is the 50% in the status text.
        maxor.setHealth(400);
        maxor.setInvulnerable(true);
        maxor.setPos(20, 80, 20);
        client.level.addEntity(maxor);
        client.receiveGameMessage(Component.literal("[BOSS] Maxor: WELL! WELL! WELL! LOOK WHO'S HERE!"), false);

        client.tick();
        assertTrue(frameTexts(client).contains("MAXOR  \u2022  LOCKED  \u2022  50%"), () -> frameTexts(client).toString());
        // Without invulnerability the window opens and the text shows a countdown with two
        // decimals.
        maxor.setInvulnerable(false);
        client.tick();
        assertTrue(frameTexts(client).stream().anyMatch(text -> text.matches("MAXOR  \u2022  OPEN \\d+\\.\\d\\ds  \u2022  50%")),
                () -> frameTexts(client).toString());

        // Storm's line and Goldor's line both arrive before one tick; the text must show Goldor's
        // terminals phase.
        client.receiveGameMessage(Component.literal("[BOSS] Storm: Pathetic Maxor, just like expected."), false);
        client.receiveGameMessage(Component.literal("[BOSS] Goldor: Who dares trespass into my domain?"), false);
        client.tick();
        assertTrue(frameTexts(client).contains("GOLDOR  \u2022  LOCKED \u2022 TERMINALS"), () -> frameTexts(client).toString());
    }
}
