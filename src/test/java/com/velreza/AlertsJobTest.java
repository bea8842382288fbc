/*
 * Drives three alert modules through the shared test client and checks what they draw each frame.
 * Chat lines and new inventory items raise rare-drop notifications, and a chestplate with a given
 * stat boost raises the 50/50 alert. The player's own valuable item on the ground raises a
 * notification, a sound, an outline and a tracer line. The shown and await helpers poll the
 * rendered frame's text list and tick the client between looks, so every assertion reads the frame
 * drawn after the latest tick. Module switches and settings belong to the shared test host, so
 * tearDown waits out live alerts and resets them after each test.
 */
package com.velreza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.gizmos.GizmoProperties;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Jobs 16-18: rare drop alerts, the 50/50 Skeleton Master alert and the valuable ground item guard. */
class AlertsJobTest {
    /**
     * Module ids the tests switch on; tearDown turns each of them off again.
     */
    private static final List<String> MODULES = List.of("rare_drop_alerts", "skeleton_master_5050", "valuable_ground_item_guard");

    /**
     * Runs after every test, including a failing one, so the shared host never carries modules,
     * settings or live alerts into the next test.
     */
    @AfterEach
    void tearDown() throws InterruptedException {
        // Alerts outlive a test (the valuable drop one lasts 5 s); let them end so no other test inherits them.
        for (String title : List.of("RARE DROP!", "50/50 SKELETON MASTER!", "VALUABLE DROP!")) await(Minecraft.getInstance(), title, true, 6_000);
        // Turns every module off and empties the rare-drop item list that the first test fills, so
        // later tests do not inherit them.
        for (String id : MODULES) TestHost.module(id, false);
        DungeonInput.setting("rare_drop_alerts", "items", List.of());
    }

    /** This exact text drawn this frame (a notification line, not the chat line it came from), or null. */
    static GuiGraphicsExtractor.Text shown(Minecraft client, String text) {
        // Looks only at this frame's GUI text entries and matches the whole string exactly, so a
        // line that holds the text plus more does not count.
        return client.renderFrame().gui().texts().stream().filter(t -> t.text().equals(text)).findFirst().orElse(null);
    }

    /** Ticks until the text is shown (or, with gone, no longer shown); the last match or null. */
    static GuiGraphicsExtractor.Text await(Minecraft client, String text, boolean gone, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        GuiGraphicsExtractor.Text found;
        // Sleeps and ticks before the first look, so even a tiny timeout checks one fresh frame;
        // the loop ends once found's nullness matches the wanted state or the deadline passes.
        do {
            Thread.sleep(20);
            client.tick();
            found = shown(client, text);
        } while ((found == null) != gone && System.currentTimeMillis() < deadline);
        // With gone false, a null result means the text never appeared in time; with gone true, a
        // non-null result means it was still showing at the deadline.
        return found;
    }

    @Test
    void job16_rareDropAlertsFromChatAndNewInventoryItems() throws InterruptedException {
        Minecraft client = TestHost.start();
        TestHost.module("rare_drop_alerts", true);
        DungeonInput.setting("rare_drop_alerts", "items", List.of("Summoning Eye", "Judgement Core"));
        DungeonInput.setting("rare_drop_alerts", "duration", 1.0);
        String drop = "RARE DROP! Summoning Eye (+250% \u272f Magic Find)";
        // The same drop text first arrives as an overlay (action-bar) message, which must not
        // raise an alert.
        client.receiveGameMessage(Component.literal(drop), true);
        // Only 60 ms are waited here, because this step expects nothing to appear.
        assertNull(await(client, "RARE DROP!", false, 60), "action-bar text is not a drop");
        client.receiveGameMessage(Component.literal(drop), false);
        // Sent as an ordinary chat line, the same text must raise the alert within half a second,
        // with the item name drawn as a separate text entry.
        assertNotNull(await(client, "RARE DROP!", false, 500));
        assertNotNull(shown(client, "Summoning Eye"));
        // The duration of 1.0 set above lets the alert end within this 2 s wait.
        assertNull(await(client, "RARE DROP!", true, 2_000));

        // Forty ticks pass between the chat part and the inventory part of the test.
        TestHost.ticks(client, 40);
        client.player.getInventory().setItem(1, TestHost.item(Items.PAPER, "Enchanted Bone", "ENCHANTED_BONE", "uuid", "b1"));
        assertNull(await(client, "RARE DROP!", false, 150), "unlisted items give no alert");
        // This display name begins with a section-sign colour code; the alert must still match the
        // listed name and draw it without the code.
        client.player.getInventory().setItem(2, TestHost.item(Items.PAPER, "\u00a75Judgement Core", "JUDGEMENT_CORE", "uuid", "j1"));
        assertNotNull(await(client, "RARE DROP!", false, 500));
        assertNotNull(shown(client, "Judgement Core"));
    }

