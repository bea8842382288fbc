package com.velreza.modules.dungeon;

import static com.velreza.DungeonInput.chat;
import static com.velreza.DungeonInput.frameTexts;
import static com.velreza.TestHost.assertMatches;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velreza.DungeonInput;
import com.velreza.TestHost;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

/** Jobs 29 to 31: the dungeon HUD cards (room, score, secrets, splits, mask timers). */
class DungeonHudJobTest {
    /**
     * The modules these tests turn on. tearDown switches every one of them off, so each test
     * starts with none enabled.
     */
    private static final List<String> MODULES = List.of("dungeon_floor", "dungeon_score", "secret_counter", "dungeon_splits", "mask_timer");

    @AfterEach
    void tearDown() {
        for (String id : MODULES) TestHost.module(id, false);
        // Only job31 turns party_chat on. It is reset here so the setting does not carry into
        // other tests.
        DungeonInput.setting("mask_timer", "party_chat", false);
    }

    @Test
    void job29_sidebarHudsShowRoomScoreAndSecrets() {
        Minecraft client = TestHost.start();
        TestHost.module("dungeon_floor", true);
        TestHost.module("dungeon_score", true);
        TestHost.module("secret_counter", true);
        DungeonInput.sidebar(client, "F7", 312, 45);
        DungeonInput.tab(client, 12, "41.5%", 3, 0, "Ice Path: [\u2714]");
        client.tick();
        List<String> texts = frameTexts(client);
        // With no map held the room card reads UNKNOWN. The secrets card shows the tab list's
        // percentage exactly as given.
        assertEquals("UNKNOWN", after(texts, "ROOM"), "no map held yet");
        assertEquals("41.5%", after(texts, "SECRETS"));

        DungeonInput.holdMapWithOneRoom(client);
        DungeonInput.perfectRun(client, "F7");
        client.tick();
        texts = frameTexts(client);
        assertEquals("Identifying Room", after(texts, "ROOM"));
        // The same perfect F7 run estimates 307 in DungeonContextJobTest, before any mayor bonus.
        assertEquals("307", after(texts, "DUNGEON SCORE"));
        assertEquals("100%", after(texts, "SECRETS"));

        chat(client, "[BOSS] Maxor: WELL! WELL! WELL! LOOK WHO'S HERE!");
        client.tick();
        // Maxor's opening line switches the room card to Boss.
        assertEquals("Boss", after(frameTexts(client), "ROOM"));

        // A Dungeon Hub sidebar rules out a run even though the tab stats are still present, so
        // the dungeon cards must go.
        TestHost.sidebar(client, "SKYBLOCK", "\u23e3 Dungeon Hub", "Purse: 1,204,332");
        client.tick();
        assertFalse(frameTexts(client).contains("DUNGEON SCORE"), "dungeon cards only in a dungeon");
    }

    @Test
    void job30_splitsHudRecordsPhasePbsAndM7DragonStatues() {
        Minecraft client = TestHost.start();
        TestHost.module("dungeon_splits", true);
        DungeonInput.sidebar(client, "M7", 312, 100);
        DungeonInput.tab(client, 30, "100%", 5, 0, "Ice Path: [\u2714]");
        // A block at each statue's sentinel marks it standing. Air at a sentinel later marks that
        // dragon as done.
        for (M7DragonStatueTracker.DragonColor color : M7DragonStatueTracker.DragonColor.values()) {
            client.level.setBlock(color.sentinel(), Blocks.STONE.defaultBlockState());
        }
        client.tick();
        chat(client, "[BOSS] The Watcher: Things feel a little more roomy now, eh?");
        chat(client, "[BOSS] The Watcher: You have proven yourself. You may pass.");
        chat(client, "[BOSS] Maxor: WELL! WELL! WELL! LOOK WHO'S HERE!");
        client.tick();
        // The pause gives Maxor's phase a measurable length before Storm's line closes it.
        DungeonInput.sleep(300);
        chat(client, "[BOSS] Storm: Pathetic Maxor, just like expected.");
        chat(client, "[BOSS] Necron: All this, for nothing...");
        client.tick(); // the statues are seen standing
        DungeonInput.sleep(300);
        BlockPos orange = M7DragonStatueTracker.DragonColor.ORANGE.sentinel();
        // Clearing only the orange sentinel should count exactly one dragon, giving Dragons 1/5
        // and an orange split with a PB.
        client.level.setBlock(orange, Blocks.AIR.defaultBlockState());
        client.tick();

        List<String> texts = frameTexts(client);
        assertTrue(texts.contains("DUNGEON SPLITS"), texts.toString());
        assertMatches(texts, "Maxor {8}00:0\\d\\.\\d{3}  PB 00:0\\d\\.\\d{3}");
        assertMatches(texts, "Dragons 1/5 .*");
        assertMatches(texts, "Orange Dragon 00:0\\d\\.\\d{3}  PB 00:0\\d\\.\\d{3}");
        // Red still stands, so its clock keeps running and its PB stays blank.
        assertMatches(texts, "Red Dragon {3}\\d\\d:\\d\\d\\.\\d{3}  PB --:--\\.---");
        // Waits until the PB file holds the orange key, which is among the last results recorded.
        String pbs = DungeonInput.awaitFile(client, TestHost.CONFIG_DIR.resolve("velreza/boss-phase-pbs.json"), "M7:DRAGON_ORANGE");
        assertTrue(pbs.contains("\"M7:MAXOR\"") && pbs.contains("\"M7:DRAGON_ORANGE\""), pbs);
        // Storm and the red dragon never finished, so neither key may be written.
        assertFalse(pbs.contains("M7:STORM") || pbs.contains("M7:DRAGON_RED"), "unfinished phases have no PB: " + pbs);
    }

    @Test
    void job31_maskPopShowsTitleHudAndTellsParty() {
        Minecraft client = TestHost.start();
        TestHost.module("mask_timer", true);
        DungeonInput.setting("mask_timer", "party_chat", true);
        DungeonInput.sidebar(client, "F7", 312, 45);
        client.tick();
        chat(client, "Your Bonzo's Mask saved your life!");
        client.tick();
        List<GuiGraphicsExtractor.Text> drawn = client.renderFrame().gui().texts();
        // The pop title is the bare text Bonzo drawn at a scale above 2.5. The scale tells it
        // apart from the card line.
        assertTrue(drawn.stream().anyMatch(text -> text.text().equals("Bonzo") && text.scale() > 2.5F), "pop title");
        List<String> texts = drawn.stream().map(GuiGraphicsExtractor.Text::text).toList();
        assertTrue(texts.contains("MASK TIMER"), texts.toString());
        // Immunity reads between 0.0 and 3.9 s, and recharge reads 5 or 6 minutes left.
        assertMatches(texts, "Bonzo  Immunity [0-3]\\.\\ds  \u2022  Recharge 0[56]:\\d\\d");
        // The party message can take some ticks to go out, so this polls for up to 5 s.
        assertTrue(DungeonInput.tickUntil(client, 5_000, () -> !DungeonInput.partyMessages(client).isEmpty()));
        assertEquals(List.of("[VelreZa] Bonzo Mask popped!"), DungeonInput.partyMessages(client));
    }

    /** The text drawn right after the label: a card's value. */
    private static String after(List<String> texts, String label) {
        // A missing label, or a label drawn last, fails with the whole text list instead of an
        // index error.
        int at = texts.indexOf(label);
        assertTrue(at >= 0 && at + 1 < texts.size(), label + " card missing: " + texts);
        return texts.get(at + 1);
    }
}