    @Test
    void job17_skeletonMasterFiftyFiftyChestplateAlertsInDungeon() throws InterruptedException {
        Minecraft client = TestHost.start();
        TestHost.module("skeleton_master_5050", true);
        DungeonInput.setting("skeleton_master_5050", "duration", 1.0);
        // Puts floor F7 on the dungeon sidebar, so the player counts as inside a dungeon.
        DungeonInput.sidebar(client, "F7", 90, 40);
        TestHost.ticks(client, 40);
        // A boost of 49 is one below 50, the only value in this test expected to alert.
        client.player.getInventory().setItem(3, TestHost.item(Items.LEATHER_CHESTPLATE, "Skeleton Master Chestplate", "SKELETON_MASTER_CHESTPLATE", "uuid", "s49", "baseStatBoostPercentage", 49));
        assertNull(await(client, "50/50 SKELETON MASTER!", false, 150), "other qualities give no alert");
        client.player.getInventory().setItem(4, TestHost.item(Items.LEATHER_CHESTPLATE, "Skeleton Master Chestplate", "SKELETON_MASTER_CHESTPLATE", "uuid", "s50", "baseStatBoostPercentage", 50));
        assertNotNull(await(client, "50/50 SKELETON MASTER!", false, 500));
        // Besides its title, the alert draws a separate CHESTPLATE DROP text entry.
        assertNotNull(shown(client, "CHESTPLATE DROP"));
    }

    @Test
    void job18_valuableGroundItemGuardAlertsOnOwnValuableDrop() throws Exception {
        // Serves a lowest price of 250,000,000 for this item id, above the minimum of 100 million
        // set below.
        TestHost.serve("api/item/price/DARK_CLAYMORE/current", "{\"lowestBin\": 250000000}");
        Minecraft client = TestHost.start();
        TestHost.module("valuable_ground_item_guard", true);
        DungeonInput.setting("valuable_ground_item_guard", "minimum_value_millions", 100.0);
        // A private-island sidebar places the player in SkyBlock outside any dungeon.
        TestHost.sidebar(client, "SKYBLOCK", "\u23e3 Private Island", "Purse: 1,000");
        ItemStack claymore = TestHost.item(Items.DIAMOND_SWORD, "Dark Claymore", "DARK_CLAYMORE", "uuid", "c1");
        client.player.getInventory().setItem(0, claymore);
        TestHost.ticks(client, 4);
        // Clears the record of played sounds so the later check sees only sounds played after the
        // drop.
        Entity.SOUNDS_PLAYED.clear();

        // The player drops the claymore; someone else's claymore lands nearby too.
        client.player.getInventory().setItem(0, ItemStack.EMPTY);
        // own is a copy of the stack the player held (uuid c1); other has uuid c2 and was never in
        // the inventory, so only own counts as the player's drop.
        ItemEntity own = new ItemEntity(client.level, claymore.copy());
        own.setPos(1.5, 0, 0);
        ItemEntity other = new ItemEntity(client.level, TestHost.item(Items.DIAMOND_SWORD, "Dark Claymore", "DARK_CLAYMORE", "uuid", "c2"));
        other.setPos(-1.5, 0, 0);
        client.level.addEntity(own);
        client.level.addEntity(other);

        assertNotNull(await(client, "VALUABLE DROP!", false, 10_000));
        // The price reads 250.0m: 250,000,000 divided by one million, shown with one decimal
        // place.
        assertNotNull(shown(client, "Dark Claymore  \u2022  250.0m"));
        client.tick();
        // The alert must play the experience-orb pickup sound; on failure the message lists every
        // sound played.
        assertTrue(Entity.SOUNDS_PLAYED.contains("minecraft:entity.experience_orb.pickup"), Entity.SOUNDS_PLAYED.toString());
        // Gizmos in this colour are the guard's; those with a box are outlines and those with an
        // end point are tracer lines.
        List<GizmoProperties> gold = client.renderFrame().gizmos().stream().filter(g -> g.argb == 0xFFFFAA00).toList();
        List<GizmoProperties> boxes = gold.stream().filter(g -> g.box != null).toList();
        assertEquals(1, boxes.size(), "only the player's own drop is outlined");
        // The single box must be centred on own's x of 1.5, not on other's -1.5.
        assertEquals(own.getX(), boxes.getFirst().box.getCenter().x);
        assertTrue(boxes.getFirst().alwaysOnTop());
        assertTrue(gold.stream().anyMatch(g -> g.to != null), "tracer line");
    }
}
